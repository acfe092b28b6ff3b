package com.dallatia.rxcam.util;

import com.goolink.comm.ContextUtil;

public class CrashApplication extends ContextUtil {
	@Override
	public void onCreate() {
		super.onCreate();

		// CrashHandler is installed only after ContextUtil's own onCreate has run.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

	}

}
