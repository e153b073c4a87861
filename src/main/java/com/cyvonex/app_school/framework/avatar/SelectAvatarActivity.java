package com.cyvonex.app_school.framework.avatar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.app_school.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Gets a photo for the avatar from the system: the camera ("take_or_open" 1) or the picker of
 * images (2). The photo is copied to a file of the app's, whose path is returned in
 * "extra_result_croped" (the extra MeActivity reads); nothing chosen returns RESULT_CANCELED.
 */
@Route(path = "/user/selectAvatar")
public class SelectAvatarActivity extends BaseActivity {
    private static final int REQUEST_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent;
            if (getIntent().getIntExtra("take_or_open", 2) == 1) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        boolean saved = false;
        if (resultCode == RESULT_OK && data != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                if (data.getData() != null) {
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        IOUtils.copy(in, out);
                    }
                } else {
                    // the camera without an output file answers with a small picture
                    ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                saved = true;
            } catch (Exception e) {
                saved = false;
            }
        }
        if (saved) {
            setResult(RESULT_OK, new Intent().putExtra("extra_result_croped", file.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
