/*
 * One static, mutable settings object shared by the whole process; any code may replace it, and
 * the tests reset it to a new AppSettings.
 */
package plobalapps.android.baselib.utils;

/**
 * Holder of the app's configuration. It starts with default settings so that screens opened
 * before the init reply never see null; the init reply replaces or fills it.
 */
public class AppGlobals {

    public static AppSettings appConfig = new AppSettings();
}
