/*
 * Copies the string extras bookId, coverUrl and bookTitle from a OneRecordBookActivity's launch
 * intent into its package-private fields.
 */
package com.cyvonex.app_school.framework.mycenter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class OneRecordBookActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        // The target must be a OneRecordBookActivity or the cast throws. An extra that is absent
        // leaves the matching field null.
        OneRecordBookActivity substitute = (OneRecordBookActivity)target;
        substitute.bookId = substitute.getIntent().getStringExtra("bookId");
        substitute.coverUrl = substitute.getIntent().getStringExtra("coverUrl");
        substitute.bookTitle = substitute.getIntent().getStringExtra("bookTitle");
    }
}
