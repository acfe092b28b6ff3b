package com.dallatia.rxcam.updateversion;

import android.content.Context;

import java.io.IOException;

/**
 * Checks the version server for a newer release.
 */
public class UpdateManager {

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Downloads the version file; throws when the server cannot be reached.
	 */
	public void versionFileDownload(String url) throws IOException {
	}

	/**
	 * Compares the downloaded version with the installed one.
	 */
	public void checkUpdate() {
	}

	public void showUpdateDialog(int resId) {
	}
}
