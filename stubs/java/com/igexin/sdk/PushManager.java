package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Stand-in for the Getui push SDK, which is not served: there is no push server, so the client id
 * is made from the device's ANDROID_ID and handed to the app's push service when it is registered,
 * and a message comes in through deliver (the stand-in's own entry, taking the place of the push
 * server), which hands its payload to that service as the SDK does with a transmitted message.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<? extends GTIntentService> serviceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userServiceClass) {
        this.context = context.getApplicationContext();
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        context.startService(new Intent(context, serviceClass)
                .putExtra(GTIntentService.EXTRA_CLIENT_ID, "gt-" + androidId));
    }

    /** A pass-through message from the push server; dropped until a push service is registered. */
    public void deliver(byte[] payload) {
        if (serviceClass != null) {
            context.startService(new Intent(context, serviceClass).putExtra(GTIntentService.EXTRA_PAYLOAD, payload));
        }
    }
}
