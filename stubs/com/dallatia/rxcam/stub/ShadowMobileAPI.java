/*
 * Stand-in for the device SDK's native libraries behind com.dallatia.rxcam.MobileAPI: a
 * Robolectric shadow whose @Implementation methods take the place of MobileAPI's native
 * methods (registered in src/test/resources/robolectric.properties). The DVRs it talks to are
 * the stand-in DVRs of StubDvr. Native methods not implemented here are still un-shadowed
 * (Robolectric answers 0 / null for them).
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.MobileAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MobileAPI.class)
public class ShadowMobileAPI {

    private static volatile int mediaMode;

    /** The mode last given to setNativeMediaMode. */
    public static int mediaMode() {
        return mediaMode;
    }

    // ------------------------------------------------------------------ start-up

    @Implementation
    protected int init() {
        StubDvr.sdkInit();
        return 0;
    }

    @Implementation
    protected void destroy() {
        StubDvr.sdkDestroy();
    }

    @Implementation
    protected void setNativeMediaMode(int mode) {
        mediaMode = mode;
    }

    /** tp: the P2P module to start (3 TUTK "CH" ids, 4 VVSee "CHA" ids). */
    @Implementation
    protected int initP2P(String ak, int tp) {
        if (!StubDvr.isSdkInitialised()) {
            return -1;
        }
        StubDvr.initP2P(tp);
        return 0;
    }

    /** The app passes the P2P type (3 or 4) here. */
    @Implementation
    protected void releaseP2P(int userId) {
        StubDvr.releaseP2P(userId);
    }

    // ------------------------------------------------------------------ login

    /**
     * As SCDevice / DevicesManager call it: input = {host or P2P id, port, user, password},
     * inputlen = dvrId, output = loginType (1 = by P2P id), protocol = P2P type.
     */
    @Implementation
    protected int login(String[] input, int inputlen, int output, int protocol) {
        return StubDvr.login(input, inputlen, output, protocol);
    }

    @Implementation
    protected int loginOut(int handle) {
        return StubDvr.logout(handle) ? 1 : -1;
    }

    @Implementation
    protected int getChannelNum(int userId) {
        StubDvr.Session s = StubDvr.session(userId);
        return s == null ? -1 : s.dvr().channels;
    }

    @Implementation
    protected int getDeviceType(int handle) {
        StubDvr.Session s = StubDvr.session(handle);
        return s == null ? -1 : s.dvr().deviceType;
    }

    @Implementation
    protected int getUiType(int handle) {
        StubDvr.Session s = StubDvr.session(handle);
        return s == null ? -1 : s.dvr().uiType;
    }

    // ------------------------------------------------------------------ live view

    // ------------------------------------------------------------------ remote playback

    // ------------------------------------------------------------------ local playback

    // ------------------------------------------------------------------ device settings
}
