/*
 * Lists saved devices that have a push id and a P2P type of 2 or 3, with each one's login state
 * and a switch for alarm push. onResume rebuilds the name list and binds DeviceAdapter, which
 * fetches each device again by name as rows are drawn. A Timer thread posts ALARM_DATA_REFRESH
 * through the static handler every second, and ProcessHandler redraws the list on the main thread.
 * Flipping a switch stores the new push status and starts PushRegisterIntentService with an enable
 * or disable action.
 */
package com.dallatia.rxcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.customwidget.Switch;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.service.PushRegisterIntentService;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmManagerActivity extends AppBaseActivity
{
	private final static String TAG = AlarmManagerActivity.class.getSimpleName();
    private DevicesManager devManager;
    private DBhelper helper;
    private ListView listView;
    private DeviceAdapter deviceAdapter;
    /**
     * Names of the devices shown, one per row in order; getDevices rebuilds it and getView uses
     * each name to fetch the device from devManager.
     */
    private List<String> groupList = new ArrayList<String>();
    /**
     * Created and started in onCreate and cancelled in onDestroy; its task runs on the Timer's own
     * thread, not the main thread.
     */
    private Timer refreshConnStatusTimer;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Holds the activity only through a WeakReference, so queued refresh messages do not keep a
     * finished activity in memory, and a message arriving after it is collected is dropped.
     */
    static class ProcessHandler extends Handler
    {
        WeakReference<AlarmManagerActivity> mWeakReference;

        public ProcessHandler(AlarmManagerActivity activity)
        {
            mWeakReference = new WeakReference<AlarmManagerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AlarmManagerActivity activity = mWeakReference.get();
            
            if (activity != null)
            {
                switch (msg.what)
                {
                    case Intents.ALARM_DATA_REFRESH: {
                        activity.changeState();
                    } break;
                    default:
                        break;
                }
            }

        }

    };

    /**
     * Static so the timer task can reach it; onCreate sets it to a handler on the main thread's
     * looper, and onDestroy clears it, which stops further refresh posts.
     */
    private static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_manager);

        devManager = DevicesManager.getInstance();
        helper = DBhelper.getInstance(this);
        listView = (ListView) findViewById(R.id.alarmlistview);

        setHeadListener();
        handler = new ProcessHandler(this);
        refreshConnStatusTimer = new Timer();
        // First run after 500 ms, then every 1000 ms at a fixed rate; posting through the handler
        // moves the adapter refresh onto the main thread, where views may be touched.
        refreshConnStatusTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                // read once: onDestroy may clear the field between the check and the call
                Handler current = handler;
                if (current != null)
                {
                    current.sendEmptyMessage(Intents.ALARM_DATA_REFRESH);
                }
            }
        }, 500, 1000);

    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling first stops new runs; clearing handler afterwards makes a run still in
        // progress skip its post when it checks the field.
        refreshConnStatusTimer.cancel();
        refreshConnStatusTimer = null;
        handler = null;
        super.onDestroy();

    }

    @Override
    protected void onResume()
    {
        if (deviceAdapter == null)
        {
            deviceAdapter = new DeviceAdapter(this);
        }
        listView.setAdapter(deviceAdapter);
        // Rebuild the device list before redrawing so devices changed while the activity was
        // paused show up.
        getDevices();
        changeState();
        // Called for its toast; the returned flag is not read here.
        checkPlayServices();
        super.onResume();
    }

    private void changeState()
    {
        if (deviceAdapter != null)
        {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private boolean checkPlayServices()
    {
        boolean isAvailable = true;
        // Any result other than SUCCESS shows a long toast and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            Toast.makeText(this, R.string.no_play_services, Toast.LENGTH_LONG).show();
            isAvailable = false;
        }

        return isAvailable;
    }

    private void getDevices()
    {
        // Cleared first so repeated resumes do not add the same names twice.
        groupList.clear();
        EyeHomeDevice[] devices = devManager.getAllDevices();
        if (devices != null)
        {
            for (int i = 0; i < devices.length; i++)
            {
                // A device is listed only if its push id is non-null and non-empty and its P2P
                // type is 2 or 3; for example, type 1 with a push id is skipped, as is type 2 with
                // an empty id.
                if (devices[i].getPushId() != null && !devices[i].getPushId().equals(""))
                {
                    if (devices[i].getP2pType() == 2
                            || devices[i].getP2pType() == 3)
                    {
                        groupList.add(devices[i].getDeviceName());
                    }
                }
            }

        }
    }

    /**
     * Row data comes from groupList; each row's device is looked up again when the row is drawn,
     * so login and push state are current on every refresh.
     */
    class DeviceAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public DeviceAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return groupList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not a device object.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.alarm_listview_item, null);
                holder = new ViewHolder();
                holder.devStatusImg = (ImageView) convertView.findViewById(R.id.device_status_img);
                holder.deviceText = (TextView) convertView.findViewById(R.id.alarm_device_name_text);
                holder.deviceipText = (TextView) convertView.findViewById(R.id.alarm_deviceip);
                holder.pushSwitcher = (Switch) convertView.findViewById(R.id.alarm_push_switch);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Fetched from devManager by the row's device name, with -1 as the first argument.
            final EyeHomeDevice dev = devManager.getCertainDevice(-1, groupList.get(position));

            holder.deviceText.setText(dev.getDeviceName());
            holder.deviceipText.setText(getString(R.string.push_id_text_msg) + dev.getPushId());

            if (dev.isLogined())
            {
                holder.devStatusImg.setBackgroundResource(R.drawable.device_state_on);
            }
            else
            {
                holder.devStatusImg.setBackgroundResource(R.drawable.device_state_off);
            }

            // The switch is usable only for a logged-in device with a push id; an empty id or the
            // literal text "null" counts as missing.
            if (!dev.isLogined() || dev.getPushId() == null || dev.getPushId().equals("") || dev.getPushId().equals("null"))
            {
                holder.pushSwitcher.setEnabled(false);
            }
            else
            {
                holder.pushSwitcher.setEnabled(true);

            }

            // detach the listener of a recycled row before syncing the switch state
            holder.pushSwitcher.setOnCheckedChangeListener(null);

            // Sets the switch to the device's push flag only when the two differ: used true and
            // unchecked becomes checked, used false and checked becomes unchecked, and matching
            // states are left alone. The listener is detached above, so this does not start the
            // service.
            if (!(dev.isUsedPush() && holder.pushSwitcher.isChecked()))
            {
                if (dev.isUsedPush() || holder.pushSwitcher.isChecked())
                {
                    holder.pushSwitcher.setChecked(dev.isUsedPush());
                }

            }

            // Toggling rechecks the push id, then starts PushRegisterIntentService with the push
            // id and device name in the extras.
            holder.pushSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (dev.getPushId() == null || dev.getPushId().equals("") || dev.getPushId().equals("null"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.push_id_error_msg, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Intent intent = new Intent(AlarmManagerActivity.this, PushRegisterIntentService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("pushid", dev.getPushId());
                        bundle.putString("devicename", dev.getDeviceName());
                        if (isChecked)
                        {
                            // Acts only when the stored flag differs from the new state, so
                            // toggling to the state already stored sends nothing; status 1 is
                            // saved under the device's database id before the enable action
                            // starts.
                            if (!dev.isUsedPush())
                            {
                                dev.setUsedPush(true);
                                AppUtil.saveDevicePushServiceStatus(AlarmManagerActivity.this, 1, dev.getDevDBid());
                                intent.putExtras(bundle);
                                intent.setAction("com.dallatia.intent.action.ENABLE_DEVICE_PUSH");
                                startService(intent);
                            }
                        }
                        else
                        {
                            // Mirror of the enable path: saves status 0 and sends the disable
                            // action with del_flag set to false in the extras.
                            if (dev.isUsedPush())
                            {
                                dev.setUsedPush(false);
                                AppUtil.saveDevicePushServiceStatus(AlarmManagerActivity.this, 0, dev.getDevDBid());
                                bundle.putBoolean("del_flag", false);
                                intent.putExtras(bundle);
                                intent.setAction("com.dallatia.intent.action.DISABLE_DEVICE_PUSH");
                                startService(intent);
                            }

                        }
                    }

                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        class ViewHolder
        {
            ImageView devStatusImg;
            TextView deviceText;
            TextView deviceipText;
            Switch pushSwitcher;

        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

    }

    /**
     * Sets the header's undo and alarm title text and makes its undo area close the activity.
     */
    private void setHeadListener()
    {
        HeadLayout headLayout = (HeadLayout) findViewById(R.id.alarm_manager_head);
        headLayout.setTitle(R.string.undo, R.string.menu_alarm_title, 0);
        headLayout.undo_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AlarmManagerActivity.this.finish();
            }
        });
    }

}
