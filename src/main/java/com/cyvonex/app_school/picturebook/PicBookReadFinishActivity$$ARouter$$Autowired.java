/*
 * Copies the launch intent's string extras duration, lessonId and title into the matching fields
 * of the PicBookReadFinishActivity passed in as target. The target must be that activity type, or
 * the cast fails.
 */
package com.cyvonex.app_school.picturebook;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class PicBookReadFinishActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(SerializationService.class);
        PicBookReadFinishActivity substitute = (PicBookReadFinishActivity) target;
        // getStringExtra yields null when an extra is absent, so each field may be null
        // afterwards.
        substitute.duration = substitute.getIntent().getStringExtra("duration");

        substitute.lessonId = substitute.getIntent().getStringExtra("lessonId");
        
        substitute.title = substitute.getIntent().getStringExtra("title");
    }
}
