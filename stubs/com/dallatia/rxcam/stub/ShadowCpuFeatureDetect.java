/*
 * Stand-in for the native library behind com.dallatia.rxcam.CpuFeatureDetect: a Robolectric
 * shadow of its static initializer, which loads the library (the stand-in is always there), and
 * of its native cpuSupportNeon(), answering from the host's architecture.
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.CpuFeatureDetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CpuFeatureDetect.class)
public class ShadowCpuFeatureDetect {

    @Implementation
    protected static void __staticInitializer__() {
        CpuFeatureDetect.isLoadLib = true;
    }

    /** 1 when the CPU has NEON (64-bit or 32-bit Arm), 0 otherwise. */
    @Implementation
    protected int cpuSupportNeon() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        return arch.equals("aarch64") || arch.startsWith("arm") ? 1 : 0;
    }
}
