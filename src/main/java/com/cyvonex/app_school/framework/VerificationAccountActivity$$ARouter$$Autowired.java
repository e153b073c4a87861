/*
 * Fills the activity's routed fields from its launching Intent. inject casts the target to
 * VerificationAccountActivity and copies the int extra "entryType" (0 when absent) and the String
 * extra "userPhoneNumber". It also fetches the router's SerializationService.
 */
package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class VerificationAccountActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    VerificationAccountActivity substitute = (VerificationAccountActivity)target;
    substitute.entryType = substitute.getIntent().getIntExtra("entryType", 0);
    substitute.userPhoneNumber = substitute.getIntent().getStringExtra("userPhoneNumber");
  }
}
