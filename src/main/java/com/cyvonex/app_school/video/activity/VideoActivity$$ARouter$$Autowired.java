/*
 * Fills VideoActivity's fields for ARouter: inject looks up the SerializationService, casts the
 * target to VideoActivity and copies the "lessonId" string extra from its launching Intent into
 * lessonId.
 */
package com.cyvonex.app_school.video.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class VideoActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        VideoActivity substitute = (VideoActivity)target;
        // getStringExtra returns null when the extra is missing, and that null replaces the empty
        // default lessonId.
        substitute.lessonId = substitute.getIntent().getStringExtra("lessonId");
    }
}
