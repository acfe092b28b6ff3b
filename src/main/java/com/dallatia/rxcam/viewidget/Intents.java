/*
 * Collects the app's shared message vocabulary: broadcast action strings, integer codes for
 * network callbacks and Handler messages, and two process-wide flags. Senders and receivers use
 * these names to agree on values; ModePopupWindow, for one, puts ACTION_SELECTED_SHOWVIEWS_MODE in
 * Message.what. The integer codes fall into numeric blocks: 0 to 27 for network callbacks, 100s
 * for live view actions, 200s for the playback time bar, 300s for password changes, 400s for local
 * playback, 500 to 900 for snapshots, devices, record lists, alarms and upgrades, and 1000 upward
 * for exit and configuration.
 */
package com.dallatia.rxcam.viewidget;

public class Intents {

	/**
	 * Every action string shares the com.dallatia.intent.action prefix; a receiver matches the
	 * string value, not the constant name.
	 */
	public static final String ACTION_PUSH_DEVICE_BIND_SUCCESSFUL = "com.dallatia.intent.action.DEVICE_BIND_SUCCESSFUL";
	public static final String ACTION_PUSH_DEVICE_BIND_FAIL = "com.dallatia.intent.action.DEVICE_BIND_FAIL";
	public static final String ACTION_PUSH_DEVICE_UNBIND_SUCCESSFUL = "com.dallatia.intent.action.DEVICE_UNBIND_SUCCESSFUL";
	public static final String ACTION_PUSH_DEVICE_UNBIND_FAIL = "com.dallatia.intent.action.DEVICE_UNBIND_FAIL";
	public static final String ACTION_ENABLE_DEVICE_PUSH = "com.dallatia.intent.action.ENABLE_DEVICE_PUSH";
	public static final String ACTION_DISABLE_DEVICE_PUSH = "com.dallatia.intent.action.DISABLE_DEVICE_PUSH";

	/**
	 * The action string ends in REGISTER_GCM and does not include the ONBOOT part of the constant
	 * name.
	 */
	public static final String ACTION_REGISTER_GCM_ONBOOT = "com.dallatia.intent.action.REGISTER_GCM";

	public static final String ACTION_SHOW_ALARM_DIALOG = "com.dallatia.intent.action.SHOW_ALARM_DIALOG";

	/**
	 * net callback msg start
	 **/
	public static final int NET_MSG_CONNECT_START = 0;
	/**
	 * The network callback codes run without gaps from 0 to 27; connection events take 0 to 3 and
	 * login events take 4 to 12.
	 */
	public static final int NET_MSG_CONNECT_SUCCESS = 1;
	public static final int NET_MSG_CONNECT_FAIL = 2;
	public static final int NET_MSG_CONNECT_CLOSED = 3;
	public static final int NET_MSG_LOGIN_REQUEST = 4;
	/**
	 * Codes 6 to 12 are specific login outcomes that follow a request, with 9 as the generic
	 * failure, so a handler that checks only 9 misses the other six.
	 */
	public static final int NET_MSG_LOGIN_SUCCESS = 5;
	public static final int NET_MSG_LOGIN_USER_LOGINED = 6; // 登录账号已经登录上
	public static final int NET_MSG_LOGIN_NO_USER_NAME = 7; // 帐号不存在
	public static final int NET_MSG_LOGIN_PASSWORD_ERROR = 8; // 密码错误
	public static final int NET_MSG_LOGIN_FAIL = 9; // 登录失败
	public static final int NET_MSG_LOGIN_NO_RIGHT = 10; // 没有权限
	public static final int NET_MSG_IP_FILTER = 11;
	public static final int NET_MSG_OVER_MAX_USER = 12; // 超过最大连接数
	/**
	 * Live preview stream events take 13 to 21.
	 */
	public static final int NET_MSG_PREVIEW_WAIT_LOGIN = 13;
	public static final int NET_MSG_PREVIEW_OPEN_STREAM = 14;
	public static final int NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS = 15;
	public static final int NET_MSG_PREVIEW_OPEN_STREAM_FAIL = 16;
	public static final int NET_MSG_PREVIEW_STREAM_CLOSED = 17; // 码流关闭
	public static final int NET_MSG_PREVIEW_DEV_OFF_LIVE = 18; // 设备不在线
	public static final int NET_MSG_PREVIEW_DEV_ON_LIVE = 19; // 设备上线
	public static final int NET_MSG_PREVIEW_CLOSE_VIDEO = 20; // 关闭视频
	public static final int NET_MSG_PREVIEW_MAX_PREV_NUM_ERR = 21; // 超过最大预览数
	
