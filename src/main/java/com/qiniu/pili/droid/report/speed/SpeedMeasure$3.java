/*
 * Runnable that, unless Util.isBackground reports true, builds a ping URL on port 1230 for each
 * host in its array, collects what b.c.a returns for each URL, and hands the whole list back to
 * the SpeedMeasure.
 */
package com.qiniu.pili.droid.report.speed;

import com.qiniu.pili.droid.report.qos.Util;

import java.util.ArrayList;
import java.util.Locale;

class SpeedMeasure$3 implements Runnable {
    final SpeedMeasure b;
    final String[] a;

    SpeedMeasure$3(SpeedMeasure measure, String[] hosts) {
        this.b = measure;
        this.a = hosts;
    }

    @Override
    public void run() {
        if (Util.isBackground(b.h)) {
            return;
        }
        ArrayList results = new ArrayList<>();
        for (String host : a) {
            String url = String.format(Locale.US, "http://%s:%d/%s",
                    host, 1230, "ping");
            results.add(b.c.a(url, 64 * 1024));
        }
        SpeedMeasure.access$1400(b, results);
    }
}
