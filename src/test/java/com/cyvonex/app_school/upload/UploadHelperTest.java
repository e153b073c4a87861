package com.cyvonex.app_school.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvonex.app_school.testing.Device;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

/** Uploads go through the served Qiniu SDK to its zone's upload host (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest {

    /**
     * One-element arrays let the anonymous listener, which can only capture effectively final
     * values, set the results that the tests then poll with Device.waitUntil.
     */
    private final String[] hash = new String[1];
    private final ResponseInfo[] failure = new ResponseInfo[1];

    private final UploadListener listener = new UploadListener() {
        public void onProgress(UploadTask task, double percent) { }
        public void onSuccess(UploadTask task, String h) { hash[0] = h; }
        public void onFailure(UploadTask task, ResponseInfo info) { failure[0] = info; }
    };

    private UploadTask task(String key, String token) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.mp3");
        Files.write(file.toPath(), "a page of sound".getBytes(StandardCharsets.UTF_8));
        UploadTask task = new UploadTask(file, key, token);
        task.setZone("0");
        return task;
    }

    @Test
    public void uploadsAFileUnderItsKeyAndHandsBackItsHash() throws Exception {
        UploadHelper.getInstance().upload(task("rec/1.mp3", Backend.get().uploads().token("rec/1.mp3")), listener);
        Device.waitUntil("the upload", () -> hash[0] != null || failure[0] != null);

        // Expected hash: one byte 0x16 followed by the 20-byte SHA-1 of the content. Those 21
        // bytes encode in URL-safe Base64 to 28 characters with no padding, since 21 is a multiple
        // of 3.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("a page of sound".getBytes(StandardCharsets.UTF_8));
        byte[] etag = new byte[21];
        etag[0] = 0x16;
        System.arraycopy(sha1, 0, etag, 1, 20);
        assertEquals(Base64.getUrlEncoder().encodeToString(etag), hash[0]);
        assertArrayEquals("a page of sound".getBytes(StandardCharsets.UTF_8), Backend.get().uploads().file("rec/1.mp3"));
    }

    @Test
    public void aRefusedUploadIsTriedThreeTimesMoreThenReported() throws Exception {
        UploadTask task = task("rec/2.mp3", Backend.get().uploads().token("rec/other.mp3"));
        UploadHelper.getInstance().upload(task, listener);
        Device.waitUntil("the failure", () -> failure[0] != null);

        assertEquals(401, failure[0].statusCode);
        assertEquals(task.getMaxRetryTimes(), task.getRetryTimes());
        assertNull(hash[0]);
    }
}
