/*
 * Copies the title, desc, thumbnail, link and orientation extras of ShareActivity's intent into
 * its matching fields. Orientation falls back to 0, meaning portrait, when the extra is missing.
 */
package com.cyvonex.app_school.share;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class ShareActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        ShareActivity substitute = (ShareActivity) target;
        // A missing string extra leaves its field null; ShareActivity.onCreate reads orientation,
        // so injection must have run by then for landscape to apply.
        substitute.title = substitute.getIntent().getStringExtra("title");
        substitute.desc = substitute.getIntent().getStringExtra("desc");
        substitute.thumbnail = substitute.getIntent().getStringExtra("thumbnail");
        substitute.link = substitute.getIntent().getStringExtra("link");
        substitute.orientation = substitute.getIntent().getIntExtra("orientation", 0);
    }
}
