/*
 * Package-private base that holds one static handler bound to the main looper and declares no
 * methods.
 */
package com.cyvonex.app_school.callback;

import android.os.Handler;
import android.os.Looper;

abstract class MainThreadBase<T> {

    private static final String TAG = GenericMainThreadBase.class.getSimpleName();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

}
