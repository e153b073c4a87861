package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.c.a_2;
import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.g;

public class LoginActivity$$ARouter$$Autowired implements g {
  private SerializationService serializationService;

  /**
   * Copies the "enter_from" extra into enterFrom, with 0 when it is absent.
   */
  @Override public void inject(Object target) {
    serializationService = a_2.a().a(SerializationService.class);
    LoginActivity substitute = (LoginActivity)target;
    substitute.enterFrom = substitute.getIntent().getIntExtra("enter_from", 0);
  }
}
