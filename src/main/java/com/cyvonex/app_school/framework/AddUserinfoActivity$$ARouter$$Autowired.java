/*
 * Injector for AddUserinfoActivity, run through ARouter's ISyringe hook, that copies the "from"
 * intent extra into the activity's field.
 */
package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class AddUserinfoActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    AddUserinfoActivity substitute = (AddUserinfoActivity)target;
    // Falls back to 0 when the extra is missing; in AddUserinfoActivity that means finishing
    // without routing home.
    substitute.from = substitute.getIntent().getIntExtra("from", 0);
  }
}