	/**
	 * Recorded-playback stream events take 22 to 27, which ends the network callback range.
	 */
	public static final int NET_MSG_RECORD_PLAY_CLOSED = 22; 
	public static final int NET_MSG_RECORD_PLAY_NO_DATA = 23; 
	public static final int NET_MSG_RECORD_PLAY_WAIT_LOGIN = 24; 
	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM = 25; 
	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS = 26; 
	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL = 27; // 回放连接失败
														 
	/**
	 * net callback msg end
	 **/

	public static final int PROCESS_LOGIN_RESULT = 0;
	/**
	 * The values 0 to 2 in this group equal NET_MSG_CONNECT_START through NET_MSG_CONNECT_FAIL, so
	 * one Handler cannot tell the two groups apart by what alone.
	 */
	public static final int PROCESS_LIVE_RESULT = 1;
	public static final int PROCESS_PLAYBACK_RESULT = 2;
	/**
	 * View action codes start at 100; 103 and 104 are not assigned in this class.
	 */
	public static final int GOTO_MAINVIEW = 100; // 進入主界面動作設置

	/**
	 * ModePopupWindow sends this code with the chosen window count, 4, 6, 8, 9 or 16, in arg1.
	 */
	public static final int ACTION_SELECTED_SHOWVIEWS_MODE = 101; // 预览模式动作设置

	public static final int ACTION_PLAY_VIDEOS_BY_DEVICE_MANAGER = 102; // 播放远程视频动作设置

	public static final int ACTION_HIDE_VIDEO_VIEW = 105; // 关闭视频预览窗口动作设置

	public static final int ACTION_USER_NO_RIGHT = 106; // 用户没有权限动作设置

	public static final int ACTION_USE_CHANNEL_NO_RIGHT = 107; // 该通道没有权限动作设置

	public static final int ACTION_STOP_RELAY_VIDEO = 108; // 关闭视频动作设置

	public static final int ACTION_REFRESH_VIDEO_VIEW = 109;  // 刷新预览界面

	public static final int ACTION_PTZ_TOOL_SHOW = 110;     // 显示ptz工具栏

	public static final int ACTION_PTZ_TOOL_HIDE = 111;     // 隐藏ptz工具栏

	/**
	 * The PTZ direction codes run from 112 to 115, and the stop code follows at 116.
	 */
	public static final int ACTION_PTZ_ARROW_UP = 112;   // PTZ 向上

	public static final int ACTION_PTZ_ARROW_DOWN = 113;  // PTZ 向下

	public static final int ACTION_PTZ_ARROW_LEFT = 114;   // PTZ向左

	public static final int ACTION_PTZ_ARROW_RIGHT = 115;    // ptz向右

	public static final int ACTION_PTZ_STOP = 116;     // ptz停止

	/**
	 * Channel stepping uses 117 and 118, and page stepping uses 121 and 122 further down.
	 */
	public static final int ACTION_PLAY_PREVIOUS_CHANNEL = 117;    // 播放前一个通道
	public static final int ACTION_PLAY_NEXT_CHANNEL = 118;     // 播放下一个通道
	/**
	 * The full-screen and normal-screen resets form a pair at 119 and 120.
	 */
	public static final int ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN = 119;     // 重置所有界面为全屏
	public static final int ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN = 120;   // 重置所有窗口恢复正常屏幕

	public static final int ACTION_PLAY_PREVIOUS_PAGE = 121;  // 播放前一页
	public static final int ACTION_PLAY_NEXT_PAGE = 122;    // 播放下一页
	public static final int ACTION_RESTORE_DATA = 123;     // 保存状态

	public static final int ACTION_RESET_HIDE_MENU_TIME = 124;   // 用户操作
	public static final int ACTION_STOPALL_PLAY_VIDEOS = 125;
	public static final int ACTION_SET_ALL_VIEWS_FULLSCREEN = 126;

	public static final int ACTION_REFRESH_CHANNEL_MSG = 127;
 
	/**
	 * The live view block ends at 129.
	 */
	public static final int ACTION_LIVE_PLAY_FAIL = 128; 
	public static final int ACTION_LIVE_RELAY_PLAY = 129; 
	 
	/**
	 * 网络配置
	 */
	public static final int ACTION_GET_CONF_NETWORK_DATA = 1105; 
	/**
	 * Configuration requests run from 1101 to 1106; the network fetch at 1105 is declared first,
	 * and its setter is at 1106.
	 */
	public static final int ACTION_GET_CONF_INFO_DATA = 1101;
	public static final int ACTION_GET_CONF_LIVE_DATA = 1102;
	public static final int ACTION_GET_CONF_MAINSTREAM_DATA = 1103; 
	public static final int ACTION_GET_CONF_SUBSTREAM_DATA = 1104;
	public static final int ACTION_SET_CONF_NETWORK_DATA  = 1106;

