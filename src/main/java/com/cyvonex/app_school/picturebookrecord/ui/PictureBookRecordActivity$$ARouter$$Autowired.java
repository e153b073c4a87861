/*
 * Copies the launching intent's extras into the activity's fields: lessonId and recordTag as
 * strings, and isLastEvaluate as a boolean that defaults to false when absent.
 */
package com.cyvonex.app_school.picturebookrecord.ui;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class PictureBookRecordActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PictureBookRecordActivity substitute = (PictureBookRecordActivity)target;
    // getStringExtra returns null for a missing extra, and that null replaces recordTag's "record"
    // initializer.
    substitute.lessonId = substitute.getIntent().getStringExtra("lessonId");
    substitute.recordTag = substitute.getIntent().getStringExtra("recordTag");
    substitute.isLastEvaluate = substitute.getIntent().getBooleanExtra("isLastEvaluate", false);
  }
}
