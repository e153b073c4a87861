/*
 * Copies the launch intent's extras into the fields of a RegisterAccountActivity when the router
 * injects it. entryType becomes 0 when its extra is absent, and the three strings stay null when
 * theirs are absent.
 */
package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class RegisterAccountActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    RegisterAccountActivity substitute = (RegisterAccountActivity)target;
    substitute.entryType = substitute.getIntent().getIntExtra("entryType", 0);

    substitute.phone = substitute.getIntent().getStringExtra("phone");

    // The intent key is verificationCode, while the field is verifyCode.
    substitute.verifyCode = substitute.getIntent().getStringExtra("verificationCode");

    substitute.invitationCode = substitute.getIntent().getStringExtra("invitationCode");

  }
}
