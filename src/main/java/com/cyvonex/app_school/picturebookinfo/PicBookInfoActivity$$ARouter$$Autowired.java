package com.cyvonex.app_school.picturebookinfo;

import com.alibaba.android.arouter.c.a_2;
import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.g;

/**
 * Copies intent extras into PicBookInfoActivity fields.
 */
public class PicBookInfoActivity$$ARouter$$Autowired implements g {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = a_2.a().a(SerializationService.class);
    PicBookInfoActivity substitute = (PicBookInfoActivity) target;
    // getStringExtra returns null when "lessonId" is absent, leaving lessonId null.
    substitute.lessonId = substitute.getIntent().getStringExtra("lessonId");
  }
}
