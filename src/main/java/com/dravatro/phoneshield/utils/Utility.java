/*
 * Static device helpers: charger state, keyguard state, locking through the device admin receiver,
 * a reflective check for a PIN or password lock, and permission checks and requests.
 * WarningService calls isPermissionDenied before it vibrates or uses the camera.
 */
package com.dravatro.phoneshield.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.dravatro.phoneshield.receiver.AdminReceiver;

import java.lang.reflect.Method;

public class Utility {

    public static boolean isConnected(Context context){
        // A null receiver registers nothing; the call only returns the last sticky battery
        // broadcast.
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 stays when there is no broadcast or extra, and it matches neither AC nor USB, so the
        // result is false; wireless charging also gives false.
        int plugged = -1;
        if (intent != null) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        return ((plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB));
    }

    public static boolean isScreenLocked(Context context){
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static void lockScreen(Context context){
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context, AdminReceiver.class);
        // Without an active admin nothing happens and the screen stays as it is.
        boolean active = policyManager.isAdminActive(componentName);
        if(active){
            policyManager.lockNow();
        }
    }

    /**
     * Any failure to find, build or call the internal class returns false.
     */
    public static boolean isDeviceSecured(Context context){
        String LOCKSCREEN_UTILS = "com.android.internal.widget.LockPatternUtils";
        try {
            Class<?> lockUtilsClass = Class.forName(LOCKSCREEN_UTILS);
            Object lockUtils = lockUtilsClass.getConstructor(Context.class).newInstance(context);
            Method method = lockUtilsClass.getMethod("getActivePasswordQuality");
            int lockProtectionLevel = (Integer) method.invoke(lockUtils);
            // Numeric quality or higher counts as secured; lower qualities, such as none or a
            // pattern, give false.
            if (lockProtectionLevel >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isPermissionDenied(Context context, @NonNull String permission){
        // Only a plain PERMISSION_DENIED gives true; an app-op denial gives false.
        @PermissionChecker.PermissionResult int checkPermission = PermissionChecker.checkSelfPermission(context, permission);
        return (checkPermission == PermissionChecker.PERMISSION_DENIED);
    }

    public static void requestPermission(Activity activity, @NonNull String permission, int requestCode){
        // Asks for one permission; the result reaches the activity's permission callback with
        // requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
