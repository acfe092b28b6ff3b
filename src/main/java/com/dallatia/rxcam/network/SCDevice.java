/*
 * Singleton facade that forwards device, live-view, playback, snapshot, P2P and configuration
 * calls to one shared MobileAPI object, mostly passing arguments and results through unchanged. It
 * also hands out integer device handles: getDeviceId builds a string key from host and port and
 * returns the handle already mapped to that key, or takes the next value of a static counter and
 * records it in a static SparseArray. logoutDevice and destroyAll remove entries from that map,
 * while logoutDeviceNotDel leaves them in place. Instance methods use mobileApi without a null
 * check, relying on the constructor or a static snapshot method having set it first.
 */
package com.dallatia.rxcam.network;

import android.util.SparseArray;

import com.example.gooanliansdk.GooLinkClient;
import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.activity.MainActivity;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.viewdata.ConfInfoData;
import com.dallatia.rxcam.viewdata.ConfLiveData;
import com.dallatia.rxcam.viewdata.ConfLiveOsdSetData;
import com.dallatia.rxcam.viewdata.ConfMainStreamData;
import com.dallatia.rxcam.viewdata.ConfNetworkData;
import com.dallatia.rxcam.viewdata.ConfSubStreamData;
import com.dallatia.rxcam.viewidget.Intents;

public class SCDevice {
    /**
     * p2p断开连接时返回
     */
    public static final int TUNNEL_ER_DISCONNECTED = -30006;// 断开连接
    /**
     * Static, so the singleton's instance methods and the static snapshot helpers share it;
     * nothing here sets it back to null, so it is created at most once unless it starts out null
     * again.
     */
    public static MobileAPI mobileApi = null;
    /**
     * Post-incremented in getDeviceId, so the first handle is 1. It is never decremented or reset,
     * even by destroyAll, so a handle is not handed out again after logout.
     */
    private static int AUTO_DVRID = 1;      //标识设备的自增ID
    /**
     * Maps handle to its host+port key; insertDeviceId keeps both the handles and the keys unique.
     */
    private static SparseArray<String> sessionId_deviceIdMap = new SparseArray<>();     //映射SparseArray类是一个映射关系；Memory efficient compared to HashMap
    private static SCDevice scDevice = null;    //单例设备类
    private DataReceiverInterface updater = null;

    /**
     * 私有化SCDevice类的构造器
     */
    private SCDevice() {
        // Reuses a MobileAPI that a static snapshot helper may already have created, so the field
        // is never replaced.
        if (mobileApi == null) {
            mobileApi = MobileAPI.getInstance();
        }
    }

    /**
     * 同步synchronized，在多线程访问同一个资源时，多个线程同时就绪，最终只能有一个线程访问资源
     * 获取SCDevice实例
     * @return
     */
    public static synchronized SCDevice getInstance() {
        // synchronized so that two threads calling at once cannot each construct an instance.
        if (scDevice == null)
            scDevice = new SCDevice();
        return scDevice;
    }

    /**
     * 插入设备ID
     * @param id
     * @param key
     */
    private void insertDeviceId(int id, String key) {
        //判断key是否为null，和""
        if (key == null || "".equals(key.trim())) {
            // Blank keys are not stored; getDeviceId cannot produce one, because it already
            // rejects a blank host.
            return;
        }

        // SparseArray.indexOfValue compares with == rather than equals, so interning makes equal
        // strings the same object and lets the duplicate check below see them.
        key = key.intern();

        // 仅当id和key都未出现过时才插入
        if (sessionId_deviceIdMap.indexOfKey(id) < 0 && sessionId_deviceIdMap.indexOfValue(key) < 0) {
            sessionId_deviceIdMap.put(id, key);
        }
    }

    /*
     * un initializes modules for snap
	 */

