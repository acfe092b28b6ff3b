/*
 * Lets the user create a new camera record or edit a stored one, and then log in to it.
 * checkDataCorrect reads and validates the input fields into member fields. saveDeviceInfo writes
 * them to the dvr_usr and channelinfo tables and to the in-memory currDevice. loginDevice then
 * runs DevicesManager.deviceLogin on a background thread, and results come back as messages to
 * ProcessHandler, which the manager holds from onResume to onStop. A successful login stores the
 * channel count and opens LiveActivity; a "devicename" extra puts the screen in edit mode, and a
 * scanned code can fill the DDNS id field.
 */
package com.dallatia.rxcam.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.decode.CaptureActivity;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;

public class DeviceAddActivity extends AppBaseActivity {

	private static final String TAG = DeviceAddActivity.class.getSimpleName();

	private EditText deviceNameText;
	private EditText deviceDDNSidText;
	private EditText deviceIPText;
	private EditText devicePortText;

	private TableRow loginAddress_row;
	private TableRow loginPort_row;
	private TableRow loginDDNSid_row;

	private EditText usrNameText;
	private EditText usrPasswordText;
	private EditText chnumText;
	private TextView devConnStatusText;
	private Spinner loginMode;

	private DevicesManager devManager;
	private SCDevice scDevice;
	/**
	 * Copy of the stored values as last loaded or saved; saveDeviceInfo compares the new name and
	 * channel count against it to decide on the duplicate-name check and the channelinfo rebuild.
	 */
	private EyeHomeDevice oldEyeHomeDevice;
	/**
	 * In edit mode this is the object returned by getCertainDevice; in add mode it is a fresh
	 * object, handed to the manager after the first save.
	 */
	EyeHomeDevice currDevice;// 当前要加入的设备

	private ImageButton openCameraBut;

	/**
	 * Becomes true after the first successful save as well, so pressing Save again on the same
	 * screen updates the row instead of inserting a second one.
	 */
	private boolean isFromDevice = false;// 判断是否是从列表中的设备进入的
	private boolean isDDNSMode = false;// 判断是否是DDNS地址
	private String deviceName = "";
	private String deviceDDNSID = "";
	private String devicePushID = "";
	private String deviceIP = "";
	/**
	 * Not reassigned in DDNS mode for p2p types 0 and 2, so there it keeps its earlier value (0 on
	 * a new screen).
	 */
	private int devicePort = 0;
	private String usrName = "";
	private String usrPassword = "";
	private int chnum = 0;
	/**
	 * Connection id from scDevice.getDeviceId; login messages carry it in arg2, and replies are
	 * matched to this device by comparing it.
	 */
	private int currDvrId;

	private boolean passwordChanged;// 标记密码是否已修改
	/**
	 * While true, a successful login does not open the live page.
	 */
	private boolean onPasswordChanging = false;// 标记密码修改中

	/**
	 * Set by doSaveDevice and cleared at the end of onActivityResult, so only a login started from
	 * Save leads to LiveActivity.
	 */
	private boolean toLivePlayPage;// 是否启动直播播放页面

	private DBhelper dbhelper;
	/**
	 * Used both as the request code for UpdatePasswdActivity and as the result code
	 * onActivityResult checks for.
	 */
	public final int UPDATE_PASSWORD = 200;

	private ProgressDialog waitDialog;
	private ArrayAdapter<String> loginModeSpinnerAdapter = null;

	private Handler localHandler = null;

	/**
	 * Stored counter behind the default name: the name is dvr_def_name followed by count+1, so a
	 * count of 2 proposes a name ending in 3.
	 */
	private int devices_count = 0;

	private boolean checkIPAddress(String IP) {
		return AppUtil.IPisCorrect(IP);
	}

