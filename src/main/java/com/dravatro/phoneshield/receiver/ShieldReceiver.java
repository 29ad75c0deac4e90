/*
 * Reacts to three system broadcasts using the stored shield state. When the avoid-shutdown option
 * is on and a mode is active, a close-system-dialogs broadcast is answered with one more such
 * broadcast. Unplugging power in charger mode starts WarningService. Plugging in either arms a
 * charger mode that was waiting for it or, when nothing is waiting or active and auto is on, stops
 * the sensor service and schedules the one-minute auto check.
 */
package com.dravatro.phoneshield.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravatro.phoneshield.fragment.MainFragment;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.service.WarningService;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

public class ShieldReceiver extends BroadcastReceiver {
    /**
     * Extra marking the broadcast this receiver sends itself.
     */
    private static final String SELF_BR = "self_br";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            LogUtils.d(action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                boolean avoidShutdown = SharePreferenceUtils.getBoolean(context, Constants.AVOID_SHUTDOWN, false);
                int modeOn = SharePreferenceUtils.getInt(context, Constants.MODE_ACTIVATED, Constants.INVALID);
                if (avoidShutdown && modeOn != Constants.INVALID) {
                    //avoid call stack
                    boolean self = intent.getBooleanExtra(SELF_BR, false);
                    // The re-sent broadcast carries SELF_BR, so its own delivery sends nothing
                    // further; without this check every delivery would send another.
                    if (!self) {
                        Intent shutdown = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        shutdown.putExtra(SELF_BR, true);
                        context.sendBroadcast(shutdown);
                    }
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                int mode = SharePreferenceUtils.getInt(context, Constants.MODE_ACTIVATED, Constants.INVALID);
                if (mode == Constants.MODE_CHARGER) {
                    context.startService(new Intent(context, WarningService.class));
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                int waitingMode = SharePreferenceUtils.getInt(context, Constants.MODE_WAITING, Constants.INVALID);
                if (waitingMode == Constants.MODE_CHARGER) {
                    // Waiting becomes active: the waiting value is cleared, ACTIVATED is set, and
                    // the service is started, whose onStartCommand then sees an active mode and
                    // calls startMode. MainFragment is told to dismiss its charger dialog.
                    SharePreferenceUtils.putInt(context, Constants.MODE_WAITING, Constants.INVALID);
                    SharePreferenceUtils.putInt(context, Constants.MODE_ACTIVATED, Constants.MODE_CHARGER);
                    context.startService(new Intent(context, ShieldService.class));
                    MainFragment.getInstance().dismissDialogFromService(Constants.MODE_CHARGER);
                } else {
                    int modeOn = SharePreferenceUtils.getInt(context, Constants.MODE_ACTIVATED, Constants.INVALID);
                    boolean auto = SharePreferenceUtils.getBoolean(context, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
                    if (waitingMode == Constants.INVALID && modeOn == Constants.INVALID && auto) {
                        // Stopping the service also drops its auto sensors. The alarm a minute
                        // later finds power connected and offers charger mode if auto charger is
                        // enabled.
                        context.stopService(new Intent(context, ShieldService.class));
                        AlarmManagerReceiver.makeScheduleAutoMode(context);
                    }
                }
            }
        }
    }
}