    public static void releaseSnapshotCapture() {
        // These helpers are static so they can be called before getInstance; each one creates the
        // MobileAPI itself if needed.
        if (mobileApi == null)
            mobileApi = MobileAPI.getInstance();

        mobileApi.releaseSnapshotCapture();
    }

    /*
     * snapShot
	 */

    public static int snapshot(int dvrId, int channel, String filePath, int snapType) {
        if (mobileApi == null)
            mobileApi = MobileAPI.getInstance();

        return mobileApi.snapshot(dvrId, channel, filePath, snapType);
    }

    /*
     * initializes modules to capture snapshot
	 */

    public static void snapshotCapture() {
        if (mobileApi == null)
            mobileApi = MobileAPI.getInstance();

        mobileApi.snapshotCapture();
    }

    /**
     * 验证密码是否正确
     * @param dvrId
     * @param password
     * @return
     */
    public int checkPasswordRight(int dvrId, String password) {
        return mobileApi.checkPasswordRight(dvrId, password);
    }

    /**
     * 释放p2p相关资源
     */
    public void deInitP2P() {
        // Tears down the GooLink UIDs and library before releasing both P2P types, then posts
        // EXIT_APP only when MainActivity has a handler set.
        GooLinkClient.destroyAllUID();
        GooLinkClient.cleanGooLink();

        releaseP2P(ApplicationAttr.P2P_TYPE_TUTK);
        releaseP2P(ApplicationAttr.P2P_TYPE_VVSEE);
        if (MainActivity.mHandler != null) {
            MainActivity.mHandler.sendEmptyMessage(Intents.EXIT_APP);
        }
    }//end deInitP2P

    /**
     * 销毁所有
     */
    public void destroyAll() {
        // Clears every handle mapping but leaves AUTO_DVRID untouched, so handles issued later
        // keep counting up from where they were.
        if (sessionId_deviceIdMap != null) {
            sessionId_deviceIdMap.clear();
        }
        if (mobileApi != null) {
            mobileApi.destroyAll();
        }
    }

    //根据句柄获取通道名字
    public byte[] getChannelName(int dvrId) {
        return mobileApi.getChannelName(dvrId);
    }//end getChannelName

    //获取句柄对应通道视频总数
    public int getChannelNum(int dvrId) {
        return mobileApi.getChannelNum(dvrId);
    }//end getChannelNum

    /**
     * 获取设备ID
     * @param host
     * @param port
     * @return
     */
    public synchronized int getDeviceId(String host, String port) {
        // A null or blank host gives -1 without allocating a handle; the port is not checked, and
        // a null port concatenates as the text "null".
        if (host == null || "".equals(host.trim())) {
            return -1;
        }

        String key = host + port;

        key = key.trim();

        int size = sessionId_deviceIdMap.size();

        // Linear scan using equals, so a repeated login to the same host and port gets the same
        // handle back instead of a new one.
        for (int i = 0; i < size; i++) {
            String dev = sessionId_deviceIdMap.valueAt(i);
            if (dev.equals(key)) {
                return sessionId_deviceIdMap.keyAt(i);// 如果相同,不会重复创建
            }
        }

        // Example: on the first call AUTO_DVRID is 1, so id becomes 1 and the counter becomes 2.
        int id = AUTO_DVRID++;
        insertDeviceId(id, key);
        return id;

    }//end getDeviceId

    public int getDeviceInfo(int dvrId, DeviceProperty property) {
        return mobileApi.getDeviceProperty(dvrId, property);
    }//end getDeviceInfo

    //获取句柄对应的句柄类型
    public int getDeviceType(int dvrId) {
        return mobileApi.getDeviceType(dvrId);
    }//end getDeviceType

    public int getInfoParameter(int dvrId, ConfInfoData info) {
        return mobileApi.getInfoParameter(dvrId, info);
    }

    public int getLiveParameter(int dvrId, ConfLiveData liveData[],
                                ConfLiveOsdSetData liveOSDSetData) {
        return mobileApi.getLiveParameter(dvrId, liveData, liveOSDSetData);
    }

