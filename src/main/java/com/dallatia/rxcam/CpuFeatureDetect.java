/*
 * Tries to load the cpuFeatureDetect native library once, when the class is first used, and
 * records success in isLoadLib; calling cpuSupportNeon needs that load to have succeeded.
 */
package com.dallatia.rxcam;

import android.util.Log;

/**
 * check if cpu support neon feature
 */
public class CpuFeatureDetect {
    public static boolean isLoadLib = false;
    
    static{
        try {
            System.loadLibrary("cpuFeatureDetect");
            Log.i("CpuFeatureDetect", "load cpuFeatureDetect library successful");
            isLoadLib = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.i("CpuFeatureDetect", "can't load cpuFeatureDetect library");
            isLoadLib = false;
        }
    }
    
    public native int cpuSupportNeon();

}
