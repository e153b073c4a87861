/*
 * Tests AudioRecordManager against Robolectric's AudioRecord shadow. One test feeds a known tone
 * through the Microphone helper, then checks the MP3's length and the first volume reported. The
 * other feeds an endless, slow source to check that a stop followed at once by a start finishes
 * the first file and records the second, and that a path that cannot be opened reports a file
 * error. Listener callbacks are collected in lists and polled with Device.waitUntil because they
 * arrive after the calls that cause them; tearDown switches the Microphone off so its source does
 * not carry into the next test.
 */
package com.cyvonex.app_school.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.Microphone;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordManagerTest {

    @After
    public void tearDown() {
        Microphone.off();
    }

    @Test
    public void encodesWhatTheMicrophoneHearsToAnMp3() throws Exception {
        // One second of tone at 44100 samples per second with amplitude 8000, which the volume
        // assertion below relies on.
        Microphone.hear(Microphone.tone(44100, 1.0, 8000));
        AudioRecordManager manager = new AudioRecordManager();
        List<Integer> volumes = new ArrayList<>();
        // A one-element array lets the anonymous listener store the file, since a captured local
        // variable must be effectively final.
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
        // Stopping only after every sample has been read makes the MP3 cover the whole second;
        // stopping earlier would shorten it.
        Device.waitUntil("the microphone's samples read", Microphone::drained);
        manager.stop();
        Device.waitUntil("the file finished", () -> finished[0] != null);

        assertEquals(file, finished[0]);
        // The upper bound of 1.2 s leaves room for frames the encoder adds at the ends, and the
        // lower bound of 0.95 s catches lost samples.
        double seconds = Microphone.mp3Seconds(Files.readAllBytes(file.toPath()), 44100);
        assertTrue("1 s of sound gives about 1 s of mp3: " + seconds, seconds > 0.95 && seconds < 1.2);
        // a sine of amplitude 8000 has an RMS of 5657: at or above 2000 the level is the top of the scale
        assertEquals(100, (int) volumes.get(0));
    }

    @Test
    public void aStartRightAfterAStopRecordsTheNewFileAndAFileThatCannotBeOpenedRecordsNothing() throws Exception {
        // as a real microphone, each read waits for its buffer to fill
        AtomicInteger reads = new AtomicInteger();
        // Each read sleeps 20 ms and reports the whole requested buffer as filled, so reads come
        // at a steady pace and the recording never runs dry; reads counts them.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                reads.incrementAndGet();
                return sizeInShorts;
            }
        });
        AudioRecordManager manager = new AudioRecordManager();
        List<String> events = new ArrayList<>();
        manager.setListener(new AudioRecordManager.RecordListener() {
            public void onStart() { events.add("start"); }
            public void onFinished(File outputFile) { events.add(outputFile.getName()); }
            public void onVolumeChanged(int volume) { }
            public void onError(int errorCode, String errorInfo) { events.add("error"); }
            public void onFileError() { events.add("file error"); }
        });
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        manager.start(new File(dir, "page1.mp3"));
        // More than two reads shows the recording loop is running before stop is called.
        Device.waitUntil("a read", () -> reads.get() > 2);
        manager.stop();
        // Starting again before page1.mp3 is reported finished is the case under test.
        manager.start(new File(dir, "page2.mp3"));
        // The count is taken after the second start, so more than two further reads can only come
        // from the new recording.
        int before = reads.get();
        Device.waitUntil("a read of the new recording", () -> reads.get() > before + 2);
        manager.stop();
        // Two starts and two finished files make four events, and their order must alternate start
        // and file name.
        Device.waitUntil("both files finished", () -> events.size() == 4);
        assertEquals(List.of("start", "page1.mp3", "start", "page2.mp3"), events);
        assertTrue(new File(dir, "page2.mp3").length() > 0);

        // The folder does not exist, so the file cannot be opened.
        manager.start(new File(dir, "no such folder/page3.mp3"));
        // Running the main looper's queued tasks delivers the posted callback; only "file error"
        // must follow, with no start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "page1.mp3", "start", "page2.mp3", "file error"), events);
    }
}
