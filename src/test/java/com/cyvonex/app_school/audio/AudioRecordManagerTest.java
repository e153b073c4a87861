package com.cyvonex.app_school.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.Microphone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordManagerTest {

    @After
    public void tearDown() {
        Microphone.off();
    }

    @Test
    public void encodesWhatTheMicrophoneHearsToAnMp3() throws Exception {
        Microphone.hear(Microphone.tone(44100, 1.0, 8000));
        AudioRecordManager manager = new AudioRecordManager();
        List<Integer> volumes = new ArrayList<>();
        File[] finished = new File[1];
        manager.setListener(new AudioRecordManager.RecordListener() {
            public void onStart() { }
            public void onFinished(File outputFile) { finished[0] = outputFile; }
            public void onVolumeChanged(int volume) { volumes.add(volume); }
            public void onError(int errorCode, String errorInfo) { }
            public void onFileError() { }
        });
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page1.mp3");
        manager.start(file);
        Device.waitUntil("the microphone's samples read", Microphone::drained);
        manager.stop();
        Device.waitUntil("the file finished", () -> finished[0] != null);

        assertEquals(file, finished[0]);
        double seconds = Microphone.mp3Seconds(Files.readAllBytes(file.toPath()), 44100);
        assertTrue("1 s of sound gives about 1 s of mp3: " + seconds, seconds > 0.95 && seconds < 1.2);
        // a sine of amplitude 8000 has an RMS of 5657: at or above 2000 the level is reported unscaled
        assertEquals(2000, (int) volumes.get(0));
    }
}
