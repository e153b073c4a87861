/*
 * Copies the launch Intent's extras into the target HomeworkActivity's package-visible fields.
 * When an extra is absent, from becomes 0, and taskId and questions stay null.
 */
package com.cyvonex.app_school.homework.view;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class HomeworkActivity$$ARouter$$Autowired implements ISyringe {

  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    HomeworkActivity substitute = (HomeworkActivity)target;
    substitute.from = substitute.getIntent().getIntExtra("from", 0);
    substitute.taskId = substitute.getIntent().getStringExtra("taskId");
    substitute.questions = substitute.getIntent().getStringExtra("questions");
  }
}
