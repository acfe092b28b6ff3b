package com.dallatia.rxcam.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dallatia.rxcam.db.ApplicationAttr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions, writes a crash report into ApplicationAttr's crash-log directory
 * and then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getSimpleName();

	private static CrashHandler crashHandler = null;

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (crashHandler == null) {
			crashHandler = new CrashHandler();
		}
		return crashHandler;
	}

	/**
	 * Installs this handler as the default one. A second call keeps the handler found by the
	 * first, so the exception is never handed back to this handler.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			printWriter.println(getDeviceInfo());
			printWriter.println("thread=" + thread.getName());
			ex.printStackTrace(printWriter);
			printWriter.close();
			saveCrashInfo2File(writer.toString());
		} catch (Throwable t) {
			// The report must not stop the exception from being handed on.
			Log.e(TAG, "can't write crash report", t);
		}

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private String getDeviceInfo() {
		StringBuilder info = new StringBuilder();
		if (mContext != null) {
			try {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0);
				info.append("package=").append(pi.packageName).append('\n');
				info.append("versionName=").append(pi.versionName).append('\n');
				info.append("versionCode=").append(pi.versionCode).append('\n');
			} catch (PackageManager.NameNotFoundException e) {
				info.append("package=").append(mContext.getPackageName()).append('\n');
			}
		}
		info.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
		info.append("model=").append(Build.MODEL).append('\n');
		info.append("release=").append(Build.VERSION.RELEASE).append('\n');
		info.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		return info.toString();
	}

	/**
	 * Writes info into a file named after the current time in the crash-log directory. Does
	 * nothing while that directory is not set.
	 */
	public static void saveCrashInfo2File(String info) {
		String dir = ApplicationAttr.getCrashLogSaveDir();
		if (dir == null) {
			Log.e(TAG, "crash log dir not set: " + info);
			return;
		}

		File logDir = new File(dir);
		logDir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
		File logFile = new File(logDir, "crash-" + time + ".log");

		FileWriter writer = null;
		try {
			// Appends, so two reports within the same millisecond both survive.
			writer = new FileWriter(logFile, true);
			writer.write(time);
			writer.write('\n');
			writer.write(info);
			writer.write('\n');
		} catch (IOException e) {
			Log.e(TAG, "can't write " + logFile, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
