/*
 * Shows a two-item help menu: About opens another screen, and the update item checks for a new app
 * version. The check downloads a version file on a new thread from the URL in system property
 * "rxcam.version.url", falling back to ApplicationAttr.VERSION_INFO. It then posts either success
 * or failure to a handler created on the main thread. On success the handler asks UpdateManager to
 * compare versions; on failure it shows a connection dialog. The handler holds the activity
 * weakly.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.updateversion.UpdateManager;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;

public class HelpActivity  extends AppBaseActivity {
	  private static final String TAG=HelpActivity.class.getSimpleName();
	  private Handler mHandler=null;
	  private UpdateManager updateManager=null;
	  /**
	   * Any exception from the download, of whatever kind, is reported as a connection failure.
	   */
	  private void checkUpdateVersion(){
		  new Thread(){
			  public void run(){
				  try {
					  updateManager.versionFileDownload(System.getProperty("rxcam.version.url", ApplicationAttr.VERSION_INFO));
					  // Posting through mHandler moves the result onto the main thread, where
					  // UpdateManager may show dialogs.
					  mHandler.sendEmptyMessage(Intents.CHECK_UPDATE_VERSION);
				  } catch (Exception e) {
					  mHandler.sendEmptyMessage(Intents.CONNECT_UPDATE_SERVER_FAIL);
				  }
			  }
			  
		  }.start();
	  }
	  public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
	   }
	  
	   protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.help);
            mHandler=new ProcessHandler(this);
            updateManager=new UpdateManager(this);
            ListView helpListView = (ListView)findViewById(R.id.helpmenulistview);
            helpListView.setAdapter(new MainMenuAdapter(this));
            helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// Positions follow the order of menuText: 0 is About and 1 is the update
					// check.
					switch(pos){
					case 0:
						startActivity(new Intent(HelpActivity.this,AboutActivity.class));
						break;
					case 1:
						checkUpdateVersion();
						break;
					default:
						break;
					}
				}

            });
            
            final HeadLayout headLayout    = (HeadLayout) findViewById(R.id.help_head);
            headLayout.setTitle(R.string.undo,R.string.menu_help_title,0);
            headLayout.undo_layout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					  finish();
				}
            });
  	}

    class MainMenuAdapter extends BaseAdapter{
		  private LayoutInflater mInflater;
		  /**
		   * Built once when the adapter is created, using the activity's getString. Its order
		   * fixes the meaning of each click position.
		   */
		  private   String[] menuText = {getString(R.string.menu_about_title),getString(R.string.menu_update_title)};

		  public MainMenuAdapter(Context context){
			  this.mInflater=LayoutInflater.from(context);
			  
		  }
		  
		@Override
		public int getCount() {
			return menuText.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.menulist, null);
				holder=new ViewHolder();
				holder.menuIcon =(ImageView) convertView.findViewById(R.id.icon);
				holder.menuText = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// The icon is hidden on every bind, including reused rows.
			holder.menuIcon.setVisibility(View.GONE);
			holder.menuText.setText(menuText[position]);
			return convertView;
		}

	    class ViewHolder{
	    	ImageView menuIcon;
	    	TextView  menuText;
	    }
	}
    
    /**
     * Runs on the main thread because it is created in onCreate.
     */
    static class ProcessHandler extends Handler
	{
	    WeakReference<HelpActivity> mWeakReference;  
	    public ProcessHandler(HelpActivity activity)  
	    {  
	        mWeakReference = new WeakReference<HelpActivity>(activity);  
	    }  		

		public void handleMessage(Message message) 
		{
			HelpActivity activity = mWeakReference.get();  
			// the screen was left before the answer came: nothing to show it on
			if (activity == null || activity.isFinishing()) return;
			switch (message.what)
			{
				case Intents.CHECK_UPDATE_VERSION://下载成功
				{
					// The version file is now downloaded; checkUpdate works from it.
					activity.updateManager.checkUpdate();
					break;
				}
				case Intents.CONNECT_UPDATE_SERVER_FAIL://下载失败
				{
					activity.updateManager.showUpdateDialog(R.string.soft_update_connect);
					break;
				}
				default:
					break;
			}
		}	
	}
}
