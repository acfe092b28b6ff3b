/*
 * Turns callbacks from VideoViewerManager into messages on a UI Handler for live preview. Preview
 * events (type 1) become one Intents code plus a Bundle holding the device id and channel;
 * viewUpdate becomes a refresh message carrying the view index and status in arg1 and arg2. The
 * base class is always called as well, and without a Handler only the base class runs.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.viewidget.Intents;

public class LiveVideoViewerManager extends VideoViewerManager {
    private static final String TAG = LiveVideoViewerManager.class
            .getSimpleName();

    /**
     * When null, both overrides skip messaging and only call the base class.
     */
    private Handler mHandler = null;

    public LiveVideoViewerManager(Handler handler) {
        mHandler = handler;
    }

    // Maps a preview network message to the handler's message code
    private void processPreviewAction(int iType, int iMsgId, int iParam1,
                                      int iDvrId, int iChannel) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            // A message id matched by none of these branches leaves what at 0 from obtainMessage,
            // and the message is still sent.
            if (iMsgId == PlayInfo.NetMsgPreviewWaitLogin.getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_WAIT_LOGIN;
            } else if (iMsgId == PlayInfo.NetMsgPreviewOpenStream.getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_OPEN_STREAM;
            } else if (iMsgId == PlayInfo.NetMsgPreviewOpenStreamSuccess
                    .getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS;
            } else if (iMsgId == PlayInfo.NetMsgPreviewOpenStreamFail
                    .getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_OPEN_STREAM_FAIL;
            } else if (iMsgId == PlayInfo.NetMsgPreviewStreamClosed.getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_STREAM_CLOSED;
            } else if (iMsgId == PlayInfo.NetMsgPreviewDevOffLine.getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_DEV_OFF_LIVE;
            } else if (iMsgId == PlayInfo.NetMsgPreviewDevOnLine.getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_DEV_ON_LIVE;
            } else if (iMsgId == PlayInfo.NetMsgPreviewCloseVideo.getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_CLOSE_VIDEO;
            } else if (iMsgId == PlayInfo.NetMsgPreviewMaxPrevNumErr
                    .getValue()) {
                msg.what = Intents.NET_MSG_PREVIEW_MAX_PREV_NUM_ERR;
            }

            Bundle bundle = new Bundle();
            // Receivers depend on these key names.
            bundle.putInt("dvrId", iDvrId);
            bundle.putInt("channel", iChannel);
            msg.setData(bundle);

            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void ViewInfoUpdate(int iType, int iMsgId, int iParam1,
                               int iDvrId, int iChannel) {
        // The base class handles every event first; only type 1 is forwarded afterwards, and other
        // types reach only the base class.
        super.ViewInfoUpdate(iType, iMsgId, iParam1, iDvrId, iChannel);

        // type 1: live preview
        if (iType == 1) {
            processPreviewAction(iType, iMsgId, iParam1, iDvrId, iChannel);
        }
    }

    @Override
    public void viewUpdate(int iIndex, int iStatus) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = Intents.ACTION_REFRESH_VIDEO_VIEW;
            msg.arg1 = iIndex;
            msg.arg2 = iStatus;
            mHandler.sendMessage(msg);
        }
        super.viewUpdate(iIndex, iStatus);
    }

}
