/*
 * Static helpers for the camera app, centred on start-up and device access. init wires the device
 * layer and P2P stacks and creates the shared push callback. initDBPath and loadAllDevicesFromDB
 * bring the database path and the saved device list into DevicesManager, then start one login
 * thread per device. copyP2PAssets mirrors a bundled asset tree into private storage once. The
 * rest convert or check IP addresses, byte arrays and strings, build timestamped media file names,
 * classify DDNS IDs by prefix, test channel-right bits and keep at most one alarm dialog in the
 * shared mAlertDialog field.
 */
package com.dallatia.rxcam.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.example.gooanliansdk.GooLinkClient;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.activity.LiveActivity;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.service.PushServiceCallBack;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class AppUtil {
	/**
	 * Created by init from the application context; null until init has run.
	 */
	public static PushServiceCallBack mPushServiceCallBack;
	public static AlertDialog mAlertDialog;

	/**
	 * Reads the dbpath key from program.properties in the app assets. If the file can't be opened
	 * or lacks the key, the path is set to null, and loadAllDevicesFromDB calls this again on its
	 * next run.
	 */
	public static void initDBPath(Context context) {
		// 获取数据库存放的路径
		Properties property = new Properties();
		try (InputStream is = context.getAssets().open("program.properties")) {
			property.load(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String eyehomedbdir = property.getProperty("dbpath");
		// 设置DB路径
		ApplicationAttr.setEyehomedbdir(eyehomedbdir);
		property.clear();
	}
	/**
	 * Builds a language-country tag from the default locale, e.g. en-US; a locale with no country
	 * gives a trailing dash, as in en-.
	 */
	public static final String getLocaleLanguage() {
		Locale locale = Locale.getDefault();
		return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
	}
	/**
	 * 从数据库加载当前用户设备信息
	 */
	public static void loadAllDevicesFromDB(Context context) {
		// The path is loaded lazily, so callers need not run initDBPath first.
		if (ApplicationAttr.getEyehomedbdir() == null
				|| ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")) {

			initDBPath(context);
		}

		DBhelper dbhelper = DBhelper.getInstance(context);

		final DevicesManager devManager = DevicesManager.getInstance();

		// Devices already held by the manager take priority; the database is read only when the
		// manager has none, and if it also returns null nothing is logged in.
		EyeHomeDevice[] devs = devManager.getAllDevices();

		if (devs == null || devs.length == 0) {
			devs = dbhelper.getAllDevices();
			if (devs == null) {
				dbhelper.close();
				return;
			}
		}

		devManager.insertDevices(devs);

		for (int i = 0; i < devs.length; i++) {
			final int index = i;
			final EyeHomeDevice[] devices = devs;
			// One thread per device, so a slow or failing login holds up neither the others nor
			// the caller; this method returns before any login ends.
			new Thread() {
				public void run() {
					EyeHomeDevice dev = devices[index];
					// A DDNS-ID device of type TYPE_DDNSID pairs its ID with AppendUniqueString,
					// any other DDNS-ID device pairs its ID with its port, and a device without
					// one pairs its IP with its port.
					int dvrid = dev.isUseDDNSid() ? dev.getP2pType() == ApplicationAttr.TYPE_DDNSID ? SCDevice
							.getInstance().getDeviceId(dev.getDdnsid(),
									ApplicationAttr.AppendUniqueString) : SCDevice.getInstance()
							.getDeviceId(dev.getDdnsid(),
									String.valueOf(dev.getDevicePort())) : SCDevice
							.getInstance().getDeviceId(dev.getDeviceIP(),
							String.valueOf(dev.getDevicePort()));

					dev.setDvrId(dvrid);

					// An earlier login thread for this device is asked to stop and polled once a
					// second until it is no longer running, so the new login doesn't overlap it;
					// an interrupted sleep is ignored and polling goes on.
					while (dev
							.isLoginThreadRunning()) {
						dev
								.setLoginThreadStop(true);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}

					// Reset before logging in so the stop request aimed at the old thread is not
					// left set.
					dev.setLoginThreadStop(false);

					// Only a -1 result changes the logged-in flag here, setting it to false.
					if (devManager.deviceLogin(dev) == -1) {
						dev.setLogined(false);
					}

				}
			}.start();
		}
		dbhelper.close();
	}

	public static void showAlarmDialog(final Context context,
			final String deviceName, final int channel, String message,
			final int index, String Title) {
		// Any dialog still showing is dismissed first, so only the newest alarm is on screen and
		// tracked.
		hidemAlertDialog();

		mAlertDialog = new AlertDialog.Builder(context)
				// title
				.setTitle(Title)
				// message
				.setMessage(message)
				// 肯定按钮
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("push", true);
								bundle.putString("devicename", deviceName);
								bundle.putInt("channel", channel);
								bundle.putInt("alarmindex", index);
								i.putExtras(bundle);
								i.setClass(context, LiveActivity.class);
								// SINGLE_TOP reuses a LiveActivity already at the top of the task,
								// which then gets these extras through onNewIntent instead of a
								// new instance being created.
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								context.startActivity(i);
							}
						})
				// 否定按钮
				.setNegativeButton(R.string.cancel, null).show();
	}

	public static void hidemAlertDialog() {
		if (mAlertDialog != null) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
		}

	}

	public static String byteToIPStr(byte[] addr) {
		String IPStr = "";
		try {
			if (addr != null && addr.length != 0) {
				InetAddress address = InetAddress.getByAddress(addr);
				IPStr = address.getHostAddress();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return IPStr;
	}

	public static final boolean IPisCorrect(String str) {
		Pattern p = Pattern
				.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$");
		return p.matcher(str).matches();
	}

	/**
	 * getByName parses a literal address directly but may run a DNS lookup for a host name; null
	 * or empty input and names that don't resolve give null.
	 */
	public static byte[] IPStrToByte(String str) {
		InetAddress mInetAddress = null;
		if (str == null || str.equals("")) {
			return null;
		}
		try {
			mInetAddress = InetAddress.getByName(str);
			return mInetAddress.getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 检测字符串是否由字母和数字组成(a-zA-Z0-9)
	 * 
	 * @param content
	 * @return
	 */
	public static boolean checkStrIsNumChar(String content) {
		// Null is false, and since + needs at least one character, so is the empty string.
		if (content == null)
			return false;
		else
			return content.matches("[0-9a-zA-Z]+");
	}

	/**
	 * 检测是否是数字(0-9)
	 * 
	 * @param numStr
	 * @return
	 */
	public static boolean checkStrIsNum(String numStr) {
		if (numStr == null)
			return false;
		else
			return numStr.matches("[0-9]+");
	}

	/**
	 * True only when an active network exists and reports itself available.
	 */
	public static final boolean checkNetWorkStatus(Context context) {
		boolean netStatus = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			netStatus = activeNetworkInfo.isAvailable();
		}
		return netStatus;
	}

	/**
	 * Looks only at the top activity of the most recent task: true when it belongs to another
	 * package, false when it is this app's or when no task is returned.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Doubles each single quote for use inside a quoted SQLite literal, e.g. O'Neil becomes
	 * O''Neil; a null argument throws NullPointerException.
	 */
	public static String sqliteEscape(String keyWord) {
		return keyWord.replace("'", "''");
	}

	/**
	 * Attaches the data updater before SCDevice.init, then starts the VVSEE P2P stack, the GooLink
	 * client and the TUTK P2P stack; the push callback gets the application context so it won't
	 * keep a calling Activity alive.
	 */
	public static void init(Context context) {
		SCDevice device = SCDevice.getInstance();
		device.setDataUpdater(DataUpdater.getInstance());
		device.init();
		SCDevice.getInstance().initP2P("", ApplicationAttr.P2P_TYPE_VVSEE); 
		GooLinkClient.initGooLink(context);
		SCDevice.getInstance().initP2P("", ApplicationAttr.P2P_TYPE_TUTK); 
		mPushServiceCallBack = new PushServiceCallBack(context.getApplicationContext());
	}
	
	public static String getMediaFileName(String mediatype,String devicename){ 
		String filename = "";
		String year = "";
		String month = "";
		String filenameprefix = "";
		String day = "";
		String hour = "";
		String minute = "";
		String second = "";
		Calendar calendar = Calendar.getInstance();   
		year = String.valueOf(calendar.get(Calendar.YEAR));     
		// Calendar months start at 0, hence the +1; every field but the year is then padded to two
		// digits, e.g. month index 8 becomes 9 and then 09.
		month = String.valueOf(calendar.get(Calendar.MONTH)+1);    
		day = String.valueOf(calendar.get(Calendar.DATE));
		hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)); 
		minute = String.valueOf(calendar.get(Calendar.MINUTE));
		second = String.valueOf(calendar.get(Calendar.SECOND));
		month = month.length() < 2 ? "0" + month : month;
		day = day.length() < 2 ? "0" + day : day;
		hour = hour.length() < 2 ? "0" + hour : hour;
		minute = minute.length() < 2 ? "0" + minute : minute;
		second = second.length() < 2 ? "0" + second : second;
		filenameprefix = year + "_" + month + "_" + day +  "_" + hour + "_" + minute + "_" + second;
		// The device name follows the seconds with no separator, so seconds 03 and name cam1 end
		// in _03cam1.264 for VIDEO; any other media type returns an empty string.
		if(mediatype.equals("VIDEO"))
		  filename = filenameprefix + devicename.trim() + ".264"; 
		else if(mediatype.equals("IMAGE"))
		  filename = filenameprefix + devicename.trim() + ".png";
		return filename;
	}
	 public static void copyP2PAssets(Context context){ 
		 
		 File configuration = null;
		 // getDir creates or opens a private app directory. The install asset tree is copied into
		 // it with overwrite on while no configuration entry exists there, so files left by an
		 // earlier partial copy are replaced.
		 File file = context.getDir("",Context.MODE_PRIVATE);  
		 	try{
		 		configuration = new File(file.getAbsolutePath()+File.separator + "configuration");
			}catch(Exception e){
				e.printStackTrace();
			}
			if(configuration == null || !configuration.exists()){
				  copyDirContentsToLocation(context.getAssets(), "install", file, true);
			}
		  
	   }
	  
	   /**
	    * Walks the asset tree depth first: a path that lists no children is copied as a file,
	    * otherwise each child goes to the matching path below toPath. An IOException becomes an
	    * IllegalArgumentException, which reaches the caller of copyP2PAssets unchecked.
	    */
	   private static void copyDirContentsToLocation(
				AssetManager assetManager, String fromAssetPath,
				File toPath, boolean overwrite) {
			 
				try {
					String[] fileNames =
							assetManager.list(fromAssetPath);
					if(fileNames.length == 0)
						copyFromAssets(assetManager, fromAssetPath, toPath,
								overwrite);
					else
					for (String fileName : fileNames) {
						copyDirContentsToLocation(assetManager, fromAssetPath + "/" + fileName,
									new File(toPath + "/" + fileName), overwrite);
					}
				} catch (IOException ex) {
					throw new IllegalArgumentException(
							"Could not get assets from directory " + fromAssetPath, ex);
				}
		}
		private static void copyFromAssets(AssetManager assetManager, String fromAssetPath,
				File toPath, boolean overwrite) {
			// An existing file is kept only when overwrite is false; parent folders are made first
			// so nested asset paths can be written.
			if (toPath.exists()&& !overwrite)
				return;
			toPath.getParentFile().mkdirs();
			try {
				InputStream in = new BufferedInputStream(assetManager.open(fromAssetPath, AssetManager.ACCESS_STREAMING));
				OutputStream out =
						new BufferedOutputStream(new FileOutputStream(toPath));
				byte[] buff = new byte[10240];
				int read = 0;  
				// read returns -1 at the end of the asset, ending the loop; each chunk holds up to
				// 10240 bytes.
				while((read = in.read(buff)) >= 0) {
					out.write(buff, 0, read);
				}
				out.close();
				in.close();
			} catch (IOException ex) {
				throw new IllegalArgumentException("Could not write file to " + toPath, ex);
			}
		}
	
	
    /**
     * Decodes as UTF-8 and trims, which also drops NUL padding because trim removes every char up
     * to space, e.g. cam followed by two zero bytes gives cam; null or empty input gives an empty
     * string.
     */
    public static String byteToUTF8Str(byte[] value) {
    	if (value == null || value.length == 0) {
    		return "";
    	}
    	
    	String text = "";
    	try {
    		text = new String(value, "UTF-8").trim();
		} catch (Exception e) {
		}
    	
    	return text;
    }
	
	/**
	 * Classifies by the first two characters, or three for the VV family: FLAG_LT_P2P gives
	 * LANGTAO, FLAG_DDNSID gives TYPE_DDNSID, FLAG_VV_P2P_T gives VVSEE when the first three match
	 * FLAG_VV_P2P and TUTK otherwise, and any other prefix gives TUTK. Null or empty gives -1, and
	 * a one-character ID is compared whole.
	 */
	public static int checkDDNSIDType(String ddnsID) {
		int ddnsIDType = ApplicationAttr.P2P_TYPE_LANGTAO;
		if (ddnsID != null && !ddnsID.equals("")) {
			String temp = ddnsID.length() < 2 ? ddnsID : ddnsID.substring(0, 2);
			if (temp.equals(ApplicationAttr.FLAG_LT_P2P)) {
				ddnsIDType = ApplicationAttr.P2P_TYPE_LANGTAO;
			} else if (temp.equals(ApplicationAttr.FLAG_DDNSID)) {
				ddnsIDType = ApplicationAttr.TYPE_DDNSID;
			} else if (temp.equals(ApplicationAttr.FLAG_VV_P2P_T)) {
				if (ddnsID.length() > 2) {
					temp = ddnsID.substring(0, 3);
					if (temp.equals(ApplicationAttr.FLAG_VV_P2P)) {
						ddnsIDType = ApplicationAttr.P2P_TYPE_VVSEE;
					} else {
						ddnsIDType = ApplicationAttr.P2P_TYPE_TUTK;
					}
				} else {
					ddnsIDType = ApplicationAttr.P2P_TYPE_TUTK;
				}
			} else {
				ddnsIDType = ApplicationAttr.P2P_TYPE_TUTK;
			}
		} else {
			ddnsIDType = -1;
		}
		return ddnsIDType;
	}
	
	/**
	 * Bit n of channelright grants channel n, e.g. rights 5 (binary 101) allow channels 0 and 2
	 * but not 1; channels outside 0 to 32 are refused.
	 */
	public static boolean checkChannelRight(long channelright, int channel) {
		if (channel >= 0 && channel <= 32 && (channelright >> channel & 0x1L) == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when the default locale is zh-CN or zh-TW.
	 */
	public static boolean isLunarSetting() {
		String lang = getLocaleLanguage();
		if (lang != null) {
			if (lang.trim().equals("zh-CN") || 
					lang.trim().equals("zh-TW")) {
				return true;
			}
		}
		
		return false;
	}
	
    /**
     * Sorts ascending in place: each outer pass carries the smallest remaining value down to index
     * i, e.g. 3,1,2 becomes 1,3,2 after the first pass and 1,2,3 after the second; empty and
     * one-element arrays are left as they are.
     */
    public static void BubbleSort(int[] numbers) {
		int temp;  // 記錄暫時中間值
		int size = numbers.length; // 數組大小
		for (int i = 0; i < size; i++) {
			for (int j = size - 1; j > i; j--) {
				if (numbers[j - 1] > numbers[j]) // 交換兩數的位置
				{
					temp = numbers[j - 1];
					numbers[j - 1] = numbers[j];
					numbers[j] = temp;
				}
			}
		}
    }	
    
    /**
     * Writes status into usedpush of the dvr_usr row whose id is devID; an id with no row updates
     * nothing.
     */
    public static void saveDevicePushServiceStatus(Context context, int status, int devID) {
		DBhelper db = DBhelper.getInstance(context);
		String pushStatusUpdate = "update dvr_usr set usedpush='" + status + "'  where id='"
				+ devID + "'";
		db.getSqlDB().execSQL(pushStatusUpdate);
	}
	
	
}
