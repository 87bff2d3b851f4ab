/*
 * Calls static methods of android.os.tniuds.TniudsUtils through reflection, looking up the class
 * and the method by name on every call. Each wrapper that takes a Context hands the vendor method
 * the application context and turns its result into a Boolean. It also catches any Throwable, logs
 * it and returns false, so a missing class, a missing method or a failing call reaches the caller
 * as false. isAvailable only checks that the class can be loaded. The two reboot wrappers differ
 * only in the method name they give invokeReboot.
 */
package com.brivivik.dpp.hardware

import android.content.Context
import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import java.lang.reflect.Method

/**
 * Wrapper for the vendor class `android.os.tniuds.TniudsUtils`.
 * It is called only via reflection so the app still runs where the class is absent.
 */
object TniudsBoard {
    private const val TAG = "TniudsBoard"
    private const val CLASS = "android.os.tniuds.TniudsUtils"

    /**
     * Class.forName also initializes the class, and any Throwable, including a linkage error,
     * counts as the class being absent.
     */
    fun isAvailable(): Boolean =
        try {
            Class.forName(CLASS)
            true
        } catch (_: Throwable) {
            false
        }

    /** `TniudsUtils.getWifiConnectedState`. */
    fun isWifiConnected(context: Context): Boolean =
        try {
            // Passing a null receiver to invoke works only for a static method. For any other
            // method the exception is caught and false is returned, and a null or non-Boolean
            // result also becomes false.
            val cls = Class.forName(CLASS)
            val m: Method = cls.getMethod("getWifiConnectedState", Context::class.java)
            (m.invoke(null, context.applicationContext) as? Boolean) ?: false
        } catch (e: Throwable) {
            Log.w(TAG, "getWifiConnectedState failed: ${e.message}")
            false
        }

    /**
     * `TniudsUtils.setWifiConnectedState(Context, boolean)` — board-level Wi-Fi on/off.
     */
    fun setWifiEnabled(context: Context, enabled: Boolean): Boolean =
        try {
            val cls = Class.forName(CLASS)
            // Boolean.TYPE and Integer.TYPE select the primitive boolean and int parameters. The
            // boxed classes would not match, and getMethod would throw NoSuchMethodException.
            val m: Method = cls.getMethod(
                "setWifiConnectedState",
                Context::class.java,
                java.lang.Boolean.TYPE,
            )
            // Here a null or non-Boolean result reports false, which is stricter than the check in
            // connectWifi.
            val ok = (m.invoke(null, context.applicationContext, enabled) as? Boolean) ?: false
            Log.i(TAG, "setWifiConnectedState($enabled) => $ok")
            ok
        } catch (e: Throwable) {
            Log.w(TAG, "setWifiConnectedState failed: ${e.message}")
            false
        }

    /**
     * `TniudsUtils.connectWifi(Context, String ssid, String pwd, int WifiPwdType)`.
     * A non-Boolean result counts as success.
     */
    fun connectWifi(
        context: Context,
        ssid: String,
        password: String,
        pwdType: Int = DppPreferences.DEFAULT_WIFI_PWD_TYPE,
    ): Boolean {
        // The SSID is trimmed, and a blank SSID returns false before the vendor class is touched.
        // The password is passed on exactly as given.
        val s = ssid.trim()
        if (s.isEmpty()) return false
        return try {
            val cls = Class.forName(CLASS)
            val m: Method = cls.getMethod(
                "connectWifi",
                Context::class.java,
                String::class.java,
                String::class.java,
                Integer.TYPE,
            )
            // With != false, true, null and any non-Boolean result all count as success, and only
            // an explicit false fails. For example, a void method returns null through invoke, so
            // ok is true.
            val ok = (m.invoke(
                null,
                context.applicationContext,
                s,
                password,
                pwdType,
            ) as? Boolean) != false
            // The log line records the SSID and the password type but not the password.
            Log.i(TAG, "connectWifi(ssid=$s, type=$pwdType) => $ok")
            ok
        } catch (e: Throwable) {
            Log.w(TAG, "connectWifi failed: ${e.message}")
            false
        }
    }

    /** `TniudsUtils.rebootSystemByAndroid`. */
    fun rebootSystemByAndroid(context: Context): Boolean =
        invokeReboot(context, "rebootSystemByAndroid")

    /** `TniudsUtils.rebootSystemByMcu`. */
    fun rebootSystemByMcu(context: Context): Boolean =
        invokeReboot(context, "rebootSystemByMcu")

    /**
     * methodName must name a public static method that takes a single Context. The result is read
     * as in setWifiEnabled, so anything but true gives false.
     */
    private fun invokeReboot(context: Context, methodName: String): Boolean {
        return try {
            val cls = Class.forName(CLASS)
            val m: Method = cls.getMethod(methodName, Context::class.java)
            val ok = (m.invoke(null, context.applicationContext) as? Boolean) ?: false
            Log.i(TAG, "$methodName => $ok")
            ok
        } catch (e: Throwable) {
            Log.w(TAG, "$methodName failed: ${e.message}")
            false
        }
    }
}