	/**
	 * Returns 0 when all fields are valid, or -1 after a toast for the first problem found. Only
	 * the device name, DDNS id or IP, port, user name and channel count are checked.
	 * Integer.parseInt throws NumberFormatException on non-digit port or channel text, and this
	 * method does not catch it.
	 */
	private int checkDataCorrect() {
		deviceName = deviceNameText.getText().toString().trim();
		// The name must be non-empty and not "ERROR" in any letter case.
		if (("".equals(deviceName)) || ("ERROR".equalsIgnoreCase(deviceName))) {
			Toast.makeText(DeviceAddActivity.this,
					R.string.device_name_incorrect, Toast.LENGTH_SHORT).show();
			return -1;
		}

		// DDNS ID或者IP Address
		if (this.isDDNSMode) {
			deviceDDNSID = deviceDDNSidText.getText().toString().trim();
			devicePushID = deviceDDNSID;
			if ((deviceDDNSID.length() == 0)
					|| (!AppUtil.checkStrIsNumChar(this.deviceDDNSID))) {
				Toast.makeText(DeviceAddActivity.this,
						R.string.push_id_error_msg, Toast.LENGTH_SHORT).show();
				return -1;
			}
		} else {
			devicePushID = "";
			deviceIP = deviceIPText.getText().toString().trim();
			if (deviceIP.length() == 0) {
				Toast.makeText(DeviceAddActivity.this,
						R.string.device_ip_incorrect, Toast.LENGTH_SHORT)
						.show();
				return -1;
			}
		}

		// 端口号
		String tmpDevicePort = devicePortText.getText().toString().trim();
		// Port rules: "80" is rejected because it is at most 1024, and "9000" passes. An empty
		// port is accepted only in DDNS mode when currDevice's p2p type is 0 or 2, the type that
		// resetPortText took from the id.
		if (this.isDDNSMode) {
			if ("".equals(tmpDevicePort)) {
				if ((this.currDevice.getP2pType() != 0)
						&& (this.currDevice.getP2pType() != 2)) {
					Toast.makeText(DeviceAddActivity.this,
							R.string.device_port_incorrect, Toast.LENGTH_SHORT)
							.show();
					return -1;
				}
			} else if ((this.currDevice.getP2pType() != 0)
					&& (this.currDevice.getP2pType() != 2)) {
				devicePort = Integer.parseInt(tmpDevicePort);
				// Valid ports are 1025 to 65535.
				if ((this.devicePort <= 1024) || (this.devicePort > 65535)) {
					Toast.makeText(DeviceAddActivity.this,
							R.string.device_port_incorrect, Toast.LENGTH_SHORT)
							.show();
					return -1;
				}
			}
		} else {
			if ("".equals(tmpDevicePort)) {
				Toast.makeText(DeviceAddActivity.this,
						R.string.device_port_incorrect, Toast.LENGTH_SHORT)
						.show();
				return -1;
			}
			devicePort = Integer.parseInt(tmpDevicePort);
			if ((this.devicePort <= 1024) || (this.devicePort > 65535)) {
				Toast.makeText(DeviceAddActivity.this,
						R.string.device_port_incorrect, Toast.LENGTH_SHORT)
						.show();
				return -1;
			}
		}

		// 用户名
		usrName = usrNameText.getText().toString().trim();
		if ("".equals(usrName)) {
			Toast.makeText(DeviceAddActivity.this,
					R.string.device_username_incorrect, Toast.LENGTH_SHORT)
					.show();
			return -1;
		}

		// 密码
		usrPassword = usrPasswordText.getText().toString().trim();
		if (usrPassword == null) {
			showPasswdError();
			return -1;
		}
		if ("".equals(usrPassword)) {
		}
		if (usrPassword.length() == 0) {
		}

		// 通道数: as the last login reported it, empty (0, not known yet) until one did
		String tmpChnum = chnumText.getText().toString().trim();
		// An empty field gives 0, and the save then creates no channelinfo rows.
		chnum = "".equals(tmpChnum) ? 0 : Integer.parseInt(tmpChnum);

		return 0;
	}

	/**
	 * 根据设备名查询数据库中的id，未找到返回-1
	 */
	private int getDeviceDBid(String devicename) {
		// The name is escaped before it goes into the query. The id of the first matching row is
		// read, and the cursor is closed on both paths.
		String escapeName = AppUtil.sqliteEscape(devicename);
		int dbId = -1;
		Cursor localCursor = this.dbhelper.getSqlDB().rawQuery(
				"select id from dvr_usr where devicename='" + escapeName + "'", null);
		if ((localCursor != null) && (localCursor.getCount() >= 1)) {
			localCursor.moveToFirst();
			dbId = localCursor.getInt(0);
		}
		if (localCursor != null)
			localCursor.close();
		return dbId;
	}

	/**
	 * 初始化设备信息
	 */
	private void initDeviceInfo(String devicename) {
		// Only runs in edit mode; every field is filled from the stored device. Setting the
		// spinner selection also fires its listener, which toggles the address and port rows.
		if (isFromDevice) {
			this.currDevice = this.devManager.getCertainDevice(-1, devicename);
			this.currDvrId = currDevice.getDvrId();
			this.deviceNameText.setText(currDevice.getDeviceName());
			// DDNS devices use spinner position 1. showDDNS then lets resetPortText decide from
			// the id whether the port row is shown.
			if (this.currDevice.isUseDDNSid()) {
				this.isDDNSMode = true;
				this.loginMode.setSelection(1);
				if (!"".equals(this.currDevice.getDdnsid())) {
					this.deviceDDNSidText.setText(this.currDevice.getDdnsid());
				}
				showDDNS();
			} else {
				this.isDDNSMode = false;
				this.loginMode.setSelection(0);
				// An IP-mode device with a push id puts it into the DDNS field, which stays hidden
				// while IP mode is selected.
				if ((this.currDevice.getPushId() != null)
						&& (!"".equals(this.currDevice.getPushId()))) {
					this.deviceDDNSidText.setText(this.currDevice.getPushId());
				}
				this.deviceIPText.setText(this.currDevice.getDeviceIP());
				showDevIP();
			}
			// A stored port of 0 is shown as an empty field.
			if (this.currDevice.getDevicePort() != 0) {
				this.devicePortText.setText(String.valueOf(this.currDevice
						.getDevicePort()));
			} else {
				this.devicePortText.setText("");
			}
			this.usrNameText.setText(this.currDevice.getUsrName());
			this.usrPasswordText.setText(this.currDevice.getUsrPassword());
			this.chnumText.setText(String.valueOf(this.currDevice
					.getChannelNum()));
			this.chnumText.setTextColor(getResources().getColor(
					R.color.item_text_color));

			// These values form the baseline that saveDeviceInfo and progressLoginSuccessful
			// compare against and keep up to date.
			this.oldEyeHomeDevice.setDeviceName(devicename);
			this.oldEyeHomeDevice.setChannelNum(this.currDevice.getChannelNum());
			this.oldEyeHomeDevice.setDvrId(this.currDevice.getDvrId());
			this.oldEyeHomeDevice.setPushId(this.currDevice.getPushId());
			this.oldEyeHomeDevice.setDeviceIP(this.currDevice.getDeviceIP());
			this.oldEyeHomeDevice.setDevicePort(this.currDevice
					.getDevicePort());
			this.oldEyeHomeDevice.setDdnsid(this.currDevice.getDdnsid());
			this.oldEyeHomeDevice.setUsrName(this.currDevice.getUsrName());
			this.oldEyeHomeDevice.setUsrPassword(this.currDevice
					.getUsrPassword());
			if (this.currDevice.isLogined()) {
				this.devConnStatusText
						.setText(R.string.connect_success);
			} else {
				this.devConnStatusText
						.setText(R.string.disconnect);
			}
		}
	}

