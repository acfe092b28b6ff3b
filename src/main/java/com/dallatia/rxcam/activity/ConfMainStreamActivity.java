/*
 * Shows a device's main-stream settings per channel (frame rate, bitrate, audio) as read from the
 * device. onCreate finds the device named by the "devicename" extra, builds the spinners and wires
 * the header. Each onResume posts a message to ProcessHandler when the device is logged in, and
 * the handler asks SCDevice to prepare and fetch the channel records. resetMainStreamInfo copies
 * one cached record into the spinners, both after a fetch and whenever the channel spinner
 * changes.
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
import com.dallatia.rxcam.viewdata.ConfMainStreamData;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConfMainStreamActivity extends AppBaseActivity {
	private final static String TAG = ConfMainStreamActivity.class.getSimpleName();
	
	/**
	 * Stays null when the intent has no extras, no "devicename" or no matching device; onResume
	 * then only shows the connect-failure toast.
	 */
	private EyeHomeDevice mCurrEyeHomeDevice = null;
	private DevicesManager mDevManager = null;
	public SCDevice       mScDevice = null;

	private Handler 	  mHandler = null;

	/**
	 * Null until a fetch succeeds and again after a failed one, which makes resetMainStreamInfo do
	 * nothing.
	 */
	private ConfMainStreamData mConfMainStreamDatas[];
	
	private List<String> channelsList = new ArrayList<String>();
	private Spinner mMainStreamChannelSpinner;
	private Spinner mMainStreamFpsSpinner;
	private Spinner mMainStreamBitrateSpinner;
	private Spinner mMainStreamAudioSpinner;
	
	/**
	 * returns 1 on success, 0 otherwise
	 */
	private int initConfMainStreamData(){
		int ret = 0;
		if( mScDevice != null ){
			int initret = mScDevice.initMainStreamParameter(mCurrEyeHomeDevice.getDvrId());
			if(initret >= 0){
				// Always 32 slots, whatever the device's channel count; getMainStreamParameter
				// fills them by channel index.
				mConfMainStreamDatas = new ConfMainStreamData[32];
				int getret = mScDevice.getMainStreamParameter( mCurrEyeHomeDevice.getDvrId(),
						                                       mConfMainStreamDatas );
		   		if( getret >= 0 ){
		   			// The channel the spinner shows, also when a resume loads the data again (channel 1
		   			// at first, or when the spinner lists none).
		   			resetMainStreamInfo(Math.max(0, mMainStreamChannelSpinner.getSelectedItemPosition()));
		   			ret = 1;
		   		}
		   		else{
		   			// The slots stay unfilled, so the data is dropped as if never loaded.
		   			mConfMainStreamDatas = null;
		   		}
			}
		}
		
		return ret;
	}	
	
	/**
	 * Holds the activity weakly so that a queued message does not keep a finished activity alive;
	 * a message that arrives after the activity is gone is dropped.
	 */
	static class ProcessHandler extends Handler{
		WeakReference<ConfMainStreamActivity> mWeakReference;
		
		public ProcessHandler(ConfMainStreamActivity act){
			mWeakReference = new WeakReference<ConfMainStreamActivity>(act);
		}
		
		public void handleMessage(Message msg){
			ConfMainStreamActivity theAct = mWeakReference.get();
			if(theAct != null){
				switch ( msg.what ) {
					case Intents.ACTION_GET_CONF_MAINSTREAM_DATA:
						// The fetch runs here, on the thread of the looper the handler was created
						// on, so the spinners can be updated directly.
						if (theAct.initConfMainStreamData() == 0) {
							Toast.makeText( theAct, 
							                R.string.get_mainstream_data_fail, 
							                Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * we should init device when starting activity
	 */
	private void initDevice(){
		// Must exist before onResume, which posts the fetch message to it.
		mHandler = new ProcessHandler(this);
		
		if( mDevManager == null ){
			mDevManager = DevicesManager.getInstance();
		}
		
		if( mScDevice == null ){
			mScDevice = SCDevice.getInstance();
		}
		
		Intent intent  = getIntent();
		if( intent != null ){
		   Bundle bundle = intent.getExtras();
		   if( bundle != null ){	
				String deviceName = bundle.getString("devicename");
				if( deviceName != null ){
					// Login is not checked here; onResume checks it before each fetch.
					mCurrEyeHomeDevice = mDevManager.
					                     getCertainDevice(-1, 
					                                      deviceName);					
				}
		   }
		}
	}
	
	private void initView(){
		mMainStreamChannelSpinner = (Spinner) findViewById(R.id.mainstream_channel_spinner);
		mMainStreamFpsSpinner     = (Spinner) findViewById(R.id.mainstream_fps_spinner);
		mMainStreamBitrateSpinner = (Spinner) findViewById(R.id.mainstream_bitrate_spinner);
		mMainStreamAudioSpinner   = (Spinner) findViewById(R.id.mainstream_audio_spinner);
	
		// Labels are the channel-name text followed by a 1-based number, so a device with 8
		// channels lists the text with 1 to 8; a null device or 0 channels leaves the list empty.
		channelsList.clear();
		if( mCurrEyeHomeDevice != null ){
			if( mCurrEyeHomeDevice.getChannelNum() > 0 ){
				String channelStr = getString(R.string.conf_dev_channel_name_text);
				for(int i = 0; i < mCurrEyeHomeDevice.getChannelNum(); i++ ){
					channelsList.add(channelStr+(i+1));
				}
			}
		}
		
		// arraySize matches the list size, so toArray fills and returns this array.
		int arraySize = 0;
		if( mCurrEyeHomeDevice != null ){
			arraySize = mCurrEyeHomeDevice.getChannelNum();
		}
        ArrayAdapter<String> adapter1 =
        new ArrayAdapter<String>(this,
        		                 R.layout.custom_spinner_item,
        		                 channelsList.toArray(new String[arraySize]));       
        adapter1.setDropDownViewResource(android.R.layout.
        		                              simple_spinner_dropdown_item);
        mMainStreamChannelSpinner.setAdapter(adapter1);
        mMainStreamChannelSpinner.setSelection(0);
        mMainStreamChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int pos, long arg3) {
				// Before the first successful fetch, or after a failed one, this does nothing
				// because mConfMainStreamDatas is null.
				resetMainStreamInfo(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}        	
        });
        
        ArrayAdapter<String> adapter2 = 
		new ArrayAdapter<String>( this,
				                  R.layout.custom_spinner_item, 
				                  getResources().getStringArray(R.array.conf_fps_arr_sel));
        adapter2.setDropDownViewResource(android.R.layout.
        		                         simple_spinner_dropdown_item);
        mMainStreamFpsSpinner.setAdapter(adapter2);
        mMainStreamFpsSpinner.setSelection(0);
        
        ArrayAdapter<String> adapter3 = 
        new ArrayAdapter<String>( this,
                                  R.layout.custom_spinner_item,                                  
                                  getResources().getStringArray(R.array.substream_bitrate_arr_sel));
		adapter3.setDropDownViewResource( android.R.layout.
				                  simple_spinner_dropdown_item );
        mMainStreamBitrateSpinner.setAdapter(adapter3);
        mMainStreamBitrateSpinner.setSelection(0);
        
        ArrayAdapter<String> adapter4 = 
        new ArrayAdapter<String>( this,
                                  R.layout.custom_spinner_item,                                  
                                  getResources().getStringArray(R.array.conf_use_arr_sel));
		adapter4.setDropDownViewResource( android.R.layout.
				                  simple_spinner_dropdown_item );
        mMainStreamAudioSpinner.setAdapter(adapter4);
        mMainStreamAudioSpinner.setSelection(0);        
	}
	
	/**
	 * channelsIndex is a spinner position, used directly as the slot index into
	 * mConfMainStreamDatas.
	 */
	private void resetMainStreamInfo(final int channelsIndex){
		if( mConfMainStreamDatas != null ){
			
			// mainBitrate is used directly as an index into substream_bitrate_arr_sel, and
			// mainAudio as an index into conf_use_arr_sel; a frame rate of n frames per second
			// stands at position n - 1 of conf_fps_arr_sel.
			mMainStreamBitrateSpinner.setSelection  ( mConfMainStreamDatas[channelsIndex].mainBitrate );
			mMainStreamAudioSpinner.setSelection   ( mConfMainStreamDatas[channelsIndex].mainAudio );
			// For example, a record with mainFps 25 selects position 24, and mainFps 1 selects
			// position 0.
			mMainStreamFpsSpinner.setSelection     ( mConfMainStreamDatas[channelsIndex].mainFps - 1 );
		}
	}
	
    /**
     * The left header button closes the screen without touching the device.
     */
    private void setHeadListener(){
    	HeadLayout headlayout = (HeadLayout) findViewById(R.id.conf_mainstream_head);
		headlayout.setTitle(R.string.undo,
				             R.string.conf_menu_mainstream,
				             R.string.save);
		headlayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfMainStreamActivity.this.finish();
			}
		});		
		headlayout.next_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			}			
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode,
			              int resultCode,
			              Intent data) {
		super.onActivityResult(requestCode, 
				               resultCode, 
				               data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf_mainstream); 
		initDevice();
		initView();
		setHeadListener();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		// Every resume fetches again, and because the fetch goes through the handler it runs only
		// after onResume has returned.
		if( mCurrEyeHomeDevice != null 
		    && mCurrEyeHomeDevice.isLogined() ){
			mHandler.sendEmptyMessage(Intents.ACTION_GET_CONF_MAINSTREAM_DATA);
		}		
		else{
		  Toast.makeText( this, 
				          R.string.connect_fail, 
				          Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}
}
