package com.dallatia.rxcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dallatia.rxcam.db.DBOpenHelper;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;
import com.example.gooanliansdk.GooLinkClient;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a fresh app process (Robolectric keeps static state between tests), saved
 * devices logged in through the app's own start-up path, and waiting on the stand-ins' threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** As after a fresh install and process start: no library, no devices, an empty database. */
	public static void freshProcess() {
		Context context = RuntimeEnvironment.getApplication();
		DBhelper.getInstance(context).destroy();
		if (DBOpenHelper.DATABASE_NAME != null) {
			new File(DBOpenHelper.DATABASE_NAME).delete();
		}
		DevicesManager.getInstance().deleteAllDevices();
		DevicesManager.getInstance().setAddDevHandler(null);
		DevicesManager.getInstance().setPlayHandler(null);
		StubDvr.sdkDestroy();
		GooLinkClient.cleanGooLink();
		Intents.isInitLib = false;
		Intents.isDeInitLib = false;
		AppUtil.init(context);
		Intents.isInitLib = true;
	}

	/**
	 * Saves a device by IP as the device form stores it, then logs in every saved device through
	 * AppUtil.loadAllDevicesFromDB, as the app does at start, and waits until this one is online.
	 */
	public static EyeHomeDevice saveAndLogin(String name, String ip, int port, String user,
			String password, int channels) {
		Context context = RuntimeEnvironment.getApplication();
		AppUtil.initDBPath(context);
		DBhelper.getInstance(context).getSqlDB().execSQL(
				"insert into dvr_usr values(null,?,?,?,?,?,?,'','0','','0')",
				new Object[] { name, ip, port, user, password, channels });
		DevicesManager.getInstance().deleteAllDevices();
		AppUtil.loadAllDevicesFromDB(context);
		final EyeHomeDevice device = find(name);
		waitUntil(device::isLogined);
		return device;
	}

	public static EyeHomeDevice find(String name) {
		EyeHomeDevice[] devices = DevicesManager.getInstance().getAllDevices();
		for (int i = 0; devices != null && i < devices.length; i++) {
			EyeHomeDevice device = devices[i];
			if (device.getDeviceName().equals(name)) {
				return device;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
