package com.dallatia.rxcam;

import android.util.Log;

import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.media.AudioPlayer;
import com.dallatia.rxcam.network.ChannelParam;
import com.dallatia.rxcam.network.DataReceiverInterface;
import com.dallatia.rxcam.network.DeviceProperty;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.viewdata.ConfInfoData;
import com.dallatia.rxcam.viewdata.ConfLiveData;
import com.dallatia.rxcam.viewdata.ConfLiveOsdSetData;
import com.dallatia.rxcam.viewdata.ConfMainStreamData;
import com.dallatia.rxcam.viewdata.ConfNetworkData;
import com.dallatia.rxcam.viewdata.ConfSubStreamData;

public class MobileAPI
{
	private static final String TAG = MobileAPI.class.getSimpleName();
	
    /**
     * Each load failure is only logged, so the class still initializes. A native method whose
     * library failed to load throws UnsatisfiedLinkError when it is first called.
     */
    static
    {
    	// Read during class initialization, so CPU_ENABLED_NEON must be set before MobileAPI is
    	// first touched. Changing it later has no effect in this process.
    	if(ApplicationAttr.CPU_ENABLED_NEON) {
    		try
    		{
    			System.loadLibrary("ffmpeg");
    		}catch (UnsatisfiedLinkError e) {
    			Log.i(TAG, "can't load ffmpeg library");
    		}
    	} else {
    		try{
    			// System.load needs an absolute file path, unlike loadLibrary, which takes a bare
    			// library name.
    			System.load(ApplicationAttr.DisabledNeonLibraryPath);
    		}catch(UnsatisfiedLinkError e){
    			Log.i(TAG, "can't load disabled neon ffmpeg library");
    		}
    	}
        
        try {
        	System.loadLibrary("t2u");
        }catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "can't load t2u library");
		}
        
        try {
			System.loadLibrary("P2PTunnelAPIs");
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "can't load P2PTunnelAPIs library");
		}
        
        try {
        	System.loadLibrary("RSIOSNet");
        }catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "can't load RSIOSNet library");
		}
    }

    /**
     * Static, so getInstance, the audio entry points and the callbacks all share one player and
     * one updater.
     */
    private static MobileAPI     mobileApi    = null;
    private static AudioPlayer   audioPlayer  = null;
    private static DataReceiverInterface dataUpdater = null;

    /**
     * Private, so getInstance is the only way to create an instance. The player is created only if
     * none exists yet.
     */
    private MobileAPI()
    {
        if (audioPlayer == null)
        {
            audioPlayer = new AudioPlayer();
        }
    }

    public native int init();

    private native void destroy();

    /**
     * Audio is torn down before the native side. Neither static field is cleared, so getInstance
     * afterwards returns this same object.
     */
    public void destroyAll()
    {
        this.audioDestroy();
        this.destroy();
    }

    /**
     * 设置landscape的模式
     * 
     * @param mode： 0，显示所有通道；1，显示通道7和通道8；2，显示通道10和通道11；3，显示8个通道
     */
    public native void setNativeMediaMode(int mode);

    /**
     * Synchronized so that concurrent first calls cannot create two instances or two audio
     * players.
     */
    public static synchronized MobileAPI getInstance()
    {
        if (mobileApi == null)
            mobileApi = new MobileAPI();
        return mobileApi;
    }

    /**
     * A callback that is silently dropped while no updater is set. The parameter name lenght is
     * kept as it stands.
     */
    public static void update(int dataType, int userID, int channelID, int lenght, int status)
    {
        if (dataUpdater != null)
        {
            dataUpdater.update(dataType, userID, channelID, lenght, status);
        }
    }
    
    /**
     * Like update, this is ignored until setDataUpdater has supplied a receiver.
     */
    public static void requestRender(int dataType, int channelId) {
    	if(dataUpdater != null) {
    		dataUpdater.viewUpdate(dataType, channelId);
    	}
    }

    /**
     * 获取当前设置显示属性， channelCount == 36 不可以选择
     * 
     * @param userID
     * @param channelID
     * @param param
     * @return
     */
    public native int getParam(int userID, int channelID, ChannelParam param);

    /**
     * 通道显示属性设置， channelCount == 36 不可以选择
     * 
     * @param userID
     * @param channelID
     * @param param
     * @return
     */
    public native int setParam(int userID, int channelID, ChannelParam param);

    /**
     * 登陆流程 登陆前手机和服务器进行协商的过程
     * 
     * @return 返回信息类型定义， 大于0的结果为正常； 小于0为错误码
     */
    public native int login(String[] input, int userId, int loginType, int p2pType);

    /**
     * 登出流程 登出流程结束监控线程，联系服务器，请求登出， 服务器在全局数据配置， 监控线程停止
     * 
     * @param handle
     * @return 返回信息类型定义
     */
    public native int loginOut(int handle);

    /**
     * 重置用户密码
     * 
     * @param UserHandle
     * @param password
     * @return 大于0的为正常处理，返回头信息类；　小于0的为错误类信息。(参考Constant里的错误定义) -45006
     *         ERR_WRONG_DDNS_PWD -45007 ERR_WRONG_DDNS_KEY_LEN -45008
     *         ERR_WRONG_DDNS_KEY -45009 ERR_CANNT_DDNS_DEVICE_OFFLINE -45010
     *         ERR_CANNT_GET_DEVICE_IP_PORT -45011 ERR_CANNT_SEND_PASSWORD
     */
    public native int resetUserPassword(int UserHandle, String password);

    public native int resetIPAndPort(int UserHandle, String ip, int port);

    public native int initMainStreamParameter(int handle);

    public native int getMainStreamParameter(int handle, ConfMainStreamData output[]);

    public native int initSubStreamParameter(int handle);

    public native int getSubStreamParameter(int handle, ConfSubStreamData output[]);

    public native int initLiveParameter(int handle);

    public native int getLiveParameter(int handle, ConfLiveData output[], ConfLiveOsdSetData osdSet);

    public native int initInfoParameter(int handle);

    public native int getInfoParameter(int handle, ConfInfoData output);

    public native int initNetworkParameter(int handle);

    public native int getNetworkParameter(int handle, ConfNetworkData output);

    public native int setNetworkParameter(int userID, ConfNetworkData data);

    public native int isAdmin(int userId);

    /**
     * Check User Password right
     * 
     * @param userId
     * @param password
     * @return
     *         <ul>
     *         <li> -1: The device is offline;
     *         <li> 0: user name or password is wrong;
     *         <li> 0xFF: user is Admin;
     *         <li> 1-0x1F: user is one of common users;
     *         </ul>
     * 
     * */
    public native int checkPasswordRight(int userId, String password);

    public native int getUserRight(int handle, UserRightParam param);

    public native int getDeviceType(int handle);

    public native int getUiType(int handle);

    public native byte[] getChannelName(int userId);

    public native int getChannelNum(int userId);

    public native int getDeviceProperty(int deviceId, DeviceProperty property);

    /**
     * Create media player sync handle
     * 
     * @return CHAHDL, current media player handle
     * */
    public native int createSyncHandle();

    public native void destroySyncHandle();

    /**
     * Snapshot
     * 
     * @param userId
     * @param channelId
     * @param filePath
     * @param format
     * @return
     */
    public native int snapshot(int userId, int channelId, String filePath, int format);

    /**
     * 同步显示启动
     * 
     * @return
     */
    public native int startPlaySync();

    public native int stopPlaySync(boolean sync);
    
    public native int playPauseSync();
    
    public native int playResumeSync();
    public native void playFFSync(int speed);
    public native long getPlayTimeSync();

    public native void setFocusedView(int userId, int channel);
    /**
     * 实时视频点播
     * 
     * @return 小于0为错误；大于0的为正常处理
     */
    public native int liveStart(int userId, int channelId, int subStream);

    public native int liveMute(int userId, int channelId, int checked);

    /**
     * 视频停止
     * 
     * @return
     * 
     */
    public native int liveStop(int userId, int channelId);

    /**
     * 实时视频录像开始
     * 
     * @param path 录像文件路径
     * @return
     * 
     */
    public native int liveStartRecord(int userId, int channelId, String path);
    
    /**
     * 实时视频录像停止
     * 
     * @return
     * 
     */
    public native int liveStopRecord(int userId, int channelId);
    
    /**
     * 回放播放暂停
     * 
     * @param chanId 通道ID
     * @param dssid 交互链路号
     * @return
     * 
     */
    public native int playPause(int chanId, int dssid);

    /**
     * 回放播放继续
     * 
     * @param chanId 通道ID
     * @param dssid 交互链路号
     * @return
     * 
     */
    public native int playResume(int chanId, int dssid);
    
    /**
     * 回放视频初始化
     * @param userId 用户句柄
     * @param chanHdl 播放句柄
     * @param year 开始年
     * @param month 开始月
     * @param day 开始天
     * @param hour 开始小时
     * @param minute 开始分
     * @param second 开始秒
     * @param msecond 开始毫秒(保留)
     * @param ehour 结束小时
     * @param eminute 结束分
     * @return
     */
    public native int playStart(int userId, int chanHdl, int year, int month, int day, int hour, int minute, int second, int msecond, int ehour, int eminute, boolean sync);

    /**
     * 回放视频快进
     * 
     * @param dssid 交互链路号
     * @param chanHdl 播放句柄
     * @param speed 快进速度
     */
    public native void playFF(int dssid, int chanHdl, int speed);

    /**
     * 回放视频停止
     * 
     * @param chanHdl
     * @param dssid
     * @param closeWnd 是否关闭窗口
     * @return
     */
    public native int playStop(int chanHdl, int dssid, boolean closeWnd);

    /**
     * 回放视频跳转
     * 
     * @param userId
     * @param chanHdl
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @param second
     * @param msecond
     * @param ehour
     * @param eminute
     * @param bIsSub
     * @return
     */
    public native int playSeek(int userId, int chanHdl, int year, int month, int day, int hour, int minute, int second, int msecond, int ehour, int eminute, boolean bIsSub);

    /**
     * DVR 回放录像开始
     * 
     * @param userId
     * @param chanHdl
     * @param path 录像文件路径
     * @return
     */
    public native int playRecordStart(int userId, int chanHdl, String path);
    
    /**
     * DVR 回放录像停止
     * @param userId
     * @param chanHdl
     * @return
     */
    public native int playRecordStop(int userId, int chanHdl);

    /**
     * 回放播放重播
     * 
     * @param dssid 交互链路号
     * @param chanId 通道Id
     * @return 小于0为错误；大于0的为正常处理
     */
    public native int playReplayRecord(int dssid, int chanId);

    /**
     * DVR的回放搜索接口或D5X的按日回放搜索, CAM的回放按日或小时回放搜索
     * 
     * @param userHandle
     * @param channelId
     * @param year
     * @param month
     * @param day
     * @param timeType 0：本地时间(暂时固定为0), 1：GMT
     * @return 小于0为错误；其他为正常处理
     */
    public native int searchDay(int userHandle, int channelId, int year, int month, int day, int timeType);

    /**
     * DVR的回放搜索接口或D5X的按月回放搜索, CAM的回放按月回放搜索
     * 
     * @param userHandle
     * @param date
     * @param timeType 0：本地时间(暂时固定为0), 1：GMT
     * @return
     */
    public native int searchMonth(int userHandle, int date, int timeType);

    /**
     * CAM的回放回放录像搜索
     * @param userHandle
     * @param channelId
     * @return
     */
    public native SearchChannelObject[] searchDayDetail(int userHandle, int channelId);
    
    /**
     * 获取当前音乐播放的时间
     * @param userID
     * @param chanid
     * @return
     */
    public native long getPlayTime(int userID, int chanid);

    /**
     * Static, so it works without an instance. Data is dropped until the first getInstance has
     * created the player.
     */
    public static void write(byte[] buffer)
    {
        if (audioPlayer != null)
        {
            audioPlayer.write(buffer);
        }
    }

    /**
     * Also a no-op before the first getInstance, so the format set here only applies once the
     * player exists.
     */
    public static void initAudio(int wInputChannels, int wSamplePerSec, int wFormat)
    {
        if (audioPlayer != null)
        {
            audioPlayer.init(wInputChannels, wSamplePerSec, wFormat);
        }
    }

    public void audioStop()
    {
        if (audioPlayer != null)
        {
            audioPlayer.stop();
        }
    }
    
    public void audioDestroy()
    {
        if (audioPlayer != null)
        {
            audioPlayer.destroy();
        }
    }

    public native int getLocalRange(long[] range);

    public native long getLocalTime();

    public native int localStart(String filepath);

    public native int localStop();

    public native void localPlayMute(int checked);

    public native int localStep();

    public native int localPlayFF(int fastMultiple);

    public native int localPause();

    public native int localResume();

    public native int localSeek(long time);

    public native void render(int userId, int channelId);

    /**
     * 云台控制
     * 
     * @param userId 用户句柄
     * @param chanId 通道id
     * @param ptzCtrlType -- 0:上，1:下，2：左，3：右，4：放大，5：缩小，6：聚焦近，7：聚焦远，8：
     * @param dssIdx 回放索引
     * @return
     */
    public native int ptzControl(int userId, int chanId, int disableType, int ptzCtrlType, int dssIdx, int ctrlValue);

    public native void playMute(int userId, int channelId, int checked);

    // 让底层清除缓存
    public native void releaseSnapshotCapture();

    // 让底层清除缓存中的截屏缓存
    public native void snapshotCapture();

    public native void opengl2Init();

    public native void releaseP2P(int type);
    
    public native int initP2P(String ak, int tp);
    
    /**
     * Writes the static field, so the last call on any instance wins. Passing null stops update
     * and requestRender from dispatching.
     */
    public void setDataUpdater(DataReceiverInterface dataUpdater) {
    	MobileAPI.dataUpdater = dataUpdater;
    }
}
