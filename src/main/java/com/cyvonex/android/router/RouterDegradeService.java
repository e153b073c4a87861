/*
 * Handles routes ARouter could not find. onLost turns the postcard's Uri back into its public form
 * and adds the postcard's extras as query parameters. It then hands the result to the custom
 * UriCallback on RouterManager if one is set, or else to RouterManager's degrade map, which falls
 * back to a default degrade postcard.
 */
package com.cyvonex.android.router;

import android.content.Context;
import android.net.Uri;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.service.DegradeService;

@Route(path = "/service/degrade")
public class RouterDegradeService implements DegradeService {
    private Context context;

    @Override
    public void onLost(Context context, Postcard postcard) {
        Uri routerUri = RouterManager.extractAuthority(postcard.getUri());

        Uri clickUri = UriBundles.appendBundle(postcard.getExtras(), routerUri);

        if (RouterManager.getInstance().degradeCallback != null) {
            RouterManager.getInstance().logInfo("Use custome degrade strategy ![" + postcard.toString() + "]");
            RouterManager.getInstance().degradeCallback.handleUri(clickUri);
        } else {
            Postcard degradePostcard = RouterManager.getInstance().applyDegradeMap(clickUri);
            if (degradePostcard == null) {
                RouterManager.getInstance().logInfo("No degrade strategy ![" + postcard.toString() + "]");
            } else {
                // A degrade target with the same path would only be lost again, so it is logged as
                // invalid and not navigated.
                if (degradePostcard.getPath().equals(postcard.getPath())) {
                    RouterManager.getInstance().logWarning("Degrade strategy is invalid ![" + postcard.toString() + "]==>[" + degradePostcard.toString() + "]");
                } else {
                    RouterManager.getInstance().logInfo("Use mapconfig degrade strategy ![" + postcard.toString() + "]==>[" + degradePostcard.toString() + "]");
                    degradePostcard.navigation();
                }
            }
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

}
