/*
 * Copies the launching Intent's "lessonId" string extra into the lessonId field of the
 * PictureBookActivity passed to inject, after looking up ARouter's SerializationService; any other
 * target type fails the cast.
 */
package com.cyvonex.app_school.picturebook;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class PictureBookActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(SerializationService.class);
    PictureBookActivity substitute = (PictureBookActivity)target;
    substitute.lessonId = substitute.getIntent().getStringExtra("lessonId");
  }
}
