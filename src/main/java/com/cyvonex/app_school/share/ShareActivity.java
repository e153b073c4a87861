/*
 * Share screen reached at /app/share. It sets portrait or landscape from the orientation field and
 * shows the share dialog once from onStart with the injected title, desc, thumbnail and link. It
 * closes without animation when the dialog is dismissed. Its route extras, 24, skip the login and
 * home page checks but not the splash check.
 */
package com.cyvonex.app_school.share;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.BaseActivity;

@Route(path = "/app/share", extras = 8 | 0x10)
public class ShareActivity extends BaseActivity {
    // 标题
    @Autowired
    String title;

    // 描述
    @Autowired
    String desc;

    // 缩略图
    @Autowired
    String thumbnail;

    // 目标链接
    @Autowired
    String link;

    // 屏幕方向 0竖屏，其它横屏
    @Autowired
    int orientation = 0;

    //保护 onStart() 部分逻辑不执行两次
    private boolean shown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (orientation == 0) {//竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {//横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_portrait_share);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!shown) {
            // onStart runs again each time the activity returns to the foreground, for example
            // after another app handles the share, so the flag keeps a second dialog from opening.
            ShareUtils.create(this).showShareDialog(this, title, desc, thumbnail, link, null, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                    // Zero animations make the close immediate once the dialog is gone.
                    overridePendingTransition(0, 0);
                }
            });
            shown = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //页面打点
        PageViewTracker.trackEnter("share_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        //页面打点
        PageViewTracker.trackExit("share_view");
    }

}
