/*
 * Copies the launching intent's "enter_from" int extra into the target LoginActivity's enterFrom
 * field, using 0 when the extra is absent. The cast requires the target to be a LoginActivity.
 */
package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class LoginActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    LoginActivity substitute = (LoginActivity)target;
    substitute.enterFrom = substitute.getIntent().getIntExtra("enter_from", 0);
  }
}
