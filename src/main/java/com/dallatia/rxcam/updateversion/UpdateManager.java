package com.dallatia.rxcam.updateversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Xml;

import com.dallatia.rxcam.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Checks the version server for a newer release. The version file (update_version.xml) is plain
 * XML, an "update" element holding "version" (a versionCode), "name" (its versionName) and "url"
 * (where it is downloaded); it is newer when its versionCode is above the installed one (the
 * manifest's).
 */
public class UpdateManager {

	private Context mContext;
	private int mVersionCode;
	private String mVersionName;
	private String mDownloadUrl;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Downloads and reads the version file; throws when the server cannot be reached or the file
	 * cannot be read.
	 */
	public void versionFileDownload(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			HashMap<String, String> info = new HashMap<String, String>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					info.put(parser.getName(), parser.nextText().trim());
				}
			}
			mVersionCode = Integer.parseInt(info.get("version"));
			mVersionName = info.get("name");
			mDownloadUrl = info.get("url");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Compares the downloaded version with the installed one and says which is newer.
	 */
	public void checkUpdate() {
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (mVersionCode <= versionCode) {
			showUpdateDialog(R.string.soft_update_no);
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.menu_update_title)
				.setMessage(mContext.getString(R.string.soft_update_info, mVersionName))
				.setPositiveButton(R.string.soft_update_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mDownloadUrl)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public void showUpdateDialog(int resId) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.menu_update_title)
				.setMessage(resId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
