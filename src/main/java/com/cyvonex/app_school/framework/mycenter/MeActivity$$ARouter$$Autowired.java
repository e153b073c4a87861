/*
 * Copies the "tab" intent extra into MeActivity.initialTab when ARouter injects the target. It
 * also fetches ARouter's SerializationService first, although this injection reads only a plain
 * string.
 */
package com.cyvonex.app_school.framework.mycenter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class MeActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    MeActivity substitute = (MeActivity)target;
    // getStringExtra returns null when the extra is absent, which replaces the "0" default;
    // selectInitialTab treats null like any unknown value and shows the info tab.
    substitute.initialTab = substitute.getIntent().getStringExtra("tab");
  }
}
