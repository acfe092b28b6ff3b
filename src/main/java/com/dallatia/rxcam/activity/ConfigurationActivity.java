/*
 * Shows a menu of seven configuration pages for one device, and tapping a row opens the matching
 * activity. The row labels live in listText, which ConfMenuAdapter fills and displays, and the
 * click switch maps each row position to an activity class. The two orders must stay in step. The
 * device name is read from this activity's own intent in onResume and passed to each page in a
 * "devicename" extra.
 */
package com.dallatia.rxcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationActivity extends AppBaseActivity 
{
	private static final String	TAG = ConfigurationActivity.class.getSimpleName();
	
	/**
	 * Shared by the activity and ConfMenuAdapter; an entry's index is both its row position and
	 * its case in the click switch.
	 */
	private List<String> listText = new ArrayList<String>();
	/**
	 * Set in onResume; stays null when the intent carries no "devicename" extra, and a null name
	 * is then passed on unchanged.
	 */
	private String mCurrDeviceName;
	
	private void initView()
	{
		ListView menulist = (ListView)findViewById(R.id.mainmenulistview);
		ConfMenuAdapter conf_menu_adapter = new ConfMenuAdapter(this);
		menulist.setAdapter(conf_menu_adapter);
		
		menulist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A fresh intent and bundle are built for every click, so each page receives the
				// name current at that moment.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("devicename", mCurrDeviceName);
				intent.putExtras(bundle);
				// Cases 0 to 6 follow the order in which the ConfMenuAdapter constructor adds
				// labels; inserting a label there without changing the cases would open the wrong
				// page.
				switch(position)
				{
					case 0:
					{
						//设备信息
						intent.setClass(ConfigurationActivity.this, ConfInfoActivity.class);
						startActivity(intent);
						break;
					}
					case 1:
					{
						//实况配置
						intent.setClass(ConfigurationActivity.this, ConfLiveActivity.class);
						startActivity(intent);
						break;
					}
					case 2:
					{
						//子码流
						intent.setClass(ConfigurationActivity.this, ConfSubStreamActivity.class);
						startActivity(intent);	
						break;
					}
					case 3:
					{
						//主码流
						intent.setClass(ConfigurationActivity.this, ConfMainStreamActivity.class);
						startActivity(intent);	
						break;
					}
					case 4:
					{
						//布防设置
						intent.setClass(ConfigurationActivity.this, ConfScheduleActivity.class);
						startActivity(intent);
						break;
					}
					case 5:
					{
						//网络配置
						intent.setClass(ConfigurationActivity.this, ConfNetworkActivity.class);
						startActivity(intent);
						break;
					}
					case 6:
					{
						//用户管理
						intent.setClass(ConfigurationActivity.this, ConfUserActivity.class);
						startActivity(intent);
						break;
					}
				}
			}
			
		});
	}
	
	/*================================ 系統函數 ===============================*/
	private void setHeadListener()
	{
		HeadLayout headLayout = (HeadLayout)findViewById(R.id.title_head);
		headLayout.setTitle(R.string.undo, R.string.menu_config_title, 0);
		
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ConfigurationActivity.this.finish();
			}
		});
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
       super.onConfigurationChanged(newConfig);
    }

    /**
     * Unlike ConfSubStreamActivity, this screen needs no device data to build its views, so
     * setHeadListener and initView can run in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.menu);
       setHeadListener();
       initView();
    }	
    
    /**
     * Reading the name here, after super.onResume, still sets it before any row can be tapped, and
     * reads it again on each return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        if(intent != null)
        {
        	Bundle bundle = intent.getExtras();
        	if(bundle != null)
        	{
        		mCurrDeviceName = bundle.getString("devicename");
        	}
        }
    }
	/*==================================================================*/
	
	/*================================ 内部类 ===============================*/
	class ConfMenuAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		/**
		 * Caches the row's views in the row's tag, so a recycled row skips findViewById.
		 */
		class ViewHolder
		{
			ImageView menuIcon;
			TextView menuText;
		}
	    
        /**
         * Clears listText before adding, so building a second adapter gives seven rows, not
         * fourteen.
         */
        public ConfMenuAdapter(Context context){
        	
        	listText.clear();
        	mInflater=LayoutInflater.from(context);

        	/*0*/listText.add(getString(R.string.conf_menu_info)); //设备信息
        	/*1*/listText.add(getString(R.string.conf_menu_live)); //实况配置
        	/*2*/listText.add(getString(R.string.conf_menu_substream));//子码流
        	/*3*/listText.add(getString(R.string.conf_menu_mainstream));//主码流
        	/*4*/listText.add(getString(R.string.conf_menu_schedule));//布防设置
        	/*5*/listText.add(getString(R.string.conf_menu_network));//网络配置
        	/*6*/listText.add(getString(R.string.conf_menu_user));//用户管理
        	
      	}
	    
	    public int getCount() {
	        return listText.size();
	    }
	    
	    /**
	     * Returns the row position, not the label text.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Only a newly inflated row has its icon hidden; a recycled row keeps the hidden icon
	     * because nothing here shows it again.
	     */
	    public View getView(int position, View convertView, ViewGroup parent){
	    	ViewHolder holder = null;
	    	if (convertView == null)
	    	{
	            convertView = mInflater.inflate(R.layout.menulist, null);
	            holder = new ViewHolder();
	            holder.menuIcon = (ImageView)convertView.findViewById(R.id.icon);
	            holder.menuText = (TextView)convertView.findViewById(R.id.text);
	            holder.menuIcon.setVisibility(View.GONE);
	            convertView.setTag(holder);
	    	}
	    	else
	    	{
	            holder = (ViewHolder)convertView.getTag();
	    	}
	    	
	        holder.menuText.setText(listText.get(position));
	        return convertView;
	    }	
	}
	/*========================================================================*/
}
