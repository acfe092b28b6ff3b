/*
 * Shows and edits the sub-stream settings of one device, per channel. onCreate finds the device
 * named by the "devicename" extra and fills the channel spinner and four option spinners. Each
 * onResume with a logged-in device posts a message to ProcessHandler, which later calls
 * initConfSubStreamData on the main thread. That method reads all channels' values from the shared
 * SCDevice into mConfSubStreamDatas and sets the spinners for the selected channel. After a
 * successful load, picking another channel shows that channel's stored values through
 * resetSubStreamInfo.
 */
package com.dallatia.rxcam.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.viewdata.ConfSubStreamData;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConfSubStreamActivity extends AppBaseActivity 
{
	private static final String	TAG = ConfSubStreamActivity.class.getSimpleName();
	
	private EyeHomeDevice	mCurrEyeHomeDevice;//当前操作的设备
	private Spinner mSubStreamChannelSpinner;
	private Spinner mSubStreamVideoSpinner;
	private Spinner mSubStreamFpsSpinner;
	private Spinner mSubStreamBitrateSpinner;
	private Spinner mSubStreamAudioSpinner;
	/**
	 * Holds one label per channel, numbered from 1, so spinner position 0 is channel 1; for 4
	 * channels the labels end in 1, 2, 3 and 4.
	 */
	private List<String> channelsList = new ArrayList<String>();
	/**
	 * Set once in initDevice from SCDevice.getInstance and kept across resumes.
	 */
	public SCDevice mScDevice;
	private ConfSubStreamData[] mConfSubStreamDatas;
	private DevicesManager mDevManager;
	private Handler mHandler;
	
	/*================================ 初始化函数 ===============================*/
	private int initConfSubStreamData()
	{
		// Returns 1 only when both the init call and the read give a non-negative result;
		// ProcessHandler shows a toast on 0.
		if (mScDevice != null)
		{
			// A failed init returns before the array is touched, so any values from an earlier
			// load stay in place.
			if (mScDevice.initSubStreamParameter(mCurrEyeHomeDevice.getDvrId()) < 0)
			{
				return 0;
			}
			// Fixed 32 slots, filled by getSubStreamParameter. The channel spinner position is
			// used directly as the index; when the read fails, the unfilled slots are dropped.
			mConfSubStreamDatas = new ConfSubStreamData[32];
			int nRet = mScDevice.getSubStreamParameter(mCurrEyeHomeDevice.getDvrId(), mConfSubStreamDatas);
			if (nRet < 0)
			{
				mConfSubStreamDatas = null;
				return 0;
			}
			// The channel the spinner shows, also when a resume loads the data again (channel 1
			// at first, or when the spinner lists none).
			resetSubStreamInfo(Math.max(0, mSubStreamChannelSpinner.getSelectedItemPosition()));
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	private void initDevice()
	{
		// Must exist before onResume, which posts ACTION_GET_CONF_SUBSTREAM_DATA to it. It is bound
		// to the main thread's looper, so the load runs after onResume returns.
		mHandler = new ProcessHandler(this);
		// The null checks keep instances that already exist when this runs again.
		if (mDevManager == null)
		{
			mDevManager = DevicesManager.getInstance();
		}
		if (mScDevice == null)
		{
			mScDevice = SCDevice.getInstance();
		}
		
		//获取intent参数
		Intent intent = getIntent();
		if (null != intent)
		{
			Bundle bundle = intent.getExtras();
			if (null != bundle)
			{
				String devName = bundle.getString("devicename");
				if (null != devName)
				{
					mCurrEyeHomeDevice = mDevManager.getCertainDevice(-1, devName);
				}
			}
		}
	}
	
	/**
	 * Reads mCurrEyeHomeDevice, so onCreate must call initDevice before this.
	 */
	private void initView()
	{
		mSubStreamChannelSpinner = (Spinner)findViewById(R.id.substream_channel_spinner);
		mSubStreamVideoSpinner = (Spinner)findViewById(R.id.substream_video_spinner);
		mSubStreamFpsSpinner = (Spinner)findViewById(R.id.substream_fps_spinner);
		mSubStreamBitrateSpinner = (Spinner)findViewById(R.id.substream_bitrate_spinner);
		mSubStreamAudioSpinner = (Spinner)findViewById(R.id.substream_audio_spinner);
		
		
		//通道号码配置
		channelsList.clear();
		// With no device, or a channel count of 0, the list stays empty and the channel spinner
		// shows nothing.
		if(mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.getChannelNum() > 0)
		{
			String channel_name = getString(R.string.conf_dev_channel_name_text);
			for (int i = 1;i <= mCurrEyeHomeDevice.getChannelNum();i++)
			{
				channelsList.add(channel_name + i);
			}
		}
		
		int channel_num = 0;
		if(mCurrEyeHomeDevice != null)
		{
			channel_num = mCurrEyeHomeDevice.getChannelNum();
		}
		// The array is sized to the channel count, which equals the list length whenever the count
		// is positive.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, 
				    								channelsList.toArray(new String[channel_num]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉框样式
		mSubStreamChannelSpinner.setAdapter(adapter);
		mSubStreamChannelSpinner.setSelection(0);  
		// Until data is loaded, or after a failed load, mConfSubStreamDatas is null and
		// resetSubStreamInfo does nothing.
		// Afterwards each channel change re-shows that channel's stored values.
		mSubStreamChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }

        	@Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id){
            	resetSubStreamInfo(position);
            }
        });
		
		// The video and audio spinners share the conf_use_arr_sel option array.
		ArrayAdapter<String> adtVideo = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, 
							getResources().getStringArray(R.array.conf_use_arr_sel));
		adtVideo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉框样式
		mSubStreamVideoSpinner.setAdapter(adtVideo);
		mSubStreamVideoSpinner.setSelection(0);  
		
		ArrayAdapter<String> adtFps = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, 
							getResources().getStringArray(R.array.conf_fps_arr_sel));
		adtFps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉框样式
		mSubStreamFpsSpinner.setAdapter(adtFps);
		mSubStreamFpsSpinner.setSelection(0);
		
		ArrayAdapter<String> adtBitrate = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, 
							getResources().getStringArray(R.array.substream_bitrate_arr_sel));
		adtBitrate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉框样式
		mSubStreamBitrateSpinner.setAdapter(adtBitrate);
		mSubStreamBitrateSpinner.setSelection(0);
		
		ArrayAdapter<String> adtAudio = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, 
							getResources().getStringArray(R.array.conf_use_arr_sel));
		adtAudio.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉框样式
		mSubStreamAudioSpinner.setAdapter(adtAudio);
		mSubStreamAudioSpinner.setSelection(0);
	}

	/**
	 * position is a channel index that goes straight into the 32-slot array loaded in
	 * initConfSubStreamData.
	 */
	private void resetSubStreamInfo(int position)
	{
		if (mConfSubStreamDatas != null)
		{
			// The stored values are used as spinner positions as-is, so they must lie within
			// conf_use_arr_sel and substream_bitrate_arr_sel; a frame rate of n frames per second
			// stands at position n - 1 of conf_fps_arr_sel.
			mSubStreamAudioSpinner.setSelection(mConfSubStreamDatas[position].subAudio);
			mSubStreamVideoSpinner.setSelection(mConfSubStreamDatas[position].subVideo);
			mSubStreamBitrateSpinner.setSelection(mConfSubStreamDatas[position].subBitrate);
			// A stored rate of 25 selects position 24.
			mSubStreamFpsSpinner.setSelection(mConfSubStreamDatas[position].subFps - 1);
		}
	}
	
	private void setHeadListener()
	{
		HeadLayout headLayout = (HeadLayout)findViewById(R.id.conf_substream_head);
		headLayout.setTitle(R.string.undo, R.string.conf_menu_substream, R.string.save);
		
		// Undo only finishes the activity; it does not send anything to SCDevice.
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ConfSubStreamActivity.this.finish();
			}
		});
		
		headLayout.next_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
	}
	/*======================================================================*/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
       super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * The window feature must be requested before setContentView, and setContentView must come
	 * before the findViewById calls in initView and setHeadListener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf_substream);
		initDevice();
		initView();
		setHeadListener();
	}

	@Override
    protected void onDestroy(){
    	super.onDestroy();
    }
    
	@Override
    protected void onResume() {
		// The check runs on every resume, so coming back to this screen reloads the data from the
		// device each time.
		if (mCurrEyeHomeDevice == null || !(mCurrEyeHomeDevice.isLogined()))
        {
	        Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
        }
		else
		{
			mHandler.sendEmptyMessage(Intents.ACTION_GET_CONF_SUBSTREAM_DATA);
		}
		super.onResume();
	}
    /*======================================================================*/
	
	static class ProcessHandler extends Handler
	{
		/**
		 * The weak reference keeps a queued message from holding a finished activity in memory;
		 * when the activity is gone, the message is ignored.
		 */
		WeakReference<ConfSubStreamActivity>	mWeakReference;
		
		public ProcessHandler(ConfSubStreamActivity act)
		{
			mWeakReference = new WeakReference<ConfSubStreamActivity>(act);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			ConfSubStreamActivity act = mWeakReference.get();
			if (act != null)
			{
				switch (msg.what)
				{
					case Intents.ACTION_GET_CONF_SUBSTREAM_DATA:
					{
						if (act.initConfSubStreamData() == 0)
						{
                           Toast.makeText(act, R.string.get_substream_data_fail, Toast.LENGTH_SHORT).show();
                        }
						break;
					}
					default:
						break;
				}
			}
		}
	}
}
