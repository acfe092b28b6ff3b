/*
 * Application subclass that, at process start, records NEON support when the CPU-detect library is
 * loaded, points video, snapshot and crash-log directories at one folder and creates it, then
 * installs the crash handler with the application context.
 */
package com.dallatia.rxcam.util;

import com.dallatia.rxcam.CpuFeatureDetect;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.goolink.comm.ContextUtil;

import java.io.File;

public class CrashApplication extends ContextUtil {
	@Override
	public void onCreate() {
		super.onCreate();
		// before MobileAPI is first touched: its class chooses the codec library by this flag
		if (CpuFeatureDetect.isLoadLib) {
			ApplicationAttr.CPU_ENABLED_NEON = new CpuFeatureDetect().cpuSupportNeon() == 1;
		}

		ApplicationAttr.setRecordVideoDir("/rxcam");
		ApplicationAttr.setSnapshotImageDir("/rxcam");
		ApplicationAttr.setCrashLogSaveDir("/rxcam");
		new File(ApplicationAttr.getRecordVideoDir()).mkdirs();
		new File(ApplicationAttr.getSnapshotImageDir()).mkdirs();
		new File(ApplicationAttr.getCrashLogSaveDir()).mkdirs();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

	}

}
