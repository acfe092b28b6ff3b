/*
 * Lists every stored device with its name, its IP and port or its DDNS id, and an online or
 * offline icon, and opens ConfigurationActivity when a logged-in device is tapped. groupList holds
 * the device names: onResume rebuilds it from DevicesManager, and DeviceAdapter looks up each
 * device by name whenever it draws a row. A Timer posts a refresh message every 2 seconds to
 * ProcessHandler, which redraws the rows on the main thread so the status icons follow login
 * changes. A broadcast with the action "DeviceLoginFinishAction", registered in onResume, finishes
 * the screen.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConfSelDeviceActivity extends AppBaseActivity
{
	private ListView listView = null;
	private DeviceAdapter deviceAdapter = null;
	/**
	 * Device names in the order getAllDevices returns them; a row's position is its index here.
	 */
	private List<String> groupList = new ArrayList<String>();
	/**
	 * Positions of checked rows, kept as Integer values.
	 */
	private List<Integer> deviceIDList = new LinkedList<Integer>();
	private DevicesManager devManager = null;
	/**
	 * Name of the last tapped row.
	 */
	private String deviceName = "";
	private BroadcastReceiver mBroadcastRev;
	private Timer refreshConnStatusTimer;
	private DBhelper helper = null;
	/**
	 * Receives the timer's refresh messages; onDestroy clears it so that a late tick posts
	 * nothing.
	 */
	private Handler localHandler = null;

	/**
	 * Rows map to groupList by position, and getItem returns the position itself rather than a
	 * device.
	 */
	class DeviceAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public DeviceAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		class ViewHolder
		{
			TextView deviceText;
			TextView deviceipText;
			TextView deviceportText;
			ImageView devStatusImg;
			CheckBox checkSelect;
			ImageView arrowImage;
		}

		@Override
		public int getCount()
		{
			return groupList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;
			// Rows are recycled: a new view is inflated only when none is passed in, and its child
			// views are cached in a ViewHolder stored as the tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.multiselect_listview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.devStatusImg = (ImageView) convertView.findViewById(R.id.device_status_img);
				viewHolder.deviceText = (TextView) convertView.findViewById(R.id.multiselect_listview_name_text);
				viewHolder.deviceipText = (TextView) convertView.findViewById(R.id.multiselect_listview_deviceip);
				viewHolder.deviceportText = (TextView) convertView.findViewById(R.id.multiselect_listview_deviceport);
				viewHolder.arrowImage = (ImageView) convertView.findViewById(R.id.multiselect_listview_img);
				viewHolder.checkSelect = (CheckBox) convertView.findViewById(R.id.multiselect_listview_checkbox);
				viewHolder.checkSelect.setSelected(false);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Looked up by name on every draw, so the status and address come from the current
			// DevicesManager state.
			EyeHomeDevice device = devManager.getCertainDevice(-1, groupList.get(pos));
			viewHolder.deviceText.setText(device.getDeviceName());
			// DDNS devices show their id under a label chosen by getP2pType (0 uses ddns_id_text,
			// anything else login_ddns_id) and clear the port text, so a recycled row never keeps
			// an old port.
			if (device.isUseDDNSid())
			{
				if (device.getP2pType() == 0)
				{
					viewHolder.deviceipText.setText(getString(R.string.ddns_id_text)
							+ ":" + device.getDdnsid());
				}
				else
				{
					viewHolder.deviceipText.setText(getString(R.string.login_ddns_id)
							+ ":" + device.getDdnsid());
				}
				viewHolder.deviceportText.setText("");
			}
			else
			{
				viewHolder.deviceipText.setText(device.getDeviceIP());
				viewHolder.deviceportText.setText(String.valueOf(device.getDevicePort()));
			}
			if (device.isLogined())
			{
				viewHolder.devStatusImg.setBackgroundResource(R.drawable.device_state_on);
			}
			else
			{
				viewHolder.devStatusImg.setBackgroundResource(R.drawable.device_state_off);
			}

			// A new listener replaces the old one on each draw, so it captures this row's pos.
			viewHolder.checkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked && !deviceIDList.contains(pos))
					{
						deviceIDList.add(pos);
					}
					else
					{
						if (deviceIDList.contains(pos))
						{
							// Integer.valueOf makes remove drop the matching value; remove(pos)
							// with an int would remove by index instead.
							deviceIDList.remove(Integer.valueOf(pos));
						}
					}
				}
			});

			// The list is used only for navigation here: the checkbox is hidden and the arrow is
			// shown.
			viewHolder.checkSelect.setVisibility(View.GONE);
			viewHolder.arrowImage.setVisibility(View.VISIBLE);
			return convertView;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}

	}

	private void selectChildEvent()
	{
		listView = (ListView) findViewById(R.id.devicelistview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3)
			{
				deviceName = groupList.get(pos);
				EyeHomeDevice dev = devManager.getCertainDevice(-1, deviceName);
				// Taps on a device that is missing or not logged in do nothing.
				if (dev != null && dev.isLogined())
				{
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					// ConfigurationActivity receives the device name under the "devicename" key.
					mBundle.putString("devicename", deviceName);
					intent.putExtras(mBundle);
					intent.setClass(ConfSelDeviceActivity.this, ConfigurationActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private void setHeadListener()
	{
		HeadLayout head = (HeadLayout) findViewById(R.id.devicemanager_head);
		
		head.setTitle(R.string.undo, R.string.menu_sel_deivce_title, 0);
		head.undo_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * 屏幕方向改变时
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holds the activity through a WeakReference, so pending refresh messages do not keep it
	 * alive. DEV_MAN_DATA_REFRESH only redraws rows and does not rebuild groupList, so added or
	 * removed devices appear only after the next onResume.
	 */
	static class ProcessHandler extends Handler
	{
        WeakReference<ConfSelDeviceActivity> mWeakReference;

        public ProcessHandler(ConfSelDeviceActivity conf)
        {
            mWeakReference = new WeakReference<ConfSelDeviceActivity>(conf);
        }

        @Override
        public void handleMessage(Message msg)
        {
        	ConfSelDeviceActivity confSelDeviceActivity = mWeakReference.get();

            if (confSelDeviceActivity != null) {
                switch (msg.what)
                {
                case Intents.DEV_MAN_DATA_REFRESH:
                	confSelDeviceActivity.changeState();
                    break;
               
                default:
                    break;
                }
            }
        }
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemanager);
		// the device list's delete tool bar has no use here
		findViewById(R.id.device_multiselect_bar).setVisibility(View.GONE);
		devManager = DevicesManager.getInstance();
		helper = DBhelper.getInstance(ConfSelDeviceActivity.this);
		initBroadcastRev();
		setHeadListener();
		selectChildEvent();
		// Created on the main thread, so messages posted from the Timer's own thread are handled
		// there, where views may be touched.
		localHandler = new ProcessHandler(this);
		// The first tick comes 500 ms after scheduling, then one every 2000 ms at a fixed rate.
		refreshConnStatusTimer = new Timer();
		// periodically refresh the device connection status
		refreshConnStatusTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// The TimerTask runs on the Timer's thread; the null check skips a tick that runs
				// after onDestroy has cleared the handler.
				if (localHandler != null)
				{
					localHandler.sendEmptyMessage(Intents.DEV_MAN_DATA_REFRESH);
				}
			}
		}, 500, 2000);
	}

	@Override
	protected void onDestroy()
	{
		// cancel stops further ticks, and unregisterReceiver matches the registration made in
		// onResume.
		refreshConnStatusTimer.cancel();
		refreshConnStatusTimer = null;
		unregisterReceiver(mBroadcastRev);
		localHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The adapter is made once; later resumes only reload the names and redraw.
		if(deviceAdapter == null)
		{
			deviceAdapter = new DeviceAdapter(ConfSelDeviceActivity.this);
			listView.setAdapter(deviceAdapter);
		}
		
		// Names are reloaded before the redraw, so the adapter's row count matches groupList.
		getDevices();
		changeState();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("DeviceLoginFinishAction");
		registerReceiver(mBroadcastRev, mFilter);
	}

	private void getDevices()
	{
		// Cleared first, so a null device array leaves an empty list.
		groupList.clear();
		EyeHomeDevice[] DeviceArray = devManager.getAllDevices();
		if (DeviceArray == null)
		{
			return;
		}
		else
		{
			for (int i = 0; i < DeviceArray.length; i++)
			{
				groupList.add(DeviceArray[i].getDeviceName());
			}
		}
	}

	// /////////////////////////改变组信息/////////////////////////////
	private void changeState()
	{
		// The adapter is null until the first onResume, so a timer tick that arrives before then
		// does nothing.
		if (deviceAdapter != null)
		{
			deviceAdapter.notifyDataSetChanged();
		}
	}

	private void initBroadcastRev()
	{
		mBroadcastRev = new BroadcastReceiver()
		{
			// Casts the Context it is given to Activity and finishes it, which closes this list.
			@Override
			public void onReceive(Context context, Intent arg1)
			{
				((Activity) context).finish();
			}
		};
	}

	/**
	 * 删除设备
	 * 
	 * @param name
	 */
	private void delDeviceDB(final String name)
	{
		final EyeHomeDevice dev = devManager.getCertainDevice(-1, name);
		if (dev != null)
		{
			new Thread()
			{
			@Override
			public void run()
			{
				// 先登出设备
				devManager.deviceLogout(dev, 0);
			}

			}.start();
		}

		if (helper != null)
		{
			String sql_deviceName = AppUtil.sqliteEscape(name);
			helper.delDevice(sql_deviceName);
		}

	}
}