    public int getMainStreamParameter(int dvrId,
                                      ConfMainStreamData[] mainStreamData) {
        return mobileApi.getMainStreamParameter(dvrId, mainStreamData);
    }

    public int getNetworkParameter(int dvrId,
                                   ConfNetworkData confNetworkData) {
        return mobileApi.getNetworkParameter(dvrId, confNetworkData);
    }//end getNetworkParameter

    public int getParam(int id, int channel, ChannelParam p) {
        return mobileApi.getParam(id, channel, p);
    }

    public long getPlayTime(int id, int channel) {
        return mobileApi.getPlayTime(id, channel);
    }

    public int getSubStreamParameter(int dvrId,
                                     ConfSubStreamData[] subStreamData) {
        return mobileApi.getSubStreamParameter(dvrId, subStreamData);
    }

    public int getUiType(int dvrId) {
        return mobileApi.getUiType(dvrId);
    }//end getUiType

    public int getUserRight(int id, UserRightParam userRight) {
        return mobileApi.getUserRight(id, userRight);
    }

    public int init() {
        return mobileApi.init();
    }//初始化相关设置

    public int initInfoParameter(int dvrId) {
        return mobileApi.initInfoParameter(dvrId);
    }

    public int initLiveParameter(int dvrId) {
        return mobileApi.initLiveParameter(dvrId);
    }

    public int initMainStreamParameter(int dvrId) {
        return mobileApi.initMainStreamParameter(dvrId);
    }

    public int initNetworkParameter(int dvrId) {
        return mobileApi.initNetworkParameter(dvrId);
    }//end initNetworkParameter

    /**
     * P2P初始化
     * @param dgUid
     * @param initType
     * @return
     */
    public int initP2P(String dgUid, int initType) {
        return mobileApi.initP2P(dgUid, initType);
    }

    public int initSubStreamParameter(int dvrId) {
        return mobileApi.initSubStreamParameter(dvrId);
    }

    public int isAdmin(int id) {
        return mobileApi.isAdmin(id);
    }

    public int liveMute(int id, int channel, int mute) {
        return mobileApi.liveMute(id, channel, mute);
    }

    public int liveStart(int id, int channel, int stream) {
        return mobileApi.liveStart(id, channel, stream);
    }

    public int liveStartRecord(int id, int channel, String path) {
        return mobileApi.liveStartRecord(id, channel, path);
    }

    public int liveStop(int id, int channel) {
        // Audio is stopped before the live stream, and the result of liveStop alone is returned.
        mobileApi.audioStop();
        return mobileApi.liveStop(id, channel);
    }

    public int liveStopRecord(int id, int channel) {
        return mobileApi.liveStopRecord(id, channel);
    }

    public int loginDevice(String hostOrUid, String port, String userName,
                           String password, String ddnsid, int loginType, int dvrId,
                           int p2pType) {
        // Packs the connection fields in a fixed order: host or UID, port, user name, password.
        String[] dgParam = new String[4];
        dgParam[0] = hostOrUid;
        dgParam[1] = port;
        dgParam[2] = userName;
        dgParam[3] = password;
        // Any null field returns -1 before the native login is attempted.
        if (dgParam[0] == null || dgParam[1] == null || dgParam[2] == null
                || dgParam[3] == null) {
            return -1;
        }
        // The native call takes dvrId before loginType, which is the reverse of this method's
        // parameter order.
        return mobileApi.login(dgParam, dvrId, loginType, p2pType);
    }

    public int logoutDevice(int dvrId) {
        // The loginOut result is ignored and 1 is always returned; removing the mapping means a
        // later getDeviceId for the same host and port allocates a new handle.
        mobileApi.loginOut(dvrId);
        sessionId_deviceIdMap.remove(dvrId);
        return 1;
    }

