package com.dravatro.phoneshield.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravatro.phoneshield.fragment.MainFragment;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.service.WarningService;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

public class ShieldReceiver extends BroadcastReceiver {
    private static final String SELF_BR = "self_br";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            LogUtils.d(action);
            // Only acts while avoid_shutdown is set and a mode is active.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                boolean avoidShutdown = SharePreferenceUtils.getBoolean(context, "avoid_shutdown", false);
                int modeOn = SharePreferenceUtils.getInt(context, "mode_activated", -1);
                if (avoidShutdown && modeOn != -1) {
                    //avoid call stack
                    boolean self = intent.getBooleanExtra(SELF_BR, false);
                    if (!self) {
                        Intent shutdown = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        shutdown.putExtra(SELF_BR, true);
                        context.sendBroadcast(shutdown);
                    }
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                int mode = SharePreferenceUtils.getInt(context, "mode_activated", -1);
                if (mode == 3) {
                    context.startService(new Intent(context, WarningService.class));
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // A pending charger mode becomes active once power connects, and the waiting state
                // is cleared first.
                int waitingMode = SharePreferenceUtils.getInt(context, "mode_waiting", -1);
                if (waitingMode == 3) {
                    SharePreferenceUtils.putInt(context, "mode_waiting", -1);
                    SharePreferenceUtils.putInt(context, "mode_activated", 3);
                    context.startService(new Intent(context, ShieldService.class));
                    MainFragment.getInstance().dismissDialogFromService(3);
                } else {
                    int modeOn = SharePreferenceUtils.getInt(context, "mode_activated", -1);
                    boolean auto = SharePreferenceUtils.getBoolean(context, "enabled_turn_on_automatically", false);
                    // With nothing waiting or active in auto mode, the sensor service is stopped
                    // and the auto check chain is restarted instead.
                    if (waitingMode == -1 && modeOn == -1 && auto) {
                        context.stopService(new Intent(context, ShieldService.class));
                        AlarmManagerReceiver.makeScheduleAutoMode(context);
                    }
                }
            }
        }
    }
}
