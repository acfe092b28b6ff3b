package com.dallatia.rxcam.network;

import com.dallatia.rxcam.viewidget.Intents;

/**
 * Codes the device SDK reports through DataReceiverInterface.update. The NetMsg values are the
 * Intents.NET_MSG_* codes.
 */
public enum PlayInfo {
	NetMsgConnectStart(Intents.NET_MSG_CONNECT_START),
	NetMsgConnectSuccess(Intents.NET_MSG_CONNECT_SUCCESS),
	NetMsgConnectFail(Intents.NET_MSG_CONNECT_FAIL),
	NetMsgConnectClosed(Intents.NET_MSG_CONNECT_CLOSED),
	NetMsgLoginRequest(Intents.NET_MSG_LOGIN_REQUEST),
	NetMsgLoginSuccess(Intents.NET_MSG_LOGIN_SUCCESS),
	NetMsgLoginUserLogined(Intents.NET_MSG_LOGIN_USER_LOGINED),
	NetMsgLoginNoUserName(Intents.NET_MSG_LOGIN_NO_USER_NAME),
	NetMsgLoginPasswordError(Intents.NET_MSG_LOGIN_PASSWORD_ERROR),
	NetMsgLoginFail(Intents.NET_MSG_LOGIN_FAIL),
	NetMsgLoginNoRight(Intents.NET_MSG_LOGIN_NO_RIGHT),
	NetMsgIpFilter(Intents.NET_MSG_IP_FILTER),
	NetMsgOverMaxUser(Intents.NET_MSG_OVER_MAX_USER),
	NetMsgPreviewWaitLogin(Intents.NET_MSG_PREVIEW_WAIT_LOGIN),
	NetMsgPreviewOpenStream(Intents.NET_MSG_PREVIEW_OPEN_STREAM),
	NetMsgPreviewOpenStreamSuccess(Intents.NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS),
	NetMsgPreviewOpenStreamFail(Intents.NET_MSG_PREVIEW_OPEN_STREAM_FAIL),
	NetMsgPreviewStreamClosed(Intents.NET_MSG_PREVIEW_STREAM_CLOSED),
	NetMsgPreviewDevOffLine(Intents.NET_MSG_PREVIEW_DEV_OFF_LIVE),
	NetMsgPreviewDevOnLine(Intents.NET_MSG_PREVIEW_DEV_ON_LIVE),
	NetMsgPreviewCloseVideo(Intents.NET_MSG_PREVIEW_CLOSE_VIDEO),
	NetMsgPreviewMaxPrevNumErr(Intents.NET_MSG_PREVIEW_MAX_PREV_NUM_ERR),
	NetMsgRecordPlayClosed(Intents.NET_MSG_RECORD_PLAY_CLOSED),
	NetMsgRecordPlayNoData(Intents.NET_MSG_RECORD_PLAY_NO_DATA),
	NetMsgRecordPlayWaitLogin(Intents.NET_MSG_RECORD_PLAY_WAIT_LOGIN),
	NetMsgRecordPlayOpenStream(Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM),
	NetMsgRecordPlayOpenStreamSuccess(Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS),
	NetMsgRecordPlayOpenStreamFail(Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL),

	/**
	 * Search results arrive as the event type (the first argument of ViewInfoUpdate), next to
	 * types 0 (login), 1 (live) and 2 (playback), so they take the numbers after the NetMsg
	 * codes. A month result carries the days bitmask as the message.
	 */
	NetMsgSearchDayDone(28),
	NetMsgSearchMonthDone(29),

	/**
	 * P2P connection modes kept in EyeHomeDevice's p2pConnectStatus (-1 = no P2P connection yet),
	 * numbered as the tunnel reports them: 1 direct, 2 relay.
	 */
	NetTypeP2P(1),
	NetTypeP2PRelay(2);

	private final int value;

	private PlayInfo(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