    public int logoutDeviceNotDel(int id) {
        // Unlike logoutDevice, the handle mapping is kept, so getDeviceId for the same host and
        // port returns this id again.
        mobileApi.loginOut(id);
        return 1;
    }

    public void opengl2Init() {
        mobileApi.opengl2Init();
    }


    public void playFF(int id, int channel, int speed) {
        mobileApi.playFF(id, channel, speed);
    }

    public void playMute(int id, int channel, int onOff) {
        mobileApi.playMute(id, channel, onOff);
    }


    public int playPause(int id, int channel) {
        return mobileApi.playPause(id, channel);
    }

    public int playRecordStart(int id, int channel, String path) {
        return mobileApi.playRecordStart(id, channel, path);
    }

    public int playRecordStop(int id, int channel) {
        return mobileApi.playRecordStop(id, channel);
    }

    public int playReplayRecord(int id, int channel) {
        return mobileApi.playReplayRecord(id, channel);
    }

    public int playResume(int id, int channel) {
        return mobileApi.playResume(id, channel);
    }

    public int playSeek(int id, int channel, int year, int month, int day, int startHour, int startMinute,
                        int startSecond, int endHour, int endMinute, int endSecond, boolean flag) {
        return mobileApi.playSeek(id, channel, year, month, day, startHour, startMinute,
                startSecond, endHour, endMinute, endSecond, flag);
    }


    public int playStart(int id, int channel, int year, int month, int day, int startHour, int startMinute,
                         int startSecond, int endHour, int endMinute, int endSecond, boolean flag) {
        return mobileApi.playStart(id, channel, year, month, day, startHour, startMinute,
                startSecond, endHour, endMinute, endSecond, flag);
    }

    public int playStop(int id, int channel, boolean flag) {
        // As in liveStop, audio is stopped first and only the stop result is returned.
        mobileApi.audioStop();
        return mobileApi.playStop(id, channel, flag);
    }

    public void releaseP2P(int type) {
        mobileApi.releaseP2P(type);
    }

    public void render(int id, int channel) {//渲染相关
        mobileApi.render(id, channel);
    }


    public int resetIPAndPort(int id, String ip, int port) {
        return mobileApi.resetIPAndPort(id, ip, port);
    }


    public int resetUserPassword(int id, String pwd) {
        return mobileApi.resetUserPassword(id, pwd);
    }

    public int searchDay(int id, int channel, int year, int month, int date,
                         int recordType) {
        // Handles start at 1, so an id of 0 or less, or a negative channel, gives -1 without
        // calling native code.
        if (id <= 0 || channel < 0)
            return -1;
        else
            return mobileApi.searchDay(id, channel, year, month, date, recordType);
    }

    public SearchChannelObject[] searchDayDetail(int id, int channel) {
        return mobileApi.searchDayDetail(id, channel);
    }

    public int searchMonth(int id, int year, int month) {
        return mobileApi.searchMonth(id, year, month);
    }

    public void setDataUpdater(DataReceiverInterface update) {
        // Only the first non-null updater is kept; later calls pass the stored one to mobileApi
        // again, and a null argument registers nothing when none is stored.
        if (updater == null)
            updater = update;
        if (updater != null)
            mobileApi.setDataUpdater(updater);
        else
            System.err.println("DataReceiverInterface is null");
    }

    public void setFocusedView(int id, int channel) {
        mobileApi.setFocusedView(id, channel);
    }

    public void setMediaMode(boolean mode) {
        // true maps to native mode 0 and false to 1.
        int mediaMode = 1;
        if (mode) {
            mediaMode = 0;
        }
        mobileApi.setNativeMediaMode(mediaMode);//选择硬解还是软解
    }

    public int setNetworkParameter(int id, ConfNetworkData data) {
        return mobileApi.setNetworkParameter(id, data);
    }

    public int setParam(int id, int channel, ChannelParam p) {
        return mobileApi.setParam(id, channel, p);
    }
}
