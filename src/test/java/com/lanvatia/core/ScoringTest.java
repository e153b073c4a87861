package com.lanvatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.Microphone;
import com.lanvatia.AIConfig;
import com.lanvatia.AIEngine;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.util.constant.ErrorCode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scoring lies behind the SDK's licence check, which refuses this app (no provision file, no key):
 * these tests start behind it, with the engine handle the check would hand out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

    @After
    public void tearDown() {
        // Turning the microphone off after each test keeps its samples from reaching a later test.
        Microphone.off();
    }

    @Test
    public void scoresARecordingByHowMuchOfTheTextWasVoiced() throws Exception {
        AIConfig.getInstance().setRecordFilePath(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        // 16000 * 3 / 2 = 24000 samples, 1.5 s at 16 kHz. Only the first 12800 (0.8 s) get the
        // tone; the rest stay zero, which is silence.
        short[] heard = new short[16000 * 3 / 2];
        System.arraycopy(Microphone.tone(16000, 0.8, 8000), 0, heard, 0, 12800);
        Microphone.hear(heard);
        // A copy-on-write list can be read by the test's polling while the listener appends
        // results.
        List<String> results = new CopyOnWriteArrayList<>();
        File[] file = new File[1];
        CoreLaunchParam param = new CoreLaunchParam(true, CoreType.en_sent_score, "I like red apples", false);
        param.setSoundIntensityEnable(true);
        Engine engine = new Engine(new AIEngine());

        CoreService.getInstance().recordStart(RuntimeEnvironment.getApplication(), engine, 10000, param,
                new OnLaunchProcessListener() {
                    public void onBeforeLaunch(long timeout) { }
                    public void onRealTimeVolume(double volume) { }
                    public void onAfterLaunch(int code, JsonResult result, RecordFile audio) {
                        results.add(result.getJsonText());
                        file[0] = audio.getRecordFile();
                    }
                    public void onError(int code, ErrorCode.ErrorMsg msg) { }
                });
        // Stopping only after every sample has been read keeps the whole 1.5 s in the recording.
        Device.waitUntil("the microphone's samples read", Microphone::drained);
        CoreService.getInstance().recordStop(engine);
        // Results can arrive before the score, such as the sound-intensity ones, so the wait is on
        // the last result containing "overall".
        Device.waitUntil("the score", () -> !results.isEmpty() && results.get(results.size() - 1).contains("overall"));

        // four words take 1.6 s; 0.8 s of them were voiced, within the time allowed
        JSONObject result = new JSONObject(results.get(results.size() - 1)).getJSONObject("result");
        assertEquals(50, result.getInt("overall"));
        assertEquals(100, result.getInt("fluency"));
        // each word by its slice of the recording: the last one was silent
        JSONArray details = result.getJSONArray("details");
        assertEquals(4, details.length());
        assertEquals("apples", details.getJSONObject(3).getString("char"));
        assertTrue(details.getJSONObject(3).getInt("score") < details.getJSONObject(0).getInt("score"));
        // The first result carries sound_intensity because the parameter enabled it, and the tone
        // makes it positive.
        assertTrue("the level while recording", new JSONObject(results.get(0)).getInt("sound_intensity") > 0);
        Device.waitUntil("the mp3", () -> file[0].length() > 0);
    }
}