	/**
	 * Looks up every view, proposes the default device name, wires the spinner and the text
	 * watchers, and prepares the wait dialog.
	 */
	private void initView() {
		this.deviceNameText = ((EditText) findViewById(R.id.dev_name_text));

		SharedPreferences configSp = getSharedPreferences("devices_count", MODE_PRIVATE);
		devices_count = configSp.getInt("count", 0);
		String deviceName = getString(R.string.dvr_def_name) + String.valueOf(devices_count + 1);
		this.deviceNameText.setText(deviceName);
		this.loginMode = ((Spinner) findViewById(R.id.dev_login_mode_spinner));

		this.loginModeSpinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.loginModeArray));
		this.loginModeSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.loginMode.setAdapter(this.loginModeSpinnerAdapter);

		this.loginMode.setSelection(0);
		// Position 0 means IP mode and any other position means DDNS mode; the flag must match the
		// visible rows because checkDataCorrect reads the fields according to isDDNSMode.
		this.loginMode
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(
							AdapterView<?> parent,
							View view,
							int position, long id) {
						if (position == 0) {
							DeviceAddActivity.this.showDevIP();
							DeviceAddActivity.this.isDDNSMode = false;
						} else {
							DeviceAddActivity.this.showDDNS();
							DeviceAddActivity.this.isDDNSMode = true;
						}
					}

					public void onNothingSelected(
							AdapterView<?> parent) {
					}
				});
		this.loginDDNSid_row = ((TableRow) findViewById(R.id.login_ddns_id_row));
		this.loginAddress_row = ((TableRow) findViewById(R.id.dev_ip_text_row));
		this.loginPort_row = ((TableRow) findViewById(R.id.dev_port_text_row));

		this.deviceDDNSidText = ((EditText) findViewById(R.id.dev_ddns_id_text));
		// Each edit of the id, including text set from a scan or from initDeviceInfo, runs
		// resetPortText, so the port row follows the id type.
		this.deviceDDNSidText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				DeviceAddActivity.this.resetPortText(s.toString());
			}
		});
		this.deviceIPText = ((EditText) findViewById(R.id.dev_ip_text));

		this.devicePortText = ((EditText) findViewById(R.id.dev_port_text));
		this.devicePortText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s,
										  int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s,
									  int start, int before,
									  int count) {
				String str = s.toString();
				if (!str.equals("")) {
					// Only warns while typing; the value is rejected for real in checkDataCorrect.
					int port = Integer.parseInt(str);
					if (port > 65535) {
						Toast.makeText(DeviceAddActivity.this,
								R.string.device_port_incorrect,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		this.usrNameText = ((EditText) findViewById(R.id.dev_username_text));

		this.usrPasswordText = ((EditText) findViewById(R.id.dev_passwd_text));

		this.chnumText = ((EditText) findViewById(R.id.dev_chnum_text));

		this.devConnStatusText = ((TextView) findViewById(R.id.dev_connect_status_text));

		openCameraBut = (ImageButton) findViewById(R.id.openCameraBut);

		openCameraBut.setOnClickListener(openCameraButListener);

		// Cannot be cancelled by the user. ProcessHandler dismisses it on login success, on a
		// no-right result, on a DISMISS_WAITDIALOG message, or on a failure message whose data has
		// "close" set.
		this.waitDialog = new ProgressDialog(this);
		this.waitDialog.setMessage(getResources().getString(
				R.string.wait_check_passwd_right));
		this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.waitDialog.setCancelable(false);
		this.waitDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Returns true when any dvr_usr row already has the name. It also posts ADD_DEV_DUPLICATE_NAME
	 * so the handler shows the toast. If the query throws, the cursor stays null and the name
	 * counts as free.
	 */
	private boolean isDeviceNameDuplicate(String devicename) {
		Cursor localCursor = null;
		String sql = "select count(*) from dvr_usr where devicename='"
				+ AppUtil.sqliteEscape(devicename) + "'";
		try {
			localCursor = this.dbhelper.getSqlDB().rawQuery(sql, null);
		} catch (Exception localException) {
		}
		if ((localCursor != null) && (localCursor.getCount() >= 1)) {
			localCursor.moveToFirst();
			if (localCursor.getInt(0) >= 1) {
				localCursor.close();
				if (this.localHandler != null)
					this.localHandler.sendEmptyMessage(Intents.ADD_DEV_DUPLICATE_NAME);
				return true;
			}
		}
		if (localCursor != null)
			localCursor.close();
		return false;
	}

	/**
	 * Needs saveDeviceInfo to have filled deviceIP or deviceDDNSID and devicePort. The channel
	 * field is cleared to a hint until a login reports the real count.
	 */
	private void loginDevice() {

		this.chnumText.setHint(R.string.eight);
		this.chnumText.setText("");
		this.chnumText.setTextColor(getResources()
				.getColor(R.color.mainbg));

		// A device without a connection id gets one from scDevice, keyed by address and port. DDNS
		// ids of type 0 use the fixed "UNIQUESTRING" key in place of the port.
		if (this.currDevice.getDvrId() <= 0) {
			if (this.isDDNSMode) {
				int type = AppUtil.checkDDNSIDType(this.deviceDDNSID);
				if (type == 0)
					this.currDvrId = this.scDevice.getDeviceId(
							this.deviceDDNSID, "UNIQUESTRING");
				else {
					this.currDvrId = this.scDevice.getDeviceId(
							this.deviceDDNSID,
							String.valueOf(this.devicePort));
				}
			} else {
				this.currDvrId = this.scDevice.getDeviceId(
						this.deviceIP,
						String.valueOf(this.devicePort));
			}
			this.currDevice.setDvrId(this.currDvrId);
		}
		// Both threads first stop any login thread already running for this device, then call
		// deviceLogin. Only the DDNS type-0 branch clears the stop flag again before logging in. A
		// failure posts ADD_DEV_CON_FAIL with NetMsgLoginFail and the dvrId; success posts nothing
		// here, because ProcessHandler acts on ADD_DEV_CON_SUCCESSFUL messages instead.
		if ((this.isDDNSMode) && (this.currDevice.getP2pType() == 0)) {
			new Thread() {
				@Override
				public void run() {
					// Keeps asking the running thread to stop and checks again once a second until
					// it reports it is no longer running; an interrupt is ignored.
					while (DeviceAddActivity.this.currDevice
							.isLoginThreadRunning()) {
						DeviceAddActivity.this.currDevice
								.setLoginThreadStop(true);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					// 连接设备
					DeviceAddActivity.this.currDevice
							.setLoginThreadStop(false);
					// 消息通知：登陆失败
					if (DeviceAddActivity.this.devManager
							.deviceLogin(DeviceAddActivity.this.currDevice) == -1) {
						if (DeviceAddActivity.this.localHandler != null) {
							Message localMessage = DeviceAddActivity.this.localHandler
									.obtainMessage();
							localMessage.what = Intents.ADD_DEV_CON_FAIL;
							localMessage.arg1 = PlayInfo.NetMsgLoginFail
									.getValue();
							localMessage
									.arg2 = DeviceAddActivity.this.currDevice
									.getDvrId();
							DeviceAddActivity.this.localHandler
									.sendMessage(localMessage);
						}
					}
				}
			}.start();
		} else {
			new Thread() {
				@Override
				public void run() {
					while (DeviceAddActivity.this.currDevice
							.isLoginThreadRunning()) {
						DeviceAddActivity.this.currDevice
								.setLoginThreadStop(true);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					if (DeviceAddActivity.this.devManager
							.deviceLogin(DeviceAddActivity.this.currDevice) >= 0)
						return;
					// 进行登陆失败的状态显示
					if (DeviceAddActivity.this.localHandler != null) {
						Message localMessage = DeviceAddActivity.this.localHandler
								.obtainMessage();
						localMessage.what = Intents.ADD_DEV_CON_FAIL;
						localMessage.arg1 = PlayInfo.NetMsgLoginFail.getValue();
						localMessage.arg2 = DeviceAddActivity.this.currDevice
								.getDvrId();
						DeviceAddActivity.this.localHandler
								.sendMessage(localMessage);
					}
				}
			}.start();
		}
		// 连接状态提示
		this.devConnStatusText
				.setText(R.string.connect_start);
	}

	/**
	 * 连接成功，更新通道数并进入直播页面
	 *
	 * @param dvrId
	 */
	private void progressLoginSuccessful(int dvrId) {
		// Results for another connection id are ignored. The count from scDevice is stored only
		// when positive, in memory, in the dvr_usr row found by devDBid, and in the copy used by
		// edit mode.
		if (this.currDevice.getDvrId() == dvrId) {
			if (this.waitDialog.isShowing()) {
				this.waitDialog.dismiss();
			}
			this.devConnStatusText
					.setText(R.string.connect_success);

			int count = this.scDevice.getChannelNum(this.currDvrId);
			if (count > 0) {
				this.currDevice.setChannelNum(count);
				// the saved count is the one the last login reported, also after the address changed
				this.dbhelper.getSqlDB().execSQL("update dvr_usr set chnum=? where id=?",
						new Object[] { count, this.currDevice.getDevDBid() });
				if (this.isFromDevice) {
					this.oldEyeHomeDevice.setChannelNum(count);
					this.oldEyeHomeDevice.setDvrId(this.currDvrId);
					oldEyeHomeDevice.setDeviceName(this.currDevice
							.getDeviceName());
					oldEyeHomeDevice.setLogined(this.currDevice.isLogined());
				}
				this.chnumText.setText(String.valueOf(count));
				this.chnumText.setTextColor(getResources().getColor(
						R.color.item_text_color));
			}
			if ((!this.passwordChanged) && (!this.onPasswordChanging)) {
			}

			// Broadcasts "DeviceLoginFinishAction" and then opens LiveActivity with the device
			// name and channel count. This screen is finished, so Back does not return to the
			// form.
			if ((!this.onPasswordChanging) && (this.toLivePlayPage)) {
				Intent intentAction = new Intent();
				intentAction.setAction("DeviceLoginFinishAction");
				sendBroadcast(intentAction);
				Intent localIntent = new Intent(DeviceAddActivity.this,
						LiveActivity.class);
				Bundle localBundle = new Bundle();

				localBundle.putString("name", this.currDevice.getDeviceName());
				localBundle.putInt("count", this.currDevice.getChannelNum());

				localIntent.putExtras(localBundle);

				startActivity(localIntent);

				finish();
			}
			return;
		}
	}

	/**
	 * 重置端口
	 *
	 * @param mDdnsId
	 */
	private void resetPortText(String mDdnsId) {
		// Ids shorter than two characters are treated like an empty id.
		if ((!mDdnsId.equals("")) && (mDdnsId.length() >= 2)) {
			int type = AppUtil.checkDDNSIDType(mDdnsId);
			// Types 0 and 2 need no port: the field is cleared and its row hidden.
			if ((type == 0) || (type == 2)) {
				if (this.loginPort_row.getVisibility() == View.VISIBLE) {
					this.devicePortText.setText("");
					this.loginPort_row.setVisibility(View.GONE);
				}
			} else if (this.loginPort_row.getVisibility() == View.GONE) {
				// "9000" is filled in only for new devices, and only when the row was hidden. A
				// port the user typed, or a stored port in edit mode, is kept.
				if (!this.isFromDevice) {
					this.devicePortText.setText("9000");
				}
				this.loginPort_row.setVisibility(View.VISIBLE);
			}
			// checkDataCorrect and loginDevice read this type from currDevice, so it must be
			// updated before saving.
			this.currDevice.setP2pType(type);
		} else if (this.loginPort_row.getVisibility() == View.GONE) {
			if (!this.isFromDevice) {
				this.devicePortText.setText("9000");
			}
			this.loginPort_row.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 保存设备到数据库
	 */
	private int saveDeviceInfo() {
		// Returns -1 on invalid input or a duplicate name, and 0 after the database and in-memory
		// state are updated. The id and push id are not escaped here; checkStrIsNumChar validated
		// the id.
		int ret = -1;
		if (checkDataCorrect() == -1) {
			return ret;
		}
		ret = 0;
		String escapeDeviceName = AppUtil.sqliteEscape(this.deviceName);
		String escapeUsrName = AppUtil.sqliteEscape(this.usrName);
		String escapeUsrPassword = AppUtil.sqliteEscape(this.usrPassword);

		String sql;
		if (this.isFromDevice) {
			// A device that keeps its own name must not count as a duplicate of itself.
			if (!this.deviceName.equals(oldEyeHomeDevice.getDeviceName())) {
				if (isDeviceNameDuplicate(deviceName)) {
					return -1;
				}
			}
			if (this.isDDNSMode) {
				sql = "update dvr_usr set devicename='" + escapeDeviceName
						+ "',deviceport=" + this.devicePort + ",usrname='"
						+ escapeUsrName + "',usrpwd='" + escapeUsrPassword
						+ "',chnum=" + this.chnum + ",ddnsid='"
						+ this.deviceDDNSID + "',pushid='" + this.devicePushID
						+ "',useddnsid=1 where id='"
						+ this.currDevice.getDevDBid() + "'";
				currDevice.setDdnsid(this.deviceDDNSID);
				currDevice.setUseDDNSid(true);
			} else {
				sql = "update dvr_usr set devicename='" + escapeDeviceName
						+ "',deviceip='" + AppUtil.sqliteEscape(this.deviceIP) + "',deviceport="
						+ this.devicePort + ",usrname='" + escapeUsrName
						+ "',usrpwd='" + escapeUsrPassword + "',chnum="
						+ this.chnum + ", ddnsid='',useddnsid=0 ,pushid='"
						+ this.devicePushID + "' where id='"
						+ this.currDevice.getDevDBid() + "'";
				currDevice.setDeviceIP(this.deviceIP);
				currDevice.setUseDDNSid(false);
			}
			this.dbhelper.getSqlDB().execSQL(sql);
			// 设备名或通道数变化时重建channelinfo记录
			if (!this.deviceName.equals(oldEyeHomeDevice.getDeviceName())
					|| this.chnum != oldEyeHomeDevice.getChannelNum()) {
				this.dbhelper
						.getSqlDB()
						.execSQL(
								"delete from channelinfo where devicename='"
										+ AppUtil
										.sqliteEscape(oldEyeHomeDevice
												.getDeviceName()) + "';");
				for (int i = 1; i <= this.chnum; i++) {
					this.dbhelper.getSqlDB().execSQL(
							"insert into channelinfo values(null,'"
									+ escapeDeviceName + "', '" + i + "', '"
									+ i
									+ "', '','','','','','');");
				}
			}
			// The screen now edits the saved record, so a later save updates it by devDBid.
			this.isFromDevice = true;
			// 修改应用内存中的数据
			currDevice.setPushId(this.devicePushID);
			currDevice.setDeviceName(this.deviceName);
			currDevice.setDevicePort(this.devicePort);
			currDevice.setUsrName(this.usrName);
			currDevice.setUsrPassword(this.usrPassword);
			currDevice.setChannelNum(this.chnum);
			oldEyeHomeDevice.setDeviceName(this.deviceName);
			oldEyeHomeDevice.setChannelNum(this.chnum);
			oldEyeHomeDevice.setDvrId(this.currDvrId);
			oldEyeHomeDevice.setPushId(this.devicePushID);
		} else {
			// A new device always needs a free name.
			if (isDeviceNameDuplicate(deviceName)) {
				return -1;
			}
			if (this.isDDNSMode) {
				// This is a positional insert, so the value order must match the dvr_usr column
				// order.
				sql = "insert into dvr_usr values(null,'" + escapeDeviceName
						+ "','','" + this.devicePort + "'," + "'"
						+ escapeUsrName + "','" + escapeUsrPassword + "','"
						+ this.chnum + "','" + this.deviceDDNSID + "','" + 1
						+ "','" + this.devicePushID + "','" + "0" + "'); ";
				currDevice.setDdnsid(this.deviceDDNSID);
				currDevice.setUseDDNSid(true);
			} else {
				sql = "insert into dvr_usr values(null,'" + escapeDeviceName
						+ "','" + AppUtil.sqliteEscape(this.deviceIP) + "','" + this.devicePort
						+ "'," + "'" + escapeUsrName + "','"
						+ escapeUsrPassword + "','" + this.chnum + "','','0','"
						+ this.devicePushID + "','" + "0"
						+ "'); ";
				currDevice.setDeviceIP(this.deviceIP);
				currDevice.setUseDDNSid(false);
			}
			this.dbhelper.getSqlDB().execSQL(sql);
			// Clears any channelinfo rows left under this name before recreating them.
			this.dbhelper
					.getSqlDB()
					.execSQL(
							"delete from channelinfo where devicename='"
									+ escapeDeviceName + "';");
			for (int i = 1; i <= this.chnum; i++) {
				this.dbhelper.getSqlDB().execSQL(
						"insert into channelinfo values(null,'"
								+ escapeDeviceName + "', '" + i + "', '" + i
								+ "', '','','','','','');");
			}
			// 修改应用内存中的数据
			currDevice.setPushId(this.devicePushID);
			currDevice.setDeviceName(this.deviceName);
			currDevice.setDevicePort(this.devicePort);
			currDevice.setUsrName(this.usrName);
			currDevice.setUsrPassword(this.usrPassword);
			// The in-memory count starts at 0; progressLoginSuccessful sets the count the device
			// reports.
			currDevice.setChannelNum(0);
			// The row's id is only known after the insert, so the lookup must come after it.
			int dbId = getDeviceDBid(this.deviceName);
			if (dbId != -1) {
				currDevice.setDevDBid(dbId);
			}
			this.devManager.insertDevice(currDevice);
			this.isFromDevice = true;

			oldEyeHomeDevice.setDeviceName(this.deviceName);
			oldEyeHomeDevice.setChannelNum(0);
			oldEyeHomeDevice.setDvrId(this.currDvrId);
			oldEyeHomeDevice.setPushId(this.devicePushID);

			// The counter advances only when the proposed default name was kept. With count 2 and
			// the name ending in 3 saved, it becomes 3, so the next screen proposes a name ending
			// in 4.
			if (this.deviceName.equals(getString(R.string.dvr_def_name) + String.valueOf(devices_count + 1))) {
				SharedPreferences configSp = getSharedPreferences("devices_count", MODE_PRIVATE);
				SharedPreferences.Editor configEditor = configSp.edit();
				// 更新默认设备名的计数
				configEditor.putInt("count", devices_count + 1);
				configEditor.commit();
			}

		}

		return ret;
	}

	private void setHeadListener() {
		// The left button closes the screen without saving. The right button resets the status
		// text, then saves and logs in.
		HeadLayout localHeadLayout = (HeadLayout) findViewById(R.id.deviceadd_head);
		localHeadLayout.setTitle(R.string.undo,
				R.string.menu_device_title, R.string.save);
		localHeadLayout.undo_layout
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DeviceAddActivity.this.finish();
					}
				});
		localHeadLayout.next_layout
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DeviceAddActivity.this.devConnStatusText
								.setText(R.string.disconnect);
						DeviceAddActivity.this.doSaveDevice();
					}
				});
	}

	/**
	 * Logs in only after a successful save; toLivePlayPage makes the later success open the live
	 * page.
	 */
	private void doSaveDevice() {
		if (saveDeviceInfo() != -1) {
			toLivePlayPage = true;
			loginDevice();
		}
	}

	private void showDDNS() {
		this.loginDDNSid_row.setVisibility(View.VISIBLE);
		this.loginAddress_row.setVisibility(View.GONE);
		// With no id entered, the port row is shown; otherwise resetPortText decides from the id
		// type.
		if ((this.deviceDDNSidText == null)
				|| ("".equals(this.deviceDDNSidText.getText().toString()
				.trim()))) {
			this.loginPort_row.setVisibility(View.VISIBLE);
			return;
		}
		resetPortText(this.deviceDDNSidText.getText().toString()
				.trim());
	}

	/**
	 * IP mode always needs a port, so both the address row and the port row are shown.
	 */
	private void showDevIP() {
		this.loginDDNSid_row.setVisibility(View.GONE);
		this.loginAddress_row.setVisibility(View.VISIBLE);
		this.loginPort_row.setVisibility(View.VISIBLE);
	}

	private void showPasswdError() {
		// The message is the two resource strings with 6 between them.
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append(getString(R.string.limit_password_length_before));
		localStringBuffer.append(6);
		localStringBuffer.append(getString(R.string.limit_password_length_after));
		Toast.makeText(this, localStringBuffer.toString(), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * The request code is not checked; the branch is chosen by resultCode alone.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Writing the decoded text into the DDNS id field fires its watcher, which updates the
		// port row.
		if (RESULT_OK == resultCode) {
			deviceDDNSidText.setText(data.getExtras().getString("decode_content"));
		} else if (UPDATE_PASSWORD == resultCode) {
			// Saves the new password to dvr_usr by device name and to the field and memory, then
			// logs in again.
			Bundle localBundle = data.getExtras();
			String password = localBundle.getString("passwd");
			String devicename = localBundle.getString("devicename");
			String escapedPassword = AppUtil.sqliteEscape(password);
			String escapedDeviceName = AppUtil.sqliteEscape(devicename);
			this.dbhelper
					.getSqlDB()
					.execSQL(
							"update dvr_usr set usrpwd='"
									+ escapedPassword
									+ "' where devicename='"
									+ escapedDeviceName + "'");
			this.usrPasswordText.setText(password);
			this.usrPassword = password;
			// 修改内存中的密码
			currDevice.setUsrPassword(password);
			this.passwordChanged = true;
			this.onPasswordChanging = false;
			loginDevice();
		} else if (this.onPasswordChanging) {
			this.passwordChanged = false;
			this.onPasswordChanging = false;
		}
		// This runs after loginDevice returns but before the login thread's result is handled, so
		// a success after a password update keeps this screen open.
		this.toLivePlayPage = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_NO_TITLE has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceadd);

		// The shared database helper and device manager are needed before initDeviceInfo reads
		// them.
		if (this.dbhelper == null) {
			this.dbhelper = DBhelper.getInstance(this);
		}
		if (this.devManager == null) {
			this.devManager = DevicesManager.getInstance();
		}
		initView();
		this.localHandler = new ProcessHandler(this);
		setHeadListener();

		// Any extras at all switch the screen to edit mode; the device is then looked up by the
		// "devicename" string.
		Bundle bundle = getIntent().getExtras();
		this.oldEyeHomeDevice = new EyeHomeDevice();
		if (bundle != null) {
			this.isFromDevice = true;
			this.deviceName = bundle.getString("devicename");
			initDeviceInfo(this.deviceName);
		}
		this.scDevice = SCDevice.getInstance();
		this.scDevice.init();

		// In edit mode initDeviceInfo has already set currDevice from the manager.
		if (!this.isFromDevice) {
			this.currDevice = new EyeHomeDevice();
		}

		this.devManager.setPlayHandler(null);
	}

	protected void onDestroy() {
		// Clearing the handler stops background threads from posting, because every one of them
		// checks it for null first.
		if (this.dbhelper != null) {
			this.dbhelper.close();
		}
		this.localHandler = null;
		super.onDestroy();
	}

	protected void onResume() {
		// The manager gets this handler only between onResume and onStop.
		this.devManager.setAddDevHandler(localHandler);
		super.onResume();
	}

	protected void onStop() {
		this.devManager.setAddDevHandler(null);
		super.onStop();
	}

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a destroyed screen
	 * alive; messages arriving after it is collected are dropped.
	 */
	static class ProcessHandler extends Handler {
		WeakReference<DeviceAddActivity> mWeakReference;

		public ProcessHandler(DeviceAddActivity activity) {
			this.mWeakReference = new WeakReference<DeviceAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceAddActivity mDeviceAddActivity = this.mWeakReference.get();
			if (mDeviceAddActivity == null)
				return;
			// The "close" flag in the message data decides whether a failure message also
			// dismisses the wait dialog.
			boolean tmpClose = msg.getData().getBoolean("close", false);
			switch (msg.what) {
				default:
					return;
				case Intents.ADD_DEV_CON_SUCCESSFUL:
					// The login result code is mapped on a worker thread and re-posted to this
					// handler. A res of 1 marks the device logged in and posts LOGIN_SUCCESSFUL. A
					// res of 2 or 3 posts LOGIN_NORIGHT, and any other value posts CON_FAIL.
					final int dvrid = msg.arg2;
					final int res = msg.getData().getInt("res");
					new Thread() {
						@Override
						public void run() {
							if (res == 1) {
								EyeHomeDevice eyeDevice = mDeviceAddActivity.devManager
										.getCertainDevice(dvrid);
								if (eyeDevice != null) {
									eyeDevice.setLogined(true);
								}
								if (mDeviceAddActivity.localHandler != null) {
									Message localMessage = mDeviceAddActivity.localHandler
											.obtainMessage();
									localMessage.what = Intents.ADD_DEV_LOGIN_SUCCESSFUL;
									localMessage.arg2 = dvrid;
									mDeviceAddActivity.localHandler
											.sendMessage(localMessage);
								}
							} else if ((res == 2) || (res == 3)) {
								if (mDeviceAddActivity.localHandler != null) {
									Message localMessage = mDeviceAddActivity.localHandler
											.obtainMessage();
									localMessage.what = Intents.ADD_DEV_LOGIN_NORIGHT;
									localMessage.arg2 = dvrid;
									mDeviceAddActivity.localHandler
											.sendMessage(localMessage);
								}
							} else if (mDeviceAddActivity.localHandler != null) {
								Message localMessage = mDeviceAddActivity.localHandler
										.obtainMessage();
								localMessage.what = Intents.ADD_DEV_CON_FAIL;
								localMessage.arg1 = PlayInfo.NetMsgLoginFail
										.getValue();
								localMessage.arg2 = dvrid;
								mDeviceAddActivity.localHandler
										.sendMessage(localMessage);
							}
							super.run();
						}
					}.start();
					break;
				case Intents.ADD_DEV_CON_FAIL:
					if ((tmpClose)
							&& (mDeviceAddActivity.waitDialog != null)
							&& (mDeviceAddActivity.waitDialog.isShowing())) {
						mDeviceAddActivity.waitDialog.dismiss();
					}
					// Password, user-name and over-max-user errors also log the device out. The
					// status text changes only when the message's dvrId is the current device's,
					// and every failure marks the device not logged in with arg1 as its status.
					EyeHomeDevice tmpDev = mDeviceAddActivity.devManager
							.getCertainDevice(msg.arg2);
					if (msg.arg1 == PlayInfo.NetMsgLoginPasswordError.getValue()) {
						if (tmpDev != null) {
							mDeviceAddActivity.devManager.deviceLogout(tmpDev);
						}
						if (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2) {
							mDeviceAddActivity.devConnStatusText
									.setText(R.string.connect_password_err);
						}
					} else if (msg.arg1 == PlayInfo.NetMsgLoginNoUserName
							.getValue()) {
						if (tmpDev != null) {
							mDeviceAddActivity.devManager.deviceLogout(tmpDev);
						}
						if (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2) {
							mDeviceAddActivity.devConnStatusText
									.setText(R.string.connect_usrname_err);
						}
					} else if (msg.arg1 == PlayInfo.NetMsgLoginFail.getValue()) {
						if (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2) {
							mDeviceAddActivity.devConnStatusText
									.setText(R.string.connect_fail);
						}
					} else if (msg.arg1 == PlayInfo.NetMsgOverMaxUser
							.getValue()) {
						if (tmpDev != null) {
							mDeviceAddActivity.devManager.deviceLogout(tmpDev);
						}
						if (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2) {
							mDeviceAddActivity.devConnStatusText
									.setText(R.string.over_max_user);
						}
					} else if (msg.arg1 == PlayInfo.NetMsgConnectStart
							.getValue()) {
						if (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2) {
							mDeviceAddActivity.devConnStatusText
									.setText(R.string.connect_start);
						}
					} else if ((msg.arg1 == PlayInfo.NetMsgConnectFail
							.getValue())
							&& (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2)) {
						mDeviceAddActivity.devConnStatusText
								.setText(R.string.connect_fail);
					}
					if (tmpDev != null) {
						tmpDev.setLogined(false);
						tmpDev.setConnectStatus(msg.arg1);
					}
					break;
				case Intents.ADD_DEV_DUPLICATE_NAME:
					Toast.makeText(mDeviceAddActivity, R.string.duplicate_name,
							Toast.LENGTH_LONG).show();
					break;
				case Intents.ADD_DEV_LOGIN_SUCCESSFUL:
					mDeviceAddActivity.progressLoginSuccessful(msg.arg2);
					break;
				case Intents.ADD_DEV_LOGIN_NORIGHT:
					if ((mDeviceAddActivity.waitDialog != null)
							&& (mDeviceAddActivity.waitDialog.isShowing())) {
						mDeviceAddActivity.waitDialog.dismiss();
					}
					// The device is logged out and given status -1, and the no-right text is shown
					// for the current device.
					EyeHomeDevice tmpDev1 = mDeviceAddActivity.devManager
							.getCertainDevice(msg.arg2);
					if (tmpDev1 != null) {
						mDeviceAddActivity.devManager.deviceLogout(tmpDev1);
					}
					if (tmpDev1 != null) {
						tmpDev1.setLogined(false);
						tmpDev1.setConnectStatus(-1);
					}
					if (mDeviceAddActivity.currDevice.getDvrId() == msg.arg2) {
						mDeviceAddActivity.devConnStatusText
								.setText(R.string.no_passwd_right);
					}
					break;
				case Intents.ADD_DEV_DISMISS_WAITDIALOG:
					if ((mDeviceAddActivity.waitDialog != null)
							&& (mDeviceAddActivity.waitDialog.isShowing()))
						mDeviceAddActivity.waitDialog.dismiss();
					break;
			}
		}

	}

	/**
	 * Opens the scanner; its result reaches the RESULT_OK branch of onActivityResult as
	 * "decode_content".
	 */
	View.OnClickListener openCameraButListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(DeviceAddActivity.this, CaptureActivity.class);
			startActivityForResult(intent, 100);
		}
	};
}
