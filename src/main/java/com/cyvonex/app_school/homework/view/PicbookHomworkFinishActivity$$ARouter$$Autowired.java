/*
 * Copies the launch Intent's bookId and title string extras into the target
 * PicbookHomworkFinishActivity. Each stays null when its extra is absent; showResult turns a null
 * title into an empty string.
 */
package com.cyvonex.app_school.homework.view;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class PicbookHomworkFinishActivity$$ARouter$$Autowired implements ISyringe {

  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PicbookHomworkFinishActivity substitute = (PicbookHomworkFinishActivity)target;
    substitute.bookId = substitute.getIntent().getStringExtra("bookId");
    substitute.title = substitute.getIntent().getStringExtra("title");
  }
}
