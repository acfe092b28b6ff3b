/*
 * Lists the saved devices by name and lets the user open one for editing, delete one with a long
 * press, delete checked rows, or clear all. groupList holds the names in display order and
 * deviceIDList holds checked positions into it. The adapter, the click handlers and the delete
 * routines all share these two lists, so every delete must keep the stored positions pointing at
 * the same names. A timer posts a message every two seconds, and the handler then redraws the rows
 * so login status stays current. onResume reloads the names and registers a receiver that closes
 * the screen.
 */
package com.dallatia.rxcam.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.service.PushRegisterIntentService;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceManagerActivity extends AppBaseActivity {
	/**
	 * When true, rows show check boxes instead of the arrow, a tap toggles the row's check, and
	 * the delete button removes the checked rows.
	 */
	private boolean isMultiSelect = false;
	private ListView listView = null;
	private DeviceAdapter deviceAdapter = null;
	private LinearLayout multiSelectToolbar = null;
	private Button device_del, device_clear, device_select_cancle;
	/**
	 * Device names in list order; each adapter position is an index into this list.
	 */
	private List<String> groupList = new ArrayList<String>();
	/**
	 * Positions in groupList of the checked rows; the check listener adds a position only if it is
	 * absent, so there are no duplicates.
	 */
	private List<Integer> deviceIDList = new LinkedList<Integer>();
	private BroadcastReceiver mBroadcastRev;
	private DevicesManager devManager = null;
	private String deviceName = "";
	private DBhelper helper = null;
	private Handler localHandler = null;
	/**
	 * Its task runs on a timer thread, so it only posts a message and never touches views itself.
	 */
	private Timer refreshConnStatusTimer;

	/**
	 * Redraws every row from groupList and deviceIDList. The null check covers calls made before
	 * onResume has created the adapter.
	 */
	private void changeState() {
		if (deviceAdapter != null) {
			deviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * "ALL" deletes every listed device and empties both lists, while "PART" deletes only the
	 * checked positions. Any other mode string does nothing.
	 */
	private void delDevice(String mode) {
		if ("ALL".equals(mode)) {
			for (String certainGroup : groupList) {
				delDeviceDB(certainGroup);
			}
			deviceIDList.clear();
			groupList.clear();
		}

		if ("PART".equals(mode) && deviceIDList.size() > 0) {
			// positions must be ascending for the index offset to stay valid
			Collections.sort(deviceIDList);
			// i counts the names already removed, and each removal shifts later names down one
			// place. For example, with checks {1,3}, index 1 goes first, then 3 - 1 = 2, which is
			// the name that used to sit at 3.
			int i = 0;
			for (Integer position : deviceIDList) {
				delDeviceDB(groupList.get(position - i));
				groupList.remove(position - i);
				i++;
			}
			deviceIDList.clear();
		}
	}

	// 删除设备
	private void delDeviceDB(String deviceName) {
		// If no device matches the name, the logout step is skipped but the database record is
		// still deleted.
		final EyeHomeDevice dev = devManager.getCertainDevice(-1, deviceName);
		if (dev != null) {
			// Logout runs on its own thread so the click returns at once. The database delete
			// below does not wait for it.
			Thread thread = new Thread() {
				@Override
				public void run() {
					devManager.deviceLogout(dev, 0);
				}
			};
			thread.start();
		}
		if (helper != null) {
			helper.delDevice(deviceName);
		}
	}

	private void getDevices() {
		// Cleared first so that each resume rebuilds the list rather than appending duplicates.
		groupList.clear();
		EyeHomeDevice[] devices = devManager.getAllDevices();
		if (devices != null) {

			for (int i = 0; i < devices.length; i++) {
				groupList.add(devices[i].getDeviceName());
			}
		}
	}

	private void initBroadcastRev() {
		mBroadcastRev = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any broadcast that matches the filter set in onResume closes this screen.
				DeviceManagerActivity.this.finish();
			}
		};
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.devicelistview);
		multiSelectToolbar = (LinearLayout) findViewById(R.id.device_multiselect_bar);
		device_del = (Button) findViewById(R.id.device_del_btn);
		device_clear = (Button) findViewById(R.id.device_clear_btn);
		device_select_cancle = (Button) findViewById(R.id.device_edit_cancle);
		device_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the first press turns selection on; with it on, the checked devices are deleted
				if (!isMultiSelect) {
					isMultiSelect = true;
				} else {
					delDevice("PART");
				}
				changeState();
			}
		});
		device_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delDevice("ALL");
				changeState();
			}
		});

		// Leaves selection mode and hides the toolbar. deviceIDList is kept, so the same rows are
		// still checked when selection is turned on again.
		device_select_cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceManagerActivity.this.isMultiSelect = false;
				if (multiSelectToolbar.isShown())
					multiSelectToolbar.setVisibility(View.GONE);
				changeState();
			}
		});
	}

	/**
	 * Shows one row per name in groupList; getItem and getItemId both return just the position.
	 */
	class DeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DeviceAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return groupList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Rows are reused through the ViewHolder. The device is looked up by name on every bind,
		 * so each timer redraw picks up its current login state.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.multiselect_listview_item, null);
				holder = new ViewHolder();
				holder.devStatusImg = (ImageView) convertView.findViewById(R.id.device_status_img);
				holder.deviceText = (TextView) convertView.findViewById(R.id.multiselect_listview_name_text);
				holder.deviceipText = (TextView) convertView.findViewById(R.id.multiselect_listview_deviceip);
				holder.deviceportText = (TextView) convertView.findViewById(R.id.multiselect_listview_deviceport);
				holder.arrowImage = (ImageView) convertView.findViewById(R.id.multiselect_listview_img);
				holder.checkSelect = (CheckBox) convertView.findViewById(R.id.multiselect_listview_checkbox);
				holder.checkSelect.setSelected(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			EyeHomeDevice dev = devManager.getCertainDevice(-1, groupList.get(pos));
			
			holder.deviceText.setText(dev.getDeviceName());
			// A DDNS id is labelled ddns_id_text when the p2p type is 0 and login_ddns_id
			// otherwise. The port text is emptied so that a reused row drops the previous device's
			// port.
			if (dev.isUseDDNSid()) {
					if (dev.getP2pType()==0) {
						holder.deviceipText.setText(getString(R.string.ddns_id_text)+":"+dev.getDdnsid());
					} else {
						holder.deviceipText.setText(getString(R.string.login_ddns_id)+":"+dev.getDdnsid());
					}
				holder.deviceportText.setText("");
			} else {
				holder.deviceipText.setText(dev.getDeviceIP());
				holder.deviceportText.setText(String.valueOf(dev.getDevicePort()));
			}
			if(dev.isLogined()){
				holder.devStatusImg.setBackgroundResource(R.drawable.device_state_on);
				
			}else{
				holder.devStatusImg.setBackgroundResource(R.drawable.device_state_off);
			}
			
			
			// The new listener must be set before setChecked. Otherwise setChecked would fire the
			// listener left by the row's previous position and add or remove the wrong entry in
			// deviceIDList.
			holder.checkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked
								&& !deviceIDList.contains(pos)) {
							deviceIDList.add(pos);
							
						} else if (!isChecked) {
							deviceIDList.remove(Integer.valueOf(pos));
						}
					}
				});
			// a reused row shows its own device's check
			holder.checkSelect.setChecked(deviceIDList.contains(pos));

			// Check boxes appear only in selection mode; the arrow keeps its space while hidden,
			// so the layout does not shift.
			if (isMultiSelect) {
				holder.arrowImage.setVisibility(View.INVISIBLE);
				holder.checkSelect.setVisibility(View.VISIBLE);
			} else {
				holder.checkSelect.setVisibility(View.GONE);
				holder.arrowImage.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView arrowImage,devStatusImg;
			TextView deviceText, deviceipText,deviceportText;
			CheckBox checkSelect;
		}
	}

	private void selectChildEvent() {
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Outside selection mode, the tapped name is passed as "devicename" so that
					// DeviceAddActivity opens that device. In selection mode, toggling the box
					// fires the row's listener, which updates deviceIDList.
					if (!DeviceManagerActivity.this.isMultiSelect) {
						Intent mIntent = new Intent();
						Bundle mBundle = new Bundle();
						deviceName = groupList.get(position);
						mBundle.putString("devicename", deviceName);
						mIntent.putExtras(mBundle);
						mIntent.setClass(DeviceManagerActivity.this,
								DeviceAddActivity.class);
						startActivity(mIntent);
					} else {
						((CheckBox) view.findViewById(R.id.multiselect_listview_checkbox)).toggle();
					}
				}
			});

			// 长按列表弹出删除框
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int pos, long id) {
					// Returning true below consumes the long press, so no item click follows it.
					new AlertDialog.Builder(DeviceManagerActivity.this)
							.setTitle(R.string.delete)
							.setPositiveButton(
									R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											int len = groupList.size();
											// The list may have shrunk between showing the dialog
											// and confirming it, so the position is checked again.
											if (pos < len) {

												final EyeHomeDevice deviceInfo = devManager.getCertainDevice(-1, groupList.get(pos));
												// Push is turned off only when the push id is
												// non-empty, is not the text "null", and push is in
												// use. The service is told with del_flag set.
												if( deviceInfo.getPushId()!=null && !deviceInfo.getPushId().equals("") && ! deviceInfo.getPushId().equals("null") && deviceInfo.isUsedPush())
												{
													Intent intent = new Intent(DeviceManagerActivity.this, PushRegisterIntentService.class);
													Bundle bundle = new Bundle();
													bundle.putString("pushid", deviceInfo.getPushId());
													bundle.putString("devicename", deviceInfo.getDeviceName());
													bundle.putBoolean("del_flag", true);
													intent.putExtras(bundle);
													intent.setAction("com.dallatia.intent.action.DISABLE_DEVICE_PUSH");
													startService(intent);
												}
												// The name must be read before groupList.remove
												// below, which drops it from the list.
												delDeviceDB(groupList.get(pos));
																										
												groupList.remove(pos);
												// checked rows below the deleted one move up one
												deviceIDList.remove(Integer.valueOf(pos));
												// For example, with checks {2,5}, deleting row 3
												// turns 5 into 4 and leaves 2 unchanged.
												for (int k = 0; k < deviceIDList.size(); k++) {
													if (deviceIDList.get(k) > pos) {
														deviceIDList.set(k, deviceIDList.get(k) - 1);
													}
												}
												changeState();
											}
										}
									}).setNegativeButton(R.string.cancel, null)
							.show();

					return true;
				}
			});

		}
	}

	private void setHeadListener() {
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.devicemanager_head);
		headLayout.setTitle(R.string.undo, R.string.menu_device_title,
				R.string.login_add);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts DeviceAddActivity without a "devicename" extra, unlike a row tap.
		headLayout.next_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(DeviceManagerActivity.this,
						DeviceAddActivity.class);

				startActivity(mIntent);
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemanager);
		devManager = DevicesManager.getInstance();
		helper = DBhelper.getInstance(this);
		initView();
		initBroadcastRev();
		setHeadListener();
		selectChildEvent();
		
	    // Created on the main thread, so the timer's messages are handled there and may touch
	    // views.
	    localHandler = new ProcessHandler(this); //initialise the handler to communicate with main thread. 
	    
		refreshConnStatusTimer =new Timer();
		// The first refresh comes after 500 ms and then repeats every 2000 ms.
		refreshConnStatusTimer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
			    if(localHandler != null)
			    {
			    	localHandler.sendEmptyMessage(Intents.DEV_MAN_DATA_REFRESH);
			    }				
			}
		}, 500, 2000);

	}

	protected void onDestroy() {
		// Stopping the timer and nulling the handler keeps late ticks from posting to a destroyed
		// screen.
		refreshConnStatusTimer.cancel();
		refreshConnStatusTimer = null;	
		unregisterReceiver(mBroadcastRev);
		localHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter is created only once; later resumes just reload the names and redraw.
		if (deviceAdapter == null) {
			deviceAdapter = new DeviceAdapter(this);
			listView.setAdapter(deviceAdapter);
		}
		getDevices();
		changeState();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("DeviceLoginFinishAction");
		registerReceiver(mBroadcastRev, mIntentFilter);
	}
	
	
	/**
	 * Holds the activity weakly so that queued messages do not keep a destroyed activity alive. A
	 * message that arrives after the activity is collected is dropped.
	 */
	static class ProcessHandler extends Handler
	{
	    WeakReference<DeviceManagerActivity> mWeakReference;  
	    public ProcessHandler(DeviceManagerActivity activity)  
	    {  
	        mWeakReference = new WeakReference<DeviceManagerActivity>(activity);  
	    }  		

		public void handleMessage(Message message) 
		{
			DeviceManagerActivity activity = mWeakReference.get();  
			if (activity != null)  
			{  
				switch (message.what)
				{
					case Intents.DEV_MAN_DATA_REFRESH:
					{
						activity.changeState();
						break;
					}

					default:
						break;
				}
			}
		}	
	}
}
