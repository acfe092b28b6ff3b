/*
 * Turns callbacks from VideoViewerManager into messages on a UI Handler for record playback and
 * record search. Type 2 events map to playback Intents codes. Day-search completion and
 * month-search completion become their own messages. Every path calls the base class first, and
 * nothing is sent when the Handler is null.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.viewidget.Intents;

public class PlaybackVideoViewerManager extends VideoViewerManager {
    private static final String TAG = PlaybackVideoViewerManager.class
            .getSimpleName();

    private Handler mHandler = null;

    public PlaybackVideoViewerManager(Handler handler) {
        mHandler = handler;
    }

    // Maps a record playback network message to the handler's message code
    private void processPlayRecordAction(int iType, int iMsgId, int iParam1,
                                         int iDvrId, int iChannel) {
        // An unmatched message id leaves what at 0 from obtainMessage, and the message is still
        // sent with the bundle.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            if (iMsgId == PlayInfo.NetMsgRecordPlayClosed.getValue()) {
                msg.what = Intents.NET_MSG_RECORD_PLAY_CLOSED;
            } else if (iMsgId == PlayInfo.NetMsgRecordPlayNoData.getValue()) {
                msg.what = Intents.NET_MSG_RECORD_PLAY_NO_DATA;
            } else if (iMsgId == PlayInfo.NetMsgRecordPlayWaitLogin.getValue()) {
                msg.what = Intents.NET_MSG_RECORD_PLAY_WAIT_LOGIN;
            } else if (iMsgId == PlayInfo.NetMsgRecordPlayOpenStream.getValue()) {
                msg.what = Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM;
            } else if (iMsgId == PlayInfo.NetMsgRecordPlayOpenStreamSuccess
                    .getValue()) {
                msg.what = Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS;
            } else if (iMsgId == PlayInfo.NetMsgRecordPlayOpenStreamFail
                    .getValue()) {
                msg.what = Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("dvrId", iDvrId);
            bundle.putInt("channel", iChannel);
            msg.setData(bundle);

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Sends only the device id and channel; iMsgId and iParam1 are not passed on.
     */
    private void processSearchDayRes(int iType, int iMsgId, int iParam1,
                                     int iDvrId, int iChannel) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = Intents.ACTION_SEARCH_DAY_DONE;

            Bundle bundle = new Bundle();
            bundle.putInt("dvrId", iDvrId);
            bundle.putInt("channel", iChannel);
            msg.setData(bundle);

            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void ViewInfoUpdate(int iType, int iMsgId, int iParam1,
                               int iDvrId, int iChannel) {
        // The branches are tested in order, so a type equal to 2 always takes the playback path,
        // even if a search-done value were also 2.
        super.ViewInfoUpdate(iType, iMsgId, iParam1, iDvrId, iChannel);

        // type 2: record playback
        if (iType == 2) {
            processPlayRecordAction(iType, iMsgId, iParam1, iDvrId, iChannel);
        } else if (iType == PlayInfo.NetMsgSearchDayDone.getValue()) {
            processSearchDayRes(iType, iMsgId, iParam1, iDvrId, iChannel);
        } else if (iType == PlayInfo.NetMsgSearchMonthDone.getValue()) {
            // The month result travels in arg1 as iMsgId with no Bundle, unlike the other
            // messages.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = Intents.ACTION_SEARCH_CHANNEL_DAY;
                msg.arg1 = iMsgId;

                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void viewUpdate(int iIndex, int iStatus) {
        // As in the live manager, the refresh message is queued before the base class handles the
        // update.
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
