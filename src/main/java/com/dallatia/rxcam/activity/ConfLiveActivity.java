/*
 * Shows a device's per-channel live-view settings (channel name, position, cover, show-time and
 * record-time choices) as read from the device. onCreate finds the device named by the
 * "devicename" extra, builds the spinners and wires the header. Each onResume posts a message to
 * ProcessHandler when the device is logged in, and the handler asks SCDevice to prepare and then
 * fetch the channel records plus one shared OSD record. resetLive copies one cached channel record
 * into the widgets, both after a fetch and whenever the channel spinner changes.
 */
package com.dallatia.rxcam.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewdata.ConfLiveData;
import com.dallatia.rxcam.viewdata.ConfLiveOsdSetData;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConfLiveActivity extends AppBaseActivity {
	private final static String TAG = ConfLiveActivity.class.getSimpleName();
	
	/**
	 * Stays null when the intent has no extras, no "devicename" or no matching device; onResume
	 * then only shows the connect-failure toast.
	 */
	private EyeHomeDevice mCurrEyeHomeDevice = null;
	private DevicesManager mDevManager = null;
	public SCDevice       mScDevice = null;

	private Handler 	  mHandler = null;

	/**
	 * Read from SCDevice only if the device was logged in at creation, otherwise it stays 0; the
	 * value 3 makes resetLive take the time settings from each channel record instead of the
	 * shared OSD record.
	 */
	private int mUiType = 0;
	
	/**
	 * Null until a fetch succeeds and again after a failed one, which makes resetLive do nothing.
	 */
	private ConfLiveData mConfLiveData[];
	private List<String> channelsList = new ArrayList<String>();
	private ConfLiveOsdSetData mConfLiveOsdSetData; //used when UiType is not 3
	private Spinner mLiveChannelSpinner;
	private Spinner mLiveCovertSpinner;
	private Spinner mLivePositionSpinner;
	private Spinner mLiveShowTimeSpinner;
	private Spinner mLiveRecordTimeSpinner;	
	private TextView mLiveNameTextView;
	
	/**
	 * returns 1 on success, 0 otherwise
	 */
	private int initConfLiveData(){
		int ret = 0;
		if( mScDevice != null ){
			int initret = mScDevice.initLiveParameter(mCurrEyeHomeDevice.getDvrId());
			if(initret >= 0){
				mConfLiveOsdSetData = new ConfLiveOsdSetData();
				// Always 32 slots, whatever the device's channel count; getLiveParameter fills
				// them by channel index.
				mConfLiveData = new ConfLiveData[32];
				int getret = mScDevice.getLiveParameter( mCurrEyeHomeDevice.getDvrId(),
						                                 mConfLiveData,
						                                 mConfLiveOsdSetData);
		   		if( getret >= 0 ){
					// The channel the spinner shows, also when a resume loads the data again (channel 1
					// at first, or when the spinner lists none).
					resetLive(Math.max(0, mLiveChannelSpinner.getSelectedItemPosition()));
					ret = 1;
		   		}
		   		else{
		   			// The slots stay unfilled, so the data is dropped as if never loaded.
		   			mConfLiveData = null;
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
		WeakReference<ConfLiveActivity> mWeakReference;
		
		public ProcessHandler(ConfLiveActivity act){
			mWeakReference = new WeakReference<ConfLiveActivity>(act);
		}
		
		public void handleMessage(Message msg){
			ConfLiveActivity theAct = mWeakReference.get();
			if(theAct != null){
				switch ( msg.what ) {
					case Intents.ACTION_GET_CONF_LIVE_DATA:
						// The fetch runs here, on the thread of the looper the handler was created
						// on, so the widgets can be updated directly.
						if (theAct.initConfLiveData() == 0) {
							Toast.makeText( theAct, 
							                R.string.get_live_data_fail, 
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
					mCurrEyeHomeDevice = mDevManager.
					                     getCertainDevice(-1, 
					                                      deviceName);
					
					if( mCurrEyeHomeDevice != null){
						// Login is checked here only to decide whether to ask for the UI type;
						// onResume checks it again before each fetch.
						if( mCurrEyeHomeDevice.isLogined() ){
							Log.i(TAG, "getChannelNum*************" + mCurrEyeHomeDevice.getChannelNum());
							mUiType = mScDevice.getUiType(mCurrEyeHomeDevice.getDvrId());
						}
					}					
				}
		   }
		}
	}
	
	private void initView(){
		mLiveChannelSpinner  = (Spinner) findViewById(R.id.live_channel_spinner);
		mLivePositionSpinner = (Spinner) findViewById(R.id.live_position_spinner);
		mLiveCovertSpinner   = (Spinner) findViewById(R.id.live_covert_spinner);
		mLiveShowTimeSpinner = (Spinner) findViewById(R.id.live_show_time_spinner);
		mLiveRecordTimeSpinner = (Spinner) findViewById(R.id.live_record_time_spinner);
		mLiveNameTextView    = (TextView) findViewById(R.id.live_name_edittext);
	
		// Labels are the channel-name text followed by a 1-based number, so a device with 4
		// channels lists the text with 1 to 4; a null device or 0 channels leaves the list empty.
		channelsList.clear();
		if( mCurrEyeHomeDevice != null ){
			if( mCurrEyeHomeDevice.getChannelNum() > 0 ){
				String channelStr = getString(R.string.conf_dev_channel_name_text);
				for(int i = 0; i < mCurrEyeHomeDevice.getChannelNum(); i++ ){
					channelsList.add(channelStr+(i+1));
				}
			}
		}
		
		int arraySize = 0;
		if( mCurrEyeHomeDevice != null ){
			arraySize = mCurrEyeHomeDevice.getChannelNum();
		}
        // arraySize matches the list size, so toArray fills and returns this array.
        ArrayAdapter<String> adapter1 =
        new ArrayAdapter<String>(this,
        		                 R.layout.custom_spinner_item,
        		                 channelsList.toArray(new String[arraySize]));       
        adapter1.setDropDownViewResource(android.R.layout.
        		                              simple_spinner_dropdown_item);
        mLiveChannelSpinner.setAdapter(adapter1);
        mLiveChannelSpinner.setSelection(0);
        mLiveChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int pos, long arg3) {
				// Before the first successful fetch, or after a failed one, resetLive does nothing
				// because mConfLiveData is null.
				resetLive(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}        	
        });
        
        // Positions in this list are the raw position values stored in each channel record.
        ArrayAdapter<String> adapter2 = 
		new ArrayAdapter<String>( this,
				                  R.layout.custom_spinner_item, 
				                  getResources().getStringArray(R.array.live_position_arr_sel));
        adapter2.setDropDownViewResource(android.R.layout.
        		                         simple_spinner_dropdown_item);
        mLivePositionSpinner.setAdapter(adapter2);
        mLivePositionSpinner.setSelection(0);
        
        // Index 0 stands for a nonzero preview value and index 1 for a preview of 0, as resetLive
        // maps it.
        ArrayAdapter<String> adapter3 = 
        new ArrayAdapter<String>( this,
                                  R.layout.custom_spinner_item,                                  
                                  getResources().getStringArray(R.array.conf_use_arr_sel));
		adapter3.setDropDownViewResource( android.R.layout.
				                  simple_spinner_dropdown_item );
        mLiveCovertSpinner.setAdapter(adapter3);
        mLiveCovertSpinner.setSelection(0);
        
        ArrayAdapter<String> adapter4 = 
        new ArrayAdapter<String>( this,
                                  R.layout.custom_spinner_item,                                  
                                  getResources().getStringArray(R.array.conf_use_arr_sel));
		adapter4.setDropDownViewResource( android.R.layout.
				                  simple_spinner_dropdown_item );
        mLiveShowTimeSpinner.setAdapter(adapter4);
        mLiveShowTimeSpinner.setSelection(0);    
        
        ArrayAdapter<String> adapter5 = 
        new ArrayAdapter<String>( this,
                                  R.layout.custom_spinner_item,                                  
                                  getResources().getStringArray(R.array.conf_use_arr_sel));
		adapter5.setDropDownViewResource( android.R.layout.
				                  simple_spinner_dropdown_item );
        mLiveRecordTimeSpinner.setAdapter(adapter5);
        mLiveRecordTimeSpinner.setSelection(0);
	}
	
	/**
	 * channelsIndex is a spinner position, used directly as the slot index into mConfLiveData;
	 * nothing changes unless both the channel records and the OSD record exist.
	 */
	private void resetLive(final int channelsIndex){
		if( mConfLiveOsdSetData != null ){
			if( mConfLiveData != null ){
				mLiveNameTextView.setText(AppUtil.byteToUTF8Str(mConfLiveData[channelsIndex].channelName));
				mLivePositionSpinner.setSelection(mConfLiveData[channelsIndex].position);
				// Only a preview of 0 selects index 1; any other value, such as 1 or 2, selects
				// index 0.
				if( mConfLiveData[channelsIndex].preview == 0 ){
					mLiveCovertSpinner.setSelection(1);
				}
				else{
					mLiveCovertSpinner.setSelection(0);
				}
				
				if( mUiType != 3 ){ //shared time settings unless UiType is 3
					mLiveShowTimeSpinner.setSelection ( mConfLiveOsdSetData.previewTimeSet );
					mLiveRecordTimeSpinner.setSelection ( mConfLiveOsdSetData.recordTimeSet );
				}
				else{
					mLiveShowTimeSpinner.setSelection( mConfLiveData[channelsIndex].previewTimeSet );
					mLiveRecordTimeSpinner.setSelection ( mConfLiveData[channelsIndex].recordTimeSet );
				}
							
			}
		}
	}
	
    /**
     * The left header button closes the screen without touching the device.
     */
    private void setHeadListener(){
    	HeadLayout headlayout = (HeadLayout) findViewById(R.id.conf_live_head);
		headlayout.setTitle(R.string.undo,
				             R.string.conf_menu_live,
				             R.string.save);
		headlayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfLiveActivity.this.finish();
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
		setContentView(R.layout.conf_live); 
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
			mHandler.sendEmptyMessage(Intents.ACTION_GET_CONF_LIVE_DATA);
		}		
		else{
		  Toast.makeText( this, 
				          R.string.connect_fail, 
				          Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}
}
