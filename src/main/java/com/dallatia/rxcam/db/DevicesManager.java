/*
 * Keeps a process-wide registry of camera devices and drives their login and logout through the
 * shared SCDevice and, for one peer-to-peer id type, through a GooLinkClient tunnel. Login results
 * arrive through ViewInfoUpdate (as a DataUpdater observer) and through onCreateCallBack. They are
 * turned into messages for an internal handler, an add-device screen handler and a play handler;
 * the last two may be null. The internal handler records login state, channel count and device
 * type, logs out on credential errors and schedules new logins. deviceLogin blocks and sleeps, map
 * access is synchronized on the manager, and device flags are read and written from several
 * threads.
 */
package com.dallatia.rxcam.db;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.example.gooanliansdk.GooLinkClient;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.DDNSHttpQuery;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DevicesManager implements DataObserver, GooLinkClient.GooLinkCallBack{

	private static final String TAG = DevicesManager.class.getSimpleName();
	/**
	 * Keyed by devDBid, but most lookups below find a device by dvrId, ddnsid, push id or name by
	 * scanning every value.
	 */
	private SparseArray<EyeHomeDevice> devicesMap;
	/**
	 * Shared SCDevice singleton, initialized once in the constructor; device-level login, logout
	 * and queries go through it.
	 */
	public SCDevice scDevice = null;
	/**
	 * Created lazily by the synchronized getInstance.
	 */
	private static DevicesManager devicesManager = null;

	/**
	 * Created in the constructor with no explicit Looper, so ProcessHandler runs on the looper of
	 * the thread that first calls getInstance.
	 */
	private Handler localHandler = null;
	/**
	 * When null, credential failures are handled by logging the device out here instead of asking
	 * the player to stop its videos.
	 */
	private Handler playHandler = null;
	/**
	 * When set, ViewInfoUpdate sends every failure here instead of to localHandler, and
	 * deviceLogin posts its progress codes here with the dvrId in arg2.
	 */
	private Handler addDevHandler = null;
	
	/**
	 * Asks any running login to stop, polls once a second until it reports stopped, then clears
	 * the flag and logs in again. This runs on a new thread because deviceLogin blocks and sleeps.
	 * A device deleted before the thread looks it up is not logged in.
	 */
	private void loginDevAgainByDvrId(final int dvrId){
		
		new Thread(){
			@Override
			public void run() {
				EyeHomeDevice device = getCertainDevice(dvrId);
				if(device == null) return;
				while(device.isLoginThreadRunning()){
					device.setLoginThreadStop(true);
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
				
				// The stop flag must be cleared first, because deviceLogin returns -1 early while
				// it is set.
				device.setLoginThreadStop(false);
				
				deviceLogin(device);
			}
		}.start();
		
	}
	
	/**
	 * Returns true when no device in the map has this dvrId; used to notice deletions during
	 * long-running login steps.
	 */
	private boolean checkDeviceIsDel(int dvrId){
		EyeHomeDevice device = getCertainDevice(dvrId);
		return device == null ? true : false;	
	}
	
	/**
	 * Private, so instances come only from getInstance; registering with DataUpdater is what
	 * routes login events into ViewInfoUpdate.
	 */
	private DevicesManager(){
		
		devicesMap = new SparseArray<EyeHomeDevice>();
		
		scDevice = SCDevice.getInstance();
		scDevice.init();
		
		localHandler = new ProcessHandler(this);
		
		DataUpdater.getInstance().registerObserver(this);
	}
	
	/**
	 * Holds the manager weakly and drops messages once it is gone. Most cases read the dvrId from
	 * arg2 and a status code from arg1; DEV_LOGIN_AGAIN carries the dvrId in arg1.
	 */
	static class ProcessHandler extends Handler{
		
		WeakReference<DevicesManager> mWeakReference;
		
		public ProcessHandler(DevicesManager devicesManager){
			mWeakReference = new WeakReference<DevicesManager>(devicesManager);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			
			final DevicesManager mDevicesManager = mWeakReference.get();
			
			if(mDevicesManager == null) return;
			
			switch (msg.what) {
			// Waits one second off the handler thread, reports res=1 to the add-device screen
			// unless the device was deleted meanwhile, then posts 604 so the device state is
			// updated back on this handler's thread.
			case Intents.ADD_DEV_CON_SUCCESSFUL:
				final int dvrId = msg.arg2;
				final int connectStatus = msg.arg1;
				
				new Thread(){
					public void run() {
						
						EyeHomeDevice device = mDevicesManager.getCertainDevice(dvrId);
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
						
						if(mDevicesManager.addDevHandler != null && device != null){
							Message message = mDevicesManager.addDevHandler.obtainMessage();
							message.what = Intents.ADD_DEV_CON_SUCCESSFUL;
							message.arg2 = device.getDvrId();
							
							Bundle bData = new Bundle();
							bData.putInt("res", 1);
							message.setData(bData);
							mDevicesManager.addDevHandler.sendMessage(message);
						}
						
						// When posted from ViewInfoUpdate, arg1 of the incoming message was never
						// set, so connectStatus here is 0 and that is what the device's connect
						// status becomes.
						android.os.Message message = mDevicesManager.localHandler.obtainMessage();
						message.what = Intents.ADD_DEV_LOGIN_SUCCESSFUL;
						message.arg1 = connectStatus;
						message.arg2 = dvrId;
						mDevicesManager.localHandler.sendMessage(message);
					};
				}.start();
				
				break;
			case Intents.ADD_DEV_LOGIN_SUCCESSFUL:
				
				// Zero or negative dvrIds are not looked up.
				if(msg.arg2 > 0){
					EyeHomeDevice eyeHomeDevice = mDevicesManager.getCertainDevice(msg.arg2);
					
					if(eyeHomeDevice != null){
						eyeHomeDevice.setLogined(true);
						eyeHomeDevice.setConnectStatus(msg.arg1);
						
						// The channel count is fetched only while it is still 0; a non-positive
						// answer leaves it 0, so the next successful login asks again.
						if(eyeHomeDevice.getChannelNum() == 0){
							int chanNum = mDevicesManager.scDevice.getChannelNum(msg.arg2);
							if(chanNum > 0){
								eyeHomeDevice.setChannelNum(chanNum);
							}
						}
						
						// The device type, unlike the channel count, is refreshed on every
						// successful login.
						int deviceType = mDevicesManager.scDevice.getDeviceType(msg.arg2);
						eyeHomeDevice.setDeviceType(deviceType);
					}
				}

				break;
			case Intents.ADD_DEV_LOGIN_NORIGHT:
				// With a play handler, that handler is told to stop all videos for this dvrId;
				// without one, the device is logged out here. In both cases it ends marked logged
				// out with status -1.
				if(mDevicesManager.playHandler != null){
					android.os.Message message = mDevicesManager.playHandler.obtainMessage();
					message.what = Intents.ACTION_STOPALL_PLAY_VIDEOS;
					message.arg1 = msg.arg2;
					mDevicesManager.playHandler.sendMessage(message);
				}
				EyeHomeDevice device = mDevicesManager.getCertainDevice(msg.arg2);
				
				if(mDevicesManager.playHandler == null && device != null){
					mDevicesManager.deviceLogout(device);
				}

				if(device != null){
					device.setLogined(false);
					device.setConnectStatus(-1);
				}
				
				break;
			case Intents.ADD_DEV_CON_FAIL:
				EyeHomeDevice ehDevice = mDevicesManager.getCertainDevice(msg.arg2);
				if(ehDevice != null){
					// Only credential and user-limit codes log the device out through SCDevice;
					// any other code just marks it logged out with status -1.
					if (msg.arg1 == PlayInfo.NetMsgLoginPasswordError.getValue()
							|| msg.arg1 == PlayInfo.NetMsgLoginNoRight.getValue()
							|| msg.arg1 == PlayInfo.NetMsgLoginNoUserName.getValue()
							|| msg.arg1 == PlayInfo.NetMsgOverMaxUser.getValue()) {
						mDevicesManager.deviceLogout(ehDevice);
					}
				}
				if(ehDevice != null){
					ehDevice.setLogined(false);
					ehDevice.setConnectStatus(-1);
				}
				break;
			case Intents.DEV_LOGIN_AGAIN:
				// log the device in again
				mDevicesManager.loginDevAgainByDvrId(msg.arg1);
				break;
			default:
				break;
			}
			
			
		};
	};


	/**
	 * Synchronized so that concurrent first calls still create one manager; the first caller's
	 * thread also ends up owning localHandler.
	 */
	public static synchronized DevicesManager getInstance(){
		if(devicesManager == null){
			devicesManager = new DevicesManager();
		}
		
		return devicesManager;
	}
	
	/**
	 * Only type 0 carries device-level login events. Events for dvrIds no longer in the map are
	 * ignored.
	 */
	@Override
	public void ViewInfoUpdate(int type, int netMode, int arg1, final int dvrId,
			int channel) {
		
		if(type != Intents.PROCESS_LOGIN_RESULT){
			return;
		}
		
		if(checkDeviceIsDel(dvrId)){
			return;
		}
		
		EyeHomeDevice device = getCertainDevice(dvrId);
		// On success the failure counter is reset and confirmation goes through ProcessHandler,
		// which waits a second before updating the device.
		if(netMode == PlayInfo.NetMsgLoginSuccess.getValue()){
			
			if(device != null){
				device.setConnectCount(0);
			}
			device.setConnectStatus(netMode);
			if(localHandler != null){
				Message message = localHandler.obtainMessage();
				message.what = Intents.ADD_DEV_CON_SUCCESSFUL;
				message.arg2 = dvrId;
				localHandler.sendMessage(message);
			}

			return;
		}
		
		// Credential errors stop all playback for the device before the failure is reported
		// anywhere else.
		if(netMode == PlayInfo.NetMsgLoginPasswordError.getValue()
				|| netMode == PlayInfo.NetMsgLoginNoRight.getValue()
				|| netMode == PlayInfo.NetMsgLoginNoUserName.getValue()){
			if(playHandler != null){
				Message message = playHandler.obtainMessage();
				message.what = Intents.ACTION_STOPALL_PLAY_VIDEOS;
				message.arg1 = dvrId;
				playHandler.sendMessage(message);
			}
		}
		
		// With the add-device screen attached, every failure code goes to it; codes outside this
		// list are sent without a Bundle. Without the screen, only credential and user-limit
		// errors reach localHandler, which logs the device out.
		if(addDevHandler != null){
			Message message = addDevHandler.obtainMessage();
			message.what = Intents.ADD_DEV_CON_FAIL;
			message.arg1 = netMode;
			message.arg2 = dvrId;
			
			if(netMode == PlayInfo.NetMsgLoginPasswordError.getValue()
					|| netMode == PlayInfo.NetMsgLoginNoRight.getValue()
					|| netMode == PlayInfo.NetMsgLoginNoUserName.getValue()
					|| netMode == PlayInfo.NetMsgLoginFail.getValue()
					|| netMode == PlayInfo.NetMsgOverMaxUser.getValue()
					|| netMode == PlayInfo.NetMsgConnectFail.getValue()
					|| netMode == PlayInfo.NetMsgConnectStart.getValue()){
				Bundle bundle = new Bundle();
				bundle.putBoolean("close", true);
				message.setData(bundle);
			}
			
			addDevHandler.sendMessage(message);
		}else if(localHandler != null){
			
			if(netMode == PlayInfo.NetMsgLoginPasswordError.getValue()
					|| netMode == PlayInfo.NetMsgLoginNoRight.getValue()
					|| netMode == PlayInfo.NetMsgLoginNoUserName.getValue()
					|| netMode == PlayInfo.NetMsgOverMaxUser.getValue()){
				
				Message message = localHandler.obtainMessage();
				message.what = Intents.ADD_DEV_CON_FAIL;
				message.arg1 = netMode;
				message.arg2 = dvrId;
				localHandler.sendMessage(message);
			}
			
		}
		
		device.setLogined(false);
		device.setConnectStatus(netMode);
		// Counts consecutive connect or login failures for DDNS-id devices. From 0, failures one
		// to ten raise the count to 10; the eleventh sees 10, sets the port-reset flag, zeroes the
		// count and queues a new login.
		if(device != null && device.isUseDDNSid()){
			if(netMode == PlayInfo.NetMsgConnectFail.getValue()
					|| netMode == PlayInfo.NetMsgLoginFail.getValue()){
				
				int connectCount = device.getConnectCount();
				
				// after 10 failed attempts reset the port and log in again
				if(connectCount == 10){
					device.setResetPort(true);
					device.setConnectCount(0);
					
					if(localHandler != null){
						Message message = localHandler.obtainMessage();
						message.what = Intents.DEV_LOGIN_AGAIN;
						message.arg1 = dvrId;
						localHandler.sendMessage(message);
					}
					
				}else{
					connectCount++;
					device.setConnectCount(connectCount);
				}
			}
		}

	}


	/**
	 * Only empties the map; no device is logged out.
	 */
	public synchronized void deleteAllDevices() {
		devicesMap.clear();
	}


	/**
	 * Returns -1 for a null, deleted or stopped device, 1 when the login is handed to
	 * GooLinkClient, and otherwise the SCDevice result. The login-running flag it sets is what
	 * loginDevAgainByDvrId polls.
	 */
	public int deviceLogin(final EyeHomeDevice device) {
		
		if(device == null){
			return -1;
		}
		if(this.addDevHandler != null){
			Message msg = addDevHandler.obtainMessage();
			msg.what = Intents.ADD_DEV_CON_FAIL;
			msg.arg1 = PlayInfo.NetMsgConnectStart.getValue();
			msg.arg2 = device.getDvrId();
			addDevHandler.sendMessage(msg);
		}
		
		// For a DDNS-id device flagged for port reset, SCDevice's entry is first pointed at the
		// local address with port -1.
		if (device.isResetPort() && device.isUseDDNSid()) {
			scDevice.resetIPAndPort(device.getDvrId(), ApplicationAttr.LOCATION_IP, -1);
		}
		
		device.setLoginThreadRunning(true);
		device.setConnectCount(0);

		// 0 logs in by IP and port; set to 1 below when the ddnsid itself is sent as the address.
		int loginType = 0;
		String ddnsid = device.getDdnsid();
		String deviceIP = device.getDeviceIP();
		int devicePort = device.getDevicePort();
		
		int pType = 0;
		if(device.isUseDDNSid()){
			
			// The id format picks the path: TYPE_DDNSID resolves an address over HTTP,
			// P2P_TYPE_LANGTAO opens a GooLinkClient tunnel, and any other type logs in with the
			// id as the address.
			pType = AppUtil.checkDDNSIDType(device.getDdnsid());
			device.setP2pType(pType);
			
			if(device.getP2pType() == ApplicationAttr.TYPE_DDNSID){
				DDNSHttpQuery ddnsHttpQuery = new DDNSHttpQuery();
				ArrayList<String> queryResult;
				queryResult = ddnsHttpQuery.getQueryResult(ddnsid);
				
				// keep querying until an address is found, the device is deleted or login is stopped
				while(true){
					// On deletion the loop breaks with the stored IP and port, and the deletion
					// check further down then returns -1.
					boolean isDelFlag = checkDeviceIsDel(device.getDvrId());
					if(isDelFlag){
						break;
					}
					
					if(device.isLoginThreadStop()){
						device.setLoginThreadRunning(false);
						device.setLoginThreadStop(false);
						return -1;
					}
					
					// The result holds the address at index 0 and the port at index 1; parseInt
					// throws on a non-numeric port.
					if(queryResult != null){
						deviceIP = queryResult.get(0);
						devicePort = Integer.parseInt(queryResult.get(1));
						
						break;
					}
					
					// Each failed query costs about one second and sends the add screen a
					// connect-fail followed by a connect-start code.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					

					if(this.addDevHandler != null){
						Message msg = addDevHandler.obtainMessage();
						msg.what = Intents.ADD_DEV_CON_FAIL;
						msg.arg1 = PlayInfo.NetMsgConnectFail.getValue();
						msg.arg2 = device.getDvrId();
						addDevHandler.sendMessage(msg);
					}
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					
					if(this.addDevHandler != null){
						Message msg = addDevHandler.obtainMessage();
						msg.what = Intents.ADD_DEV_CON_FAIL;
						msg.arg1 = PlayInfo.NetMsgConnectStart.getValue();
						msg.arg2 = device.getDvrId();
						addDevHandler.sendMessage(msg);
					}

					
					queryResult = ddnsHttpQuery.getQueryResult(ddnsid);
				
				}

			}
			
			if(device.isUseDDNSid() && device.getP2pType() != ApplicationAttr.TYPE_DDNSID){
				loginType = 1;
				deviceIP = ddnsid;
			}
			
			if(device.isUseDDNSid() && device.getP2pType() == ApplicationAttr.P2P_TYPE_LANGTAO){

				// A logged-in tunnel device that is not resetting its port is logged out of
				// SCDevice without deletion, and its tunnel destroyed, before a new tunnel is
				// created.
				if(device.isLogined() && !device.isResetPort()){
					scDevice.logoutDeviceNotDel(device.getDvrId());
					device.setLogined(false);

					GooLinkClient.destroyByUID(device.getDdnsid());
					device.setP2pConnectStatus(-1);
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				if(this.addDevHandler != null){
					Message msg = addDevHandler.obtainMessage();
					msg.what = Intents.ADD_DEV_CON_FAIL;
					msg.arg1 = PlayInfo.NetMsgConnectStart.getValue();
					msg.arg2 = device.getDvrId();
					addDevHandler.sendMessage(msg);
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				// login continues in onCreateCallBack
				GooLinkClient.createByUID(ddnsid, this);
				// The login-running flag stays set until onCreateCallBack clears it.
				return 1;
			}

		}

		device.setLoginType(loginType);
		int ret;
		String[] loginArgs = {deviceIP, String.valueOf(devicePort), device.getUsrName(), device.getUsrPassword()};
		
		// A null password is sent as a single space.
		if(loginArgs[3] == null){
			loginArgs[3] = " ";
		}
				
		// Checked again here because the DDNS wait above can last a long time.
		boolean isDelFlag = checkDeviceIsDel(device.getDvrId());
		if(isDelFlag){
				device.setLoginThreadRunning(false);
				device.setLoginThreadStop(true);
				return -1;
		}
		
		if(addDevHandler != null){
			Message msg = addDevHandler.obtainMessage();
			msg.what = Intents.ADD_DEV_CON_FAIL;
			msg.arg1 = PlayInfo.NetMsgConnectStart.getValue();
			msg.arg2 = device.getDvrId();
			addDevHandler.sendMessage(msg);
		}
		
		// A port reset on a non-HTTP DDNS device re-points SCDevice's existing entry at the id and
		// stored port instead of logging in anew, then clears the flag so the next attempt is a
		// normal login.
		if(device.isResetPort() && device.isUseDDNSid() && device.getP2pType() != ApplicationAttr.TYPE_DDNSID){

			ret = scDevice.resetIPAndPort(device.getDvrId(), loginArgs[0], device.getDevicePort());
			device.setResetPort(false);
		}else{
			ret = scDevice.loginDevice(loginArgs[0], loginArgs[1], loginArgs[2], loginArgs[3], ddnsid,
					loginType,
					device.getDvrId(),
					pType);
		}
		
		// Cleared on both branches so a waiting loginDevAgainByDvrId can go on.
		device.setLoginThreadRunning(false);
		
		return ret;

	}

	/**
	 * Setting the stop flag makes a running deviceLogin loop or a failed tunnel callback give up.
	 * SCDevice is told to log out only while the device is still in the map under its devDBid; the
	 * device itself stays in the map.
	 */
	public synchronized void deviceLogout(EyeHomeDevice device) {
		
		if(scDevice == null || device == null){
			return;
		}
		
		device.setLoginThreadRunning(false);
		device.setLoginThreadStop(true);
		int devDBid = device.getDevDBid();
		
		if(devicesMap.indexOfKey(devDBid) >= 0){
			scDevice.logoutDevice(device.getDvrId());
		}

		if(device.isUseDDNSid() && device.getP2pType() == ApplicationAttr.P2P_TYPE_LANGTAO){
			String ddnsid = device.getDdnsid();
			if(ddnsid != null){
				GooLinkClient.destroyByUID(ddnsid);
			}
		}
	}

	/**
	 * Logs out first and only then removes the device, because the first overload skips the
	 * SCDevice logout once the devDBid is gone from the map.
	 */
	public synchronized void deviceLogout(EyeHomeDevice device, int type) {

		deviceLogout(device);
		devicesMap.remove(device.getDevDBid());
		
	}

	/**
	 * Returns null rather than an empty array when the map is empty; elements follow ascending
	 * devDBid, since SparseArray keeps its keys sorted.
	 */
	public synchronized EyeHomeDevice[] getAllDevices() {
		int size = devicesMap.size();
		if(size > 0){
			EyeHomeDevice[] eyeHomeDevices = new EyeHomeDevice[size];
			for(int i=0; i<size; i++){
				eyeHomeDevices[i] = devicesMap.valueAt(i);
			}
			return eyeHomeDevices;
		}
		return null;
	}

	/**
	 * Matches on dvrId, which is not the map key, so every value may be scanned.
	 */
	public synchronized EyeHomeDevice getCertainDevice(int dvrId) {
		int size = devicesMap.size();
		for(int i=0; i<size; i++){
			EyeHomeDevice eyeHomeDevice = devicesMap.valueAt(i);
			if(eyeHomeDevice.getDvrId() == dvrId){
				return eyeHomeDevice;
			}
		}
		return null;
	}

	
	/**
	 * Used by onCreateCallBack to map a tunnel id back to its device.
	 */
	private synchronized EyeHomeDevice getCertainDevice(String ddnsid) {
		int size = devicesMap.size();
		for(int i=0; i<size; i++){
			EyeHomeDevice eyeHomeDevice = devicesMap.valueAt(i);
			if(eyeHomeDevice.getDdnsid().equals(ddnsid)){
				return eyeHomeDevice;
			}
		}
		return null;
	
	}
	
	/**
	 * Devices with no push id never match.
	 */
	public synchronized EyeHomeDevice getCertainPushDevice(String pid) {
		
		int size = devicesMap.size();
		for(int i=0; i<size; i++){
			EyeHomeDevice eyeHomeDevice = devicesMap.valueAt(i);
			if(eyeHomeDevice.getPushId() != null 
					&& eyeHomeDevice.getPushId().equals(pid)){
				return eyeHomeDevice;
			}
		}
		return null;
		
	}
	
	
	/**
	 * A non-negative devIndex is a position in the map, not a dvrId or devDBid; a negative index
	 * with a null name gives null.
	 */
	public synchronized EyeHomeDevice getCertainDevice(int devIndex, String devName) {
		
		EyeHomeDevice eyeHomeDevice = null;
		
		if(devIndex >= 0){
			eyeHomeDevice = devicesMap.valueAt(devIndex);
		}else if(devName != null){
			int size = devicesMap.size();
			for(int i=0; i<size; i++){
				eyeHomeDevice = devicesMap.valueAt(i);
				if(eyeHomeDevice.getDeviceName().equals(devName)){
					return eyeHomeDevice;
				}
			}
			eyeHomeDevice = null;
		}else{
			eyeHomeDevice = null;
		}

		return eyeHomeDevice;
	}

	public synchronized void insertDevice(EyeHomeDevice device) {
		
		if(device == null){
			return;
		}
		
		int devDBid = device.getDevDBid();
		// A device whose devDBid is already present is ignored, so the first inserted object is
		// kept.
		if(devicesMap.indexOfKey(devDBid) < 0){
			devicesMap.put(devDBid, device);
		}
	}

	public synchronized void insertDevices(EyeHomeDevice[] devices) {
		
		if(devices != null){
			
			for(int i=0; i<devices.length; i++){
				int devDBid = devices[i].getDevDBid();
				if(devicesMap.indexOfKey(devDBid) < 0){
					devicesMap.put(devDBid, devices[i]);
				}
			}
			
		}
		
	}

	/**
	 * Looks up by devDBid directly, unlike the dvrId-based lookups.
	 */
	public synchronized boolean isDeviceLogined(int devDBid) {

		EyeHomeDevice eyeHomeDevice = devicesMap.get(devDBid);
		if(eyeHomeDevice != null){
			return eyeHomeDevice.isLogined();
		}
		return false;
	}

	@Override
	public void viewUpdate(int viewId, int playStatus) {

	}

	@Override
	public void onCreateCallBack(String ddnsid, int port, int netMode) {
		Log.e(TAG, "uid#######:"+ddnsid);
		Log.e(TAG, "port#######:"+port);
		Log.e(TAG, "netMode#######:"+netMode);
		
		EyeHomeDevice device = getCertainDevice(ddnsid);
		if(device != null){
			if(port <= 0 || netMode <= 0){
				
				if (device.isLoginThreadStop()) {
					device.setLoginThreadRunning(false);
					device.setLoginThreadStop(false);
					return;
				}
				
				if(this.addDevHandler != null){
					Message msg = addDevHandler.obtainMessage();
					msg.what = Intents.ADD_DEV_CON_FAIL;
					msg.arg1 = PlayInfo.NetMsgConnectFail.getValue();
					msg.arg2 = device.getDvrId();
					addDevHandler.sendMessage(msg);
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				boolean isDelFlag = checkDeviceIsDel(device.getDvrId());
				if(!isDelFlag){
					if(localHandler != null){
						Message message = localHandler.obtainMessage();
						message.what = Intents.DEV_LOGIN_AGAIN;
						message.arg1 = device.getDvrId();
						localHandler.sendMessage(message);
					}
				}
				
			}else{
				
				if(netMode == PlayInfo.NetTypeP2P.getValue()){
					device.setP2pConnectStatus(PlayInfo.NetTypeP2P.getValue());
				}
				
				if(netMode == PlayInfo.NetTypeP2PRelay.getValue()){
					device.setP2pConnectStatus(PlayInfo.NetTypeP2PRelay.getValue());
				}
				device.setP2pLocalPort(port);
				
				if(!device.isLogined()){
					
					scDevice.loginDevice(ApplicationAttr.LOCATION_IP, String.valueOf(port), 
							device.getUsrName(), 
							device.getUsrPassword(), 
							device.getDdnsid(),
							0, 
							device.getDvrId(),
							ApplicationAttr.P2P_TYPE_LANGTAO);
					
				}
				
			}
			
			device.setLoginThreadRunning(false);
		}else{
			// No registered device has this id, so its tunnel is destroyed.
			GooLinkClient.destroyByUID(ddnsid);
		}
	}

	/**
	 * Passing null detaches the screen; ViewInfoUpdate then sends credential failures to
	 * localHandler instead.
	 */
	public void setAddDevHandler(Handler addDevHandler) {
		this.addDevHandler = addDevHandler;
	}

	public void setPlayHandler(Handler playHandler) {
		this.playHandler = playHandler;
	}

}
