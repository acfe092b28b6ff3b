/*
 * Stand-in for the GooLink SDK's Application base class (com.goolink.comm.ContextUtil), which
 * util/CrashApplication extends. The stand-in SDK needs no set-up here.
 */
package com.goolink.comm;

import android.app.Application;

public class ContextUtil extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
