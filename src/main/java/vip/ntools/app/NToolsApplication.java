/*
 * Sets the QQ SDK permission flag once when the process starts and registers lifecycle callbacks
 * that receive events from every activity.
 */
package vip.ntools.app;

import app.bridge.QqActivityCallbacks;

import android.app.Application;

import com.tencent.tauth.Tencent;

public final class NToolsApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        Tencent.setIsPermissionGranted(true);
        registerActivityLifecycleCallbacks(new QqActivityCallbacks());
    }
}