	/**
	 * Playback time bar, progress and day-search codes run without gaps from 201 to 210.
	 */
	public static final int ACTION_INIT_DEFAULT_TIME_BAR = 201;
	public static final int ACTION_REFRESH_TIME_BAR_INFO = 202;
	public static final int ACTION_PLAY_IN_PROGRESS = 203;

	public static final int ACTION_RESET_DEFAULT_TIME_BAR = 204;
	
	public static final int ACTION_REFRESH_TIME_BAR = 205;
	
	public static final int ACTION_COLOSE_WAIT_DIALOG = 206;
	public static final int ACTION_SEARCH_CHANNEL_DAY = 207;  // date search
	
	public static final int ACTION_SEARCH_DAY_DONE = 208;
	public static final int ACTION_REFRESH_PLAYBACKTIME_BARS = 209; 
	
	public static final int ACTION_RESET_PROGRESSDRAG = 210; 
	
	/**
	 * 修改密码
	 */
	public static final int ACTION_UPDATE_PASSWD_SUCCESS = 301;
	/**
	 * Password change codes run from 301 to 303.
	 */
	public static final int ACTION_UPDATE_PASSWD_FAIL = 302; // 修改密码失败
 
	public static final int ACTION_PROCESS_UPDATE_PASSWD = 303; // 修改密码时，重新登录
	/**
	 * 多屏截图
	 ***/
	public static final int ACTION_SNAPSHOT_ALL_FINISH = 501;

	/**
	 * device update auth flag
	 ***/
	public static final int UPDATE_PASSWORD_LOGINED = 600; // 修改密码后登录

	/**
	 * 添加设备后的消息
	 */
	public static final int ADD_DEV_CON_SUCCESSFUL = 601;// device connetion
															// successful
	public static final int ADD_DEV_CON_FAIL = 602; // device connection failed

	/**
	 * Device add and login flow codes run from 601 to 609, right after UPDATE_PASSWORD_LOGINED at
	 * 600.
	 */
	public static final int ADD_DEV_DUPLICATE_NAME = 603;// device add repeat

	public static final int ADD_DEV_LOGIN_SUCCESSFUL = 604; // device
															// login
															// successful

	public static final int ADD_DEV_LOGIN_NORIGHT = 605;// 设备连接添加用户无权限

	public static final int ADD_DEV_DISMISS_WAITDIALOG = 606;
	public static final int ADD_DEV_SHOW_WAITDIALOG = 607;

	public static final int DEV_MAN_DATA_REFRESH = 608;

	public static final int DEV_LOGIN_AGAIN = 609; // 已经处于登录状态重新登录

	/**
	 * 回放相关
	 */
	public static final int RECORDLIST_VIEW_REFRESH = 800;
	
	/***
	 * 快照
	 */
	public static final int SNAPSHOT_GRID_VIEW_REFRESH = 700;
	/**
	 * The snapshot codes are 700 and 701, below the record list code 800 that is declared above
	 * them.
	 */
	public static final int SNAPSHOT_PLAY_NEXT_IMAGE = 701;
	/***
	 * 报警
	 */
	public static final int ALARM_DATA_REFRESH = 900;
	
	/**
	 * 升级
	 **/
	public static final int CHECK_UPDATE_VERSION = 901; // 有新版本
	/**
	 * 连接升级服务器失败
	 */
	public static final int CONNECT_UPDATE_SERVER_FAIL = 902;
	
	/**
	 * 当前处于预览界面时，界面需要执行的交互界面
	 */
	public static final int EXIT_APP = 1000;
	
	/** 本地回放处理Msg start ***/
	public static final int ACTION_LOCAL_PLAY_SUCCESS = 401; // 回放成功
	/**
	 * The local playback codes, 401 to 405, are declared last but fill the 400 block between the
	 * password and snapshot codes.
	 */
	public static final int ACTION_LOCAL_PLAY_FAIL = 402; // 回放失败
	public static final int ACTION_LOCAL_PLAY_REFRESH_SEEKBAR = 403; // 刷新回放进度
	public static final int ACTION_LOCAL_PLAY_END = 404; // 回放结束
	public static final int ACTION_TIMEBAR_TOUCHEVENT = 405; // 时间轴事件
	 
	/**
	 * Unlike the constants above, these two are mutable statics shared by the whole process; both
	 * are false when the class loads.
	 */
	public static boolean isInitLib = false;
	public static boolean isDeInitLib = false;
}
