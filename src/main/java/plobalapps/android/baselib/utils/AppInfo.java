/*
 * Reads the app's versionName once and caches it, finding the Application through the framework's
 * ActivityThread by reflection, so no context has to be passed in.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.Method;

/**
 * Facts about the installed app. getCodeVersion() is the package's versionName, sent to the
 * platform as the "Code-Version" header.
 */
public class AppInfo {

    public static AppInfo instance = new AppInfo();

    private String codeVersion;

    public String getCodeVersion() {
        if (codeVersion == null) {
            Context appContext = currentApplication();
            // Nothing is cached on this path or on an exception, so a later call tries again; only
            // a successful lookup is stored.
            if (appContext == null) {
                return "";
            }
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                codeVersion = info.versionName != null ? info.versionName : "";
            } catch (Exception e) {
                return "";
            }
        }
        return codeVersion;
    }

    // The running Application, as the framework's ActivityThread knows it.
    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            // currentApplication is static, so it is invoked with a null receiver.
            return (Context) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
