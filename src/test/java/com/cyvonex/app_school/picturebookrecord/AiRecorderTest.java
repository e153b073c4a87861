/*
 * Robolectric tests for AiRecorder. The Microphone helper supplies the sound, and a callback
 * copies the recorder's error or result into single-element arrays that the tests poll. A code of
 * 0 means no answer yet. The scoring mode is expected to fail with -6, while the tape mode saves
 * an mp3 by itself.
 */
package com.cyvonex.app_school.picturebookrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.Microphone;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiRecorderTest {

    /**
     * These arrays hold the last code and file reported by the callback. The tests' waits end as
     * soon as either one changes.
     */
    private final int[] code = {0};
    private final File[] file = new File[1];

    private final AiRecorder.RecordCallback callback = new AiRecorder.RecordCallback() {
        public void onStart(long duration) { }
        public void onVolume(int volume) { }
        public void onError(int errorCode, String message) { code[0] = errorCode; }
        public void onResult(File result, int resultCode, String resultMessage) {
            file[0] = result;
            code[0] = resultCode;
        }
    };

    @After
    public void tearDown() {
        // Turning the microphone off after every test keeps a sound queued by one test from
        // reaching the next.
        Microphone.off();
    }

    @Test
    public void scoringIsRefusedByTheSpeechSdksLicence() {
        new AiRecorder(RuntimeEnvironment.getApplication(), "1", 0).startRecording("I like apples", 5000, callback);
        Device.waitUntil("the engine's answer", () -> code[0] != 0);
        // Scoring is refused with -6 and no file.
        assertEquals(-6, code[0]);
        assertNull(file[0]);
    }

    @Test
    public void aTapeRecordingStopsByItselfAfterItsTime() {
        Microphone.hear(Microphone.tone(44100, 0.5, 4000));
        // The recording is given 1500 as its time and is never stopped by the test. It must end on
        // its own and report result code 101 with a non-empty mp3 stored under files/airecords.
        new AiRecorder(RuntimeEnvironment.getApplication(), "1", 1).startRecording("", 1500, callback);
        Device.waitUntil("the recording", () -> file[0] != null);
        assertEquals(101, code[0]);
        assertTrue(file[0].getPath(), file[0].getPath().matches(".*/files/airecords/\\d+\\.mp3") && file[0].length() > 0);
    }
}
