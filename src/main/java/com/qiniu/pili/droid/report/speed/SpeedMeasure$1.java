/*
 * Runnable that walks a copy of the SpeedMeasure's map from string keys to string arrays. For each
 * entry it passes the key, the results computed from its array and 64 * 1024 to the measure, then
 * sets j to false and passes a SpeedMeasure$1$1 wrapping this runnable on.
 */
package com.qiniu.pili.droid.report.speed;

import java.util.HashMap;
import java.util.Map;

class SpeedMeasure$1 implements Runnable {
    final SpeedMeasure a;

    SpeedMeasure$1(SpeedMeasure measure) {
        this.a = measure;
    }

    @Override
    public void run() {
        // Copying into a new HashMap means changes to the original map during the loop do not
        // affect this iteration.
        Map<String, String[]> hostMap = new HashMap<>(a.d);
        for (Map.Entry<String, String[]> entry : hostMap.entrySet()) {
            SpeedMeasure.a_2[] results = SpeedMeasure.access$1600(a,
                    entry.getValue());
            a.a(entry.getKey(), results, 64 * 1024);
        }
        a.j = false;
        a.l.a(a.g, new SpeedMeasure$1$1(this));
    }
}
