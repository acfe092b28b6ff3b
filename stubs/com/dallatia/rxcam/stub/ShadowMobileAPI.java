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
     * userId = dvrId, loginType 1 = by P2P id.
     */
    @Implementation
    protected int login(String[] input, int userId, int loginType, int p2pType) {
        return StubDvr.login(input, userId, loginType, p2pType);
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
    // (snapshot, setFocusedView and render take dvrId and channel, as SCDevice's callers fill them)
    @Implementation protected int liveStart(int userId, int channelId, int subStream) { return StubLive.liveStart(userId, channelId, subStream); }
    @Implementation protected int liveStop(int userId, int channelId) { return StubLive.liveStop(userId, channelId); }
    @Implementation protected int liveMute(int userId, int channelId, int checked) { return StubLive.liveMute(userId, channelId, checked); }
    @Implementation protected int liveStartRecord(int userId, int channelId, String path) { return StubLive.startRecord(userId, channelId, path); }
    @Implementation protected int liveStopRecord(int userId, int channelId) { return StubLive.stopRecord(userId, channelId); }
    @Implementation protected int snapshot(int dvrId, int channel, String filePath, int format) { return StubLive.snapshot(dvrId, channel, filePath); }
    @Implementation protected int ptzControl(int userId, int chanId, int disableType, int ptzCtrlType, int dssIdx, int ctrlValue) { return StubLive.ptzControl(userId, chanId, disableType, ptzCtrlType); }
    @Implementation protected void setFocusedView(int dvrId, int channel) { StubLive.setFocusedView(dvrId, channel); }
    @Implementation protected void render(int dvrId, int channel) { StubLive.render(dvrId, channel); }

    // ------------------------------------------------------------------ remote playback
    // (parameters named as SCDevice's callers fill them: dvrId, channel, …)
    @Implementation protected int searchMonth(int dvrId, int year, int month) { return StubPlayback.searchMonth(dvrId, year, month); }
    @Implementation protected int searchDay(int dvrId, int channel, int year, int month, int day, int types) { return StubPlayback.searchDay(dvrId, channel, year, month, day, types); }
    @Implementation protected com.dallatia.rxcam.network.SearchChannelObject[] searchDayDetail(int dvrId, int channel) { return StubPlayback.searchDayDetail(dvrId, channel); }
    @Implementation protected int playStart(int dvrId, int channel, int y, int m, int d, int sh, int sm, int ss, int eh, int em, int es, boolean sync) { return StubPlayback.playStart(dvrId, channel, y, m, d, sh, sm, ss, eh, em, es); }
    @Implementation protected int playSeek(int dvrId, int channel, int y, int m, int d, int sh, int sm, int ss, int eh, int em, int es, boolean sub) { return StubPlayback.playSeek(dvrId, channel, y, m, d, sh, sm, ss, eh, em, es); }
    @Implementation protected int playStop(int dvrId, int channel, boolean closeWnd) { return StubPlayback.playStop(dvrId, channel); }
    @Implementation protected int playPause(int dvrId, int channel) { return StubPlayback.playPause(dvrId, channel, true); }
    @Implementation protected int playResume(int dvrId, int channel) { return StubPlayback.playPause(dvrId, channel, false); }
    @Implementation protected void playFF(int dvrId, int channel, int speed) { StubPlayback.playFF(dvrId, channel, speed); }
    @Implementation protected void playMute(int dvrId, int channel, int checked) { StubPlayback.playMute(dvrId, channel, checked); }
    @Implementation protected long getPlayTime(int dvrId, int channel) { return StubPlayback.getPlayTime(dvrId, channel); }
    @Implementation protected int playRecordStart(int dvrId, int channel, String path) { return StubPlayback.playRecordStart(dvrId, channel, path); }
    @Implementation protected int playRecordStop(int dvrId, int channel) { return StubPlayback.playRecordStop(dvrId, channel); }

    // ------------------------------------------------------------------ local playback
    @Implementation protected int localStart(String filepath) { return StubLocal.start(filepath); }
    @Implementation protected int localStop() { return StubLocal.stop(); }
    @Implementation protected int localPause() { return StubLocal.pause(); }
    @Implementation protected int localResume() { return StubLocal.resume(); }
    @Implementation protected int localSeek(long time) { return StubLocal.seek(time); }
    @Implementation protected int localPlayFF(int fastMultiple) { return StubLocal.fastForward(fastMultiple); }
    @Implementation protected int localStep() { return StubLocal.step(); }
    @Implementation protected void localPlayMute(int checked) { StubLocal.mute(checked); }
    @Implementation protected int getLocalRange(long[] range) { return StubLocal.range(range); }
    @Implementation protected long getLocalTime() { return StubLocal.time(); }

    // ------------------------------------------------------------------ device settings
    @Implementation protected int initInfoParameter(int handle) { return StubConfig.init(handle); }
    @Implementation protected int getInfoParameter(int handle, com.dallatia.rxcam.viewdata.ConfInfoData output) { return StubConfig.info(handle, output); }
    @Implementation protected int initLiveParameter(int handle) { return StubConfig.init(handle); }
    @Implementation protected int getLiveParameter(int handle, com.dallatia.rxcam.viewdata.ConfLiveData[] output, com.dallatia.rxcam.viewdata.ConfLiveOsdSetData osdSet) { return StubConfig.live(handle, output, osdSet); }
    @Implementation protected int initMainStreamParameter(int handle) { return StubConfig.init(handle); }
    @Implementation protected int getMainStreamParameter(int handle, com.dallatia.rxcam.viewdata.ConfMainStreamData[] output) { return StubConfig.mainStream(handle, output); }
    @Implementation protected int initSubStreamParameter(int handle) { return StubConfig.init(handle); }
    @Implementation protected int getSubStreamParameter(int handle, com.dallatia.rxcam.viewdata.ConfSubStreamData[] output) { return StubConfig.subStream(handle, output); }
    @Implementation protected int initNetworkParameter(int handle) { return StubConfig.init(handle); }
    @Implementation protected int getNetworkParameter(int handle, com.dallatia.rxcam.viewdata.ConfNetworkData output) { return StubConfig.network(handle, output); }
    @Implementation protected int setNetworkParameter(int userID, com.dallatia.rxcam.viewdata.ConfNetworkData data) { return StubConfig.setNetwork(userID, data); }
    @Implementation protected int getUserRight(int handle, com.dallatia.rxcam.network.UserRightParam param) { return StubConfig.getUserRight(handle, param); }
    @Implementation protected int isAdmin(int userId) { return StubConfig.isAdmin(userId); }
    @Implementation protected int checkPasswordRight(int userId, String password) { return StubConfig.checkPasswordRight(userId, password); }
    @Implementation protected int resetUserPassword(int UserHandle, String password) { return StubConfig.resetUserPassword(UserHandle, password); }
}
