/*
 * Shows one device's network settings (network type, client and HTTP ports, IP address, subnet
 * mask, gateway, two DNS servers and UPnP) in a form, and writes edited values back to the device
 * through SCDevice. onCreate finds the device from the "devicename" intent extra, wires the header
 * and builds the views. Each onResume posts a load message if that device is logged in, and the
 * header's save button posts a save message. ProcessHandler handles both messages on the main
 * thread, and mConfNetworkData carries the values between load and save.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewdata.ConfNetworkData;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;

public class ConfNetworkActivity extends AppBaseActivity
{
	private static final String TAG = ConfNetworkActivity.class.getSimpleName();
	/**
	 * Holds one set of network values; each load replaces it with a new instance that
	 * getNetworkParameter fills, and a save copies the form into it before sending it.
	 */
	private ConfNetworkData mConfNetworkData;
	public SCDevice mScDevice;
	/**
	 * Device named by the "devicename" extra; it stays null if the extra is missing or no device
	 * has that name, and then onResume only shows the connect-failure message.
	 */
	private EyeHomeDevice mCurrEyeHomeDevice;
	private DevicesManager mDevManager;
	private Spinner mNetworkTypeSpinner;
	private Spinner mUPNPSpinner;
	private EditText mClientPortEditText;
	private EditText mHttpPortEditText;
	private EditText mMobilePortEditText;
	private EditText mIPAddrEditText;
	private EditText mSubnetMaskEditText;
	private EditText mGateWayEditText;
	private EditText mDNS1EditText;
	private EditText mDNS2EditText;
	/**
	 * Created in initDevice, which runs from onCreate on the main thread, so both the load and the
	 * save run on that thread.
	 */
	private Handler mHandler;
	
	 /**
	  * Holds the activity only through a WeakReference, so queued messages do not keep it alive; a
	  * message that arrives after the activity was collected is dropped.
	  */
	 static class ProcessHandler extends Handler
	 {
        WeakReference<ConfNetworkActivity> mWeakReference;

        public ProcessHandler(ConfNetworkActivity conf)
        {
            mWeakReference = new WeakReference<ConfNetworkActivity>(conf);
        }

        @Override
        public void handleMessage(Message msg)
        {
        	ConfNetworkActivity confNetworkActivity = mWeakReference.get();

            if (confNetworkActivity != null) {
                switch (msg.what)
                {
                case Intents.ACTION_GET_CONF_NETWORK_DATA:
                	// initConfNetwrokData returns 0 on any failure, including when no SCDevice is
                	// set.
                	if(confNetworkActivity.initConfNetwrokData() == 0)
                    {
						Toast.makeText(confNetworkActivity, R.string.get_network_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Intents.ACTION_SET_CONF_NETWORK_DATA:
                	confNetworkActivity.saveNetworkInfo();
                    break;
                
                default:
                    break;
                }
            }
        }
	 }
	
	/**
	 * Loads the network parameters from the device into the view.
	 * Returns 1 on success, 0 on failure.
	 */
	private int initConfNetwrokData()
	{
		// ret first holds the SCDevice status codes, where a negative value means failure, and is
		// then mapped to 1 or 0. Example: initNetworkParameter returns 0 and getNetworkParameter
		// returns 3, so ret ends as 1; if getNetworkParameter returns -1, the form is left
		// untouched and ret ends as 0.
		int ret = 0;
		if(mScDevice != null)
		{
			// mCurrEyeHomeDevice is set here, because onResume only posts the load message when it
			// is not null.
			ret = mScDevice.initNetworkParameter(mCurrEyeHomeDevice.getDvrId());
			if(ret >= 0)
			{
				// A fresh object per load, so values from an earlier load never mix with this one.
				mConfNetworkData = new ConfNetworkData();
				
				ret = mScDevice.getNetworkParameter(mCurrEyeHomeDevice.getDvrId(), mConfNetworkData);
				if(ret >= 0)
				{
					// The form is filled only after both device calls have succeeded.
					resetNetworkInfo();
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
			else
			{
				ret = 0;
			}
		}
		return ret;
	}
	
	private void initDevice()
	{
		// Made first, because the save button's listener and onResume both post to it.
		mHandler = new ProcessHandler(this);
		if (mDevManager == null)
		{
			mDevManager = DevicesManager.getInstance();
		}

		if (mScDevice == null)
		{
			mScDevice = SCDevice.getInstance();
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				String deviceName = bundle.getString("devicename");
				if (deviceName != null)
				{
					mCurrEyeHomeDevice = mDevManager.getCertainDevice(-1, deviceName);
				}
			}
		}
	}
	
	private void initView()
	{
        mNetworkTypeSpinner = (Spinner) findViewById(R.id.network_type_spinner);  
        // The selected position is stored as mConfNetworkData.type, so the order of
        // R.array.network_type_arr_sel must match the device's type codes.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
        		getResources().getStringArray(R.array.network_type_arr_sel));  
        
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNetworkTypeSpinner.setAdapter(adapter1);
        // Position 0 stays selected until a load succeeds and resetNetworkInfo selects the
        // device's type.
        mNetworkTypeSpinner.setSelection(0);
        mNetworkTypeSpinner.setOnItemSelectedListener(networkTypeOnItemSelectedListener);
       
        mClientPortEditText = (EditText)findViewById(R.id.network_clieat_port_edittext);
        mHttpPortEditText = (EditText)findViewById(R.id.network_http_port_edittext);
        mMobilePortEditText = (EditText)findViewById(R.id.network_mobile_port_edittext);
        mIPAddrEditText = (EditText)findViewById(R.id.network_ip_addr_edittext);
        mSubnetMaskEditText = (EditText)findViewById(R.id.network_subnet_mask_edittext);
        mGateWayEditText = (EditText)findViewById(R.id.network_gateway_edittext);
        mDNS1EditText = (EditText)findViewById(R.id.network_dns1_edittext);
        mDNS2EditText = (EditText)findViewById(R.id.network_dns2_edittext);

        mUPNPSpinner = (Spinner)findViewById(R.id.network_upnp_spinner);
        
        // The order of R.array.conf_use_arr_sel likewise maps each position to the upnp value sent
        // to the device.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, 
        		getResources().getStringArray(R.array.conf_use_arr_sel));  
        
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUPNPSpinner.setAdapter(adapter2);
        mUPNPSpinner.setSelection(0);  
        mUPNPSpinner.setOnItemSelectedListener(upnpOnItemSelectedListener);
	}
	
	private AdapterView.OnItemSelectedListener upnpOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	};
	
	private AdapterView.OnItemSelectedListener networkTypeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	};
	
	/**
	 * Copies mConfNetworkData into the form. Each address is stored as bytes and turned into text
	 * with AppUtil.byteToIPStr, and the two spinner values are used directly as positions.
	 */
	private void resetNetworkInfo()
	{
		Log.i(TAG, "resetNetworkInfo type****************" + mConfNetworkData.type);
		mNetworkTypeSpinner.setSelection(mConfNetworkData.type);
		mClientPortEditText.setText(String.valueOf(mConfNetworkData.clientPort));
		mHttpPortEditText.setText(String.valueOf(mConfNetworkData.httpPort));
		mIPAddrEditText.setText(AppUtil.byteToIPStr(mConfNetworkData.ipAddress));
		mSubnetMaskEditText.setText(AppUtil.byteToIPStr(mConfNetworkData.subnetMask));
		mGateWayEditText.setText(AppUtil.byteToIPStr(mConfNetworkData.gateway));
		mDNS1EditText.setText(AppUtil.byteToIPStr(mConfNetworkData.dns1));
		mDNS2EditText.setText(AppUtil.byteToIPStr(mConfNetworkData.dns2));
		mUPNPSpinner.setSelection(mConfNetworkData.upnp);
	}
	
	/**
	 * Validates the input fields and writes the network parameters to the device.
	 */
	private void saveNetworkInfo()
	{
		// Needs mConfNetworkData from a load; it stays null until initConfNetwrokData has got past
		// initNetworkParameter, and until then the save shows the load's failure message.
		if(mConfNetworkData == null)
		{
			Toast.makeText(this, R.string.get_network_data_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// The spinner position is the type value itself, as set up in initView.
		mConfNetworkData.type = mNetworkTypeSpinner.getSelectedItemPosition();
		
		// Fields are checked in a fixed order, and the first empty one shows its message and ends
		// the save; fields before it have already been copied into mConfNetworkData, but nothing
		// is sent. Example: a client port of "8000" and an empty HTTP port set clientPort to 8000,
		// show the HTTP-port message and skip setNetworkParameter.
		String temp = mClientPortEditText.getText().toString().trim();
		if("".equals(temp))
        {
			Toast.makeText(this, R.string.save_network_client_port_null, Toast.LENGTH_SHORT).show();
        }
		else
		{
			// Integer.valueOf accepts only an optional sign and decimal digits within int range;
			// any other text throws NumberFormatException out of this method.
			mConfNetworkData.clientPort = Integer.valueOf(temp);
			temp = mHttpPortEditText.getText().toString().trim();
			if("".equals(temp))
	        {
				Toast.makeText(this, R.string.save_network_http_port_null, Toast.LENGTH_SHORT).show();
	        }
			else
			{
				mConfNetworkData.httpPort = Integer.valueOf(temp);
				temp = mIPAddrEditText.getText().toString().trim();
				if("".equals(temp))
		        {
					Toast.makeText(this, R.string.save_network_ip_addr_null, Toast.LENGTH_SHORT).show();
		        }
				else
				{
					Log.i(TAG, "saveNetworkInfo temp***************" + temp);
					// AppUtil.IPStrToByte turns the text back into address bytes, the counterpart
					// of the byteToIPStr call used when loading.
					mConfNetworkData.ipAddress = AppUtil.IPStrToByte(temp);
					Log.i(TAG, "saveNetworkInfo ipAddress***************" + AppUtil.byteToIPStr(mConfNetworkData.ipAddress));

					temp = mSubnetMaskEditText.getText().toString().trim();
					if("".equals(temp))
			        {
						Toast.makeText(this, R.string.save_network_subnet_mask_null, Toast.LENGTH_SHORT).show();
			        }
					else
					{
						mConfNetworkData.subnetMask = AppUtil.IPStrToByte(temp);
						temp = mGateWayEditText.getText().toString().trim();
						if("".equals(temp))
				        {
							Toast.makeText(this, R.string.save_network_gateway_null, Toast.LENGTH_SHORT).show();
				        }
						else
						{
							mConfNetworkData.gateway = AppUtil.IPStrToByte(temp);
							temp = mDNS1EditText.getText().toString().trim();
							if("".equals(temp))
					        {
								Toast.makeText(this, R.string.save_network_dns1_null, Toast.LENGTH_SHORT).show();
					        }
							else
							{
								mConfNetworkData.dns1 = AppUtil.IPStrToByte(temp);
								temp = mDNS2EditText.getText().toString().trim();
								if("".equals(temp))
						        {
									Toast.makeText(this, R.string.save_network_dns2_null, Toast.LENGTH_SHORT).show();
						        }
								else
								{
									mConfNetworkData.dns2 = AppUtil.IPStrToByte(temp);
									mConfNetworkData.upnp = mUPNPSpinner.getSelectedItemPosition();
									
									Log.i(TAG, "saveNetworkInfo type***************" + mConfNetworkData.type);
									// Reached only when all seven text fields are non-empty; a
									// negative result counts as failure and any other result as
									// success.
									int ret = mScDevice.setNetworkParameter(mCurrEyeHomeDevice.getDvrId(), mConfNetworkData);
									if(ret < 0)
									{
										Toast.makeText(this, R.string.save_network_data_fail, Toast.LENGTH_SHORT).show();
									}
									else
									{
										Toast.makeText(this, R.string.save_network_data_successful, Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void setHeadListener()
	{
		HeadLayout head = (HeadLayout) findViewById(R.id.conf_network_head);
		
		// Left label, title and right label; the right one is the save button wired below.
		head.setTitle(R.string.undo, R.string.conf_menu_network, R.string.save);
		head.undo_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
        head.next_layout.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The save goes through mHandler like the load does, so it runs as a queued
				// message after this click returns.
				mHandler.sendEmptyMessage(Intents.ACTION_SET_CONF_NETWORK_DATA);
			}
		});
	}
	
	/**
	 * 返回onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 屏幕方向改变时
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and Android throws if the order
		// is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf_network);
		// initDevice runs before setHeadListener and initView, so mHandler and the device exist
		// before any listener can post.
		initDevice();
		setHeadListener();
		initView();
	}

	@Override
	protected void onResume()
	{
		// Runs on every resume, so returning to this screen reloads the device's values over any
		// unsaved edits.
		if(mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined())
		{
			mHandler.sendEmptyMessage(Intents.ACTION_GET_CONF_NETWORK_DATA);
		}
		else
		{
			Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}
}
