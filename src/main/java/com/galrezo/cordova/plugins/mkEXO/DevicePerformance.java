package com.galrezo.cordova.plugins.mkEXO;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

/**
 * One-time device capability detection; the result is cached after the first call.
 *
 * Scores the device on total RAM and CPU core count:
 *  - LOW: at most 1200 MB RAM or at most 2 cores
 *  - HIGH: at least 2500 MB RAM and at least 6 cores
 *  - MEDIUM: everything in between
 */
public class DevicePerformance {
    private static final String TAG = "ExoPlayerPlugin";

    public enum Tier { LOW, MEDIUM, HIGH }

    private static volatile Tier cachedTier = null;

    public static Tier detect(Context context) {
        if (cachedTier != null) return cachedTier;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the fallback is MEDIUM and is not cached, so the next call
        // probes again.
        if (am == null) return Tier.MEDIUM;

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // Integer division truncates: 3221225472 bytes gives 3072 MB.
        long ramMb = memInfo.totalMem / (1024 * 1024);
        int cores = Runtime.getRuntime().availableProcessors();

        Tier tier;
        // Either weak resource alone forces LOW, so a 2-core device with 8 GB is still LOW.
        if (ramMb <= 1200 || cores <= 2) {
            tier = Tier.LOW;
        } else if (ramMb < 2500 || cores < 6) {
            tier = Tier.MEDIUM;
        } else {
            tier = Tier.HIGH;
        }

        cachedTier = tier;
        Log.i(TAG, "Device: RAM=" + ramMb + "MB, CPU cores=" + cores + " → Tier=" + tier);
        return tier;
    }
}
