/*
 * Fills PicBookInfoActivity's lessonId field from the launching intent's "lessonId" string extra.
 * It also fetches the router's SerializationService, which this injector then leaves unused.
 */
package com.cyvonex.app_school.picturebookinfo;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class PicBookInfoActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PicBookInfoActivity substitute = (PicBookInfoActivity) target;
    substitute.lessonId = substitute.getIntent().getStringExtra("lessonId");
  }
}
