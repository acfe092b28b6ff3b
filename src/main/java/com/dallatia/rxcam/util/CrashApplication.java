package com.dallatia.rxcam.util;

import com.dallatia.rxcam.db.ApplicationAttr;
import com.goolink.comm.ContextUtil;

import java.io.File;

public class CrashApplication extends ContextUtil {
	@Override
	public void onCreate() {
		super.onCreate();

		ApplicationAttr.setRecordVideoDir("/rxcam");
		ApplicationAttr.setSnapshotImageDir("/rxcam");
		ApplicationAttr.setCrashLogSaveDir("/rxcam");
		new File(ApplicationAttr.getRecordVideoDir()).mkdirs();
		new File(ApplicationAttr.getSnapshotImageDir()).mkdirs();
		new File(ApplicationAttr.getCrashLogSaveDir()).mkdirs();

		// CrashHandler is installed only after ContextUtil's own onCreate has run.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

	}

}
