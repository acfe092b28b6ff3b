/*
 * Shows the app's main menu and starts the app-wide device library on the first creation. onCreate
 * builds the header and a six-row list whose adapter fills the parallel text and icon lists; a tap
 * on a row opens the screen for that position. onCreate also starts the library, loads saved
 * devices and starts the push registration service, guarded by Intents.isInitLib so this runs once
 * per process. It records display metrics in static fields. A second Back press within three
 * seconds tears the library down once, guarded by Intents.isDeInitLib, and leaves the screen.
 */
package com.dallatia.rxcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.service.PushRegisterIntentService;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppBaseActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Public and static, so it can be reached without an instance; each onCreate replaces it with
	 * a handler that holds this activity only weakly.
	 */
	public static Handler mHandler;

	/**
	 * Set at the end of onCreate from the default display, so they keep -1, -1 and 1.0 until the
	 * first onCreate has run.
	 */
	public static int width = -1;
	public static int height = -1;
	public static float density = 1.0f;

	/**
	 * Filled together by the MainMenuAdapter constructor, so index i in both lists describes row
	 * i; the click listener also reads listText by row position.
	 */
	private List<String> listText = new ArrayList<String>();
	private List<Integer> listImage = new ArrayList<Integer>();

	/**
	 * True from onCreate until the exit branch of onBackPressed clears it.
	 */
	public static boolean isCreate = false;

	/**
	 * waitTime is the window in milliseconds for the second Back press; touchTime is when the last
	 * warning toast was shown.
	 */
	private long waitTime = 3000;
	private long touchTime = 0;

	static boolean onExitProgress = false;

	private void setHeadListener() {

		HeadLayout headView = (HeadLayout) findViewById(R.id.title_head);
		headView.setTitle(0, R.string.app_name, 0);
	}

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();

		// touchTime starts at 0, so the first press always shows the toast; a press at 10000 ms
		// and another at 11500 ms differ by 1500 < 3000 and exit.
		if ((currentTime - touchTime) >= waitTime) {
			Toast.makeText(this, R.string.press_twotime_quit,
					Toast.LENGTH_SHORT).show();
			touchTime = currentTime;
		} else {

			isCreate = false;

			// The flag keeps the teardown from running twice in one process, even if the menu is
			// created and left again.
			if (!Intents.isDeInitLib) {
				SCDevice.getInstance().deInitP2P();

				DBhelper.getInstance(this).destroy();
				SCDevice.getInstance().destroyAll();
				DevicesManager.getInstance().deleteAllDevices();

				Intents.isDeInitLib = true;
			}

			// Only the second press reaches the default Back handling, which finishes the
			// activity.
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu);

		isCreate = true;

		mHandler = new ProcessHandler(this);
		setHeadListener();

		ListView listview_menu = (ListView) findViewById(R.id.mainmenulistview);
		// The adapter constructor fills listText and listImage here, before the click listener can
		// read them.
		listview_menu.setAdapter(new MainMenuAdapter(this));
		listview_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int menuid, long id) {
				Intent intent;
				// Positions follow the order in which the adapter adds rows: live, playback,
				// record, images, devices, then the help entry.
				switch (menuid) {
					case 0:
						intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClass(MainActivity.this, LiveActivity.class);
						startActivity(intent);
						break;
					case 1:
						startActivity(new Intent(MainActivity.this,
								PlaybackVideosActivity.class));
						break;
					case 2:
						startActivity(new Intent(MainActivity.this,
								RecordManagerActivity.class));
						break;
					case 3:
						startActivity(new Intent(MainActivity.this,
								SnapShotManagerActivity.class));
						break;
					case 4:
						startActivity(new Intent(MainActivity.this,
								DeviceManagerActivity.class));
						break;
					case 5:
						// The row at this position is chosen by its title; with the six rows the
						// adapter adds, listText.get(5) is the help title, so AboutActivity opens.
						if (getString(R.string.menu_alarm_title).equals(
								listText.get(menuid))) {
							startActivity(new Intent(MainActivity.this,
									AlarmManagerActivity.class));

						} else if (getString(R.string.menu_config_title)
								.equals(listText.get(menuid))) {
							startActivity(new Intent(MainActivity.this,
									ConfSelDeviceActivity.class));

						} else if (getString(R.string.menu_help_title)
								.equals(listText.get(menuid))) {
							startActivity(new Intent(MainActivity.this,
									AboutActivity.class));
						}
						break;
					case 6:
						if (getString(R.string.menu_config_title).equals(
								listText.get(menuid))) {
							startActivity(new Intent(MainActivity.this,
									ConfSelDeviceActivity.class));

						} else if (getString(R.string.menu_help_title)
								.equals(listText.get(menuid))) {
							startActivity(new Intent(MainActivity.this,
									AboutActivity.class));
						}
						break;
					case 7:
						startActivity(new Intent(MainActivity.this,
								AboutActivity.class));
						break;
				}
			}
		});

		// Runs once per process: the library is started, saved devices are loaded from the
		// database, and the push service binds them again.
		if (!Intents.isInitLib) {
			// initlib.
			AppUtil.init(this);
			AppUtil.loadAllDevicesFromDB(this);
			// the push callback cleared the bindings: the saved devices that use push bind again
			startService(new Intent(Intents.ACTION_REGISTER_GCM_ONBOOT).setClass(this, PushRegisterIntentService.class));

			Intents.isInitLib = true;
		}

		// Stored in static fields so other screens can read the screen size without a Context.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
	}

	static class ProcessHandler extends Handler {
		WeakReference<MainActivity> mWeakReference;

		public ProcessHandler(MainActivity activity) {
			mWeakReference = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only EXIT_APP is handled, and it ends the whole process; other message codes are
			// ignored.
			switch (msg.what) {
				// exit request
				case Intents.EXIT_APP:
					System.exit(0);
			}
		}
	}

	class MainMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		/**
		 * Clearing first keeps a second adapter from appending a second copy of every row to the
		 * shared lists.
		 */
		public MainMenuAdapter(Context context) {
			listText.clear();
			listImage.clear();
			mInflater = LayoutInflater.from(context);

			listText.add(getString(R.string.menu_live_title));
			listText.add(getString(R.string.menu_playback_title));
			listText.add(getString(R.string.menu_record_title));
			listText.add(getString(R.string.menu_images_title));
			listText.add(getString(R.string.menu_device_title));
			listText.add(getString(R.string.menu_help_title));

			listImage.add(R.drawable.menu_live);
			listImage.add(R.drawable.menu_playback);
			listImage.add(R.drawable.menu_record);
			listImage.add(R.drawable.menu_image);
			listImage.add(R.drawable.menu_device);
			listImage.add(R.drawable.menu_about);
		}

		@Override
		public int getCount() {
			return listText.size();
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
		public View getView(int index, View convertview, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertview == null) {
				convertview = mInflater.inflate(R.layout.menulist, null);

				holder = new ViewHolder();
				holder.menuIcon = (ImageView) convertview
						.findViewById(R.id.icon);
				holder.menuText = (TextView) convertview.findViewById(R.id.text);

				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}

			// Icon and text are read at the same index, which relies on the two lists being filled
			// in the same order.
			holder.menuIcon.setImageResource(listImage.get(index));

			holder.menuText.setText(listText.get(index));

			return convertview;
		}

		class ViewHolder {
			ImageView menuIcon;
			TextView menuText;
		}
	}
}
