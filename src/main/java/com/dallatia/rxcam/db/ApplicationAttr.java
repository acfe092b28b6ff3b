/*
 * Holds app-wide constants and feature switches, along with static storage paths that stay null
 * until their setters run. Each setter joins a fixed root with a caller-supplied segment. The root
 * is the external storage directory or the data directory, and media and log paths also get a
 * fixed subfolder. The matching getter returns the joined string. DBOpenHelper reads the database
 * directory while its class initializes, so setEyehomedbdir has to be called before that class is
 * first used.
 */
package com.dallatia.rxcam.db;

import android.os.Environment;

public class ApplicationAttr {
	public static final String AppendUniqueString = "UNIQUESTRING";
	/**
	 * Not final, unlike most switches here, so it can be changed while the app runs.
	 */
	public static boolean CPU_ENABLED_NEON = true;
	public static final String DefaultPassword = "000000";         //默认密码
	public static final String HttpServerURL = "http://www.appserver.example";    //服务器URL
	public static final String VERSION_INFO = "http://203.0.113.28:8080/myapp/update_version.xml"; //版本升级URL
	public static final boolean isUpdateVersion = false;           //是否支持版本升级
	public static final boolean isShowLiveStopBtn = true;     //是否显示单画面停止按钮
	public static final boolean isShowLiveStopAllBtn = true;      //是否显示全部停止按钮
	public static final boolean isShowPlaybackTypeBtn = true;    //是否显示回放录像类型按钮
	public static final boolean isShowLivePlayTypeBtn = true;    //是否显示直播画面类型按钮
	public static final boolean isShowLivePTZBtn = true;    //是否显示直播画面PTZ按钮
	public static final boolean isStopPushServer = true;          //是否停止推送服务
	/**
	 * With both bounds at 6, a length check between them admits only passwords of exactly 6
	 * characters.
	 */
	public static final int PASSWORD_MIN_LENGTH = 6;              //密码最小长度
	public static final int PASSWORD_MAX_LENGTH = 6;              //密码最大长度
	public static final boolean PASSWD_CAN_NULL = true;           //密码是否可以为空
	public static final boolean SUPPORT_CONFIG = false;			  //是否支持远程配置
	public static final boolean SUPPORT_LT_PUSH = false;		  //是否支持LT推送
	public static final boolean SUPPORT_TK_PUSH = false;		  //是否支持TK推送

	public static final String LOCATION_IP = "127.0.0.1";
	public static final boolean PASSWORD_LENGTH_LIMITE = false;  //密码长度限制
	public static final boolean CHECK_PASSWD_RIGHT = false;       //是否启动密码检测
	public static final boolean AUTHORITY_LIMITE = true;         //是否支持权限控制
	public static final boolean SUPPORT_MULTI_LANGUAGE = true;         //是否支持多语言
	public static final boolean CHANGE_DEFAULT_PASSWORD = false;                            //是否开启强制修改默认密码
	public final static String DEVICE_LOGIN_FINISH_ACTION = "DeviceLoginFinishAction";      //设备登陆完成动作
	public static String DisabledNeonLibraryPath = "ffmpeg"; //不支持NEON库的路径(Android 处理器未使用 NEON 指令集)
	/** P2P启动目录 */
	public static String P2PStartupDir;
	/** SD卡路径 */
	public static final String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** data目录路径 */
	public static final String DataDir = Environment.getDataDirectory().getAbsolutePath();
	/**
	 * data目录中EyeHome数据库目录路径
	 */
	public static String EyeHomeDBDir; 

	/** SD卡中录像目录路径 */
	public static String RecordVideoDir;

	/** SD卡中抓拍图片目录路径 */
	public static String SnapshotImageDir;

	/** SD卡中CrashLog目录路径 */
	public static String CrashLogDir;
	/** DDNSID类型 */
	public final static int TYPE_DDNSID = 0;

	/** device p2p type : Lorex */
	public final static int P2P_TYPE_LOREX = 1;

	/** device p2p type : LangTao */
	public final static int P2P_TYPE_LANGTAO = 2;

	/** device p2p type : TUTK */
	public final static int P2P_TYPE_TUTK = 3;
	/* VV P2P ID flags */
	public final static String FLAG_VV_P2P = "CHA";
	/**
	 * FLAG_VV_P2P_T is a prefix of FLAG_VV_P2P, so any id starting with the longer flag also
	 * starts with the shorter one; wherever both are tested by prefix, the order of the checks
	 * decides which matches.
	 */
	public final static String FLAG_VV_P2P_T = "CH";
	/** device p2p type : Vvsee */
	public final static int P2P_TYPE_VVSEE = 4;
	public final static String FLAG_LT_P2P = "ai";
	public final static String FLAG_DDNSID = "sn";

	public final static boolean SUPPORT_LT_P2P = true;
	public final static boolean SUPPORT_LOREX_P2P = false;
	/** 是否支持DDNSID */
	public final static boolean SUPPORT_DDNSID = true;
	public final static boolean SUPPORT_TK_P2P = true;
	/**
	 * Mutable; its starting value equals the deviceport default in the dvr_usr table.
	 */
	public static int TK_P2P_PORT = 9000;
	public final static boolean SUPPORT_VVSEE_P2P = true;

	/**
	 * Returns null until setEyehomedbdir has run.
	 */
	public static String getEyehomedbdir() {
		return EyeHomeDBDir;
	}

	public static String getRecordVideoDir() {
		return RecordVideoDir;
	}
	public static String getSnapshotImageDir() {
		return SnapshotImageDir;
	}
	public static String getCrashLogSaveDir() {
		return CrashLogDir;
	}

	/**
	 * DataDir is prepended with no separator, and DBOpenHelper appends the file name directly, so
	 * the argument needs a leading and a trailing slash: if DataDir is "/data", "/app/" gives
	 * "/data/app/" and the database "/data/app/equipment.db".
	 */
	public static void setEyehomedbdir(String eyehomedbdir) {
		EyeHomeDBDir = DataDir + eyehomedbdir;
	}
	public static void setRecordVideoDir(String recordvideodir) {
		// The argument needs its own leading slash; if SDCARDPATH is "/sdcard", "/cam" gives
		// "/sdcard/cam/record/", already ending in a slash.
		RecordVideoDir = SDCARDPATH + recordvideodir + "/record/";
	}
	public static void setSnapshotImageDir(String snapshotimagedir) {
		SnapshotImageDir = SDCARDPATH + snapshotimagedir + "/images/";
	}
	public static void setCrashLogSaveDir(String crashlogdir) {
		CrashLogDir = SDCARDPATH + crashlogdir + "/crashlog/";
	}
}
