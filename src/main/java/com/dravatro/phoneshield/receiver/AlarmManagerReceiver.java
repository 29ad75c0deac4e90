/*
 * Handles every alarm the app schedules through one broadcast target, and its static methods
 * create those alarms. onReceive tells alarms apart by their extras in a fixed order: the dismiss
 * flag, then the auto flag, then a permission name. An intent with none of these is the nightly
 * reminder. The reminder and its morning dismissal repeat daily at 21:00 and 06:00, while the auto
 * check and the permission reminder fire once, a minute ahead. Shared preferences decide at
 * delivery time whether anything is shown or started.
 */
package com.dravatro.phoneshield.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dravatro.phoneshield.AutoDialogActivity;
import com.dravatro.phoneshield.MainActivity;
import com.dravatro.phoneshield.R;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.utils.ApplicationUtil;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;
import com.dravatro.phoneshield.utils.Utility;

import java.util.Calendar;

/**
 * Revived when user do not Turn on Shield stand by (if any)
 * Notify to user do it
 */
public class AlarmManagerReceiver extends BroadcastReceiver {
    /**
     * Each alarm kind has its own request code because PendingIntent matching ignores extras. With
     * a shared code, a later schedule would get back an earlier PendingIntent along with its old
     * extras.
     */
    private static final int REQUEST_NOTIFY = 200;
    /**
     * Own notification id, so posting again replaces the previous permission notice instead of
     * adding one.
     */
    private static final int NOTIFICATION_PERMISSION_ID = 202;
    private static final int REQUEST_DISMISS = 211;
    private static final int REQUEST_AUTO = 222;
    private static final int REQUEST_NOTIFY_PERMISSION_REQUIRED = 223;
    private static final String AUTO = "auto";
    /**
     * Minutes ahead for the one-shot auto and permission alarms.
     */
    private static final int TIME_DELAY = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once before dispatch because several branches use them. A missing MODE_ACTIVATED
        // reads as INVALID, meaning no mode is active.
        boolean auto = SharePreferenceUtils.getBoolean(context, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
        int modeOn = SharePreferenceUtils.getInt(context, Constants.MODE_ACTIVATED, Constants.INVALID);
        if (intent.getBooleanExtra(Constants.DISMISS_NOTIFICATION, false)) {
            dismissNotification(context);
        } else if (intent.getBooleanExtra(AUTO, false)) {
            if (auto) {
                // While a mode is active, only reschedule, so the check repeats every minute until
                // the shield is off.
                if (modeOn != Constants.INVALID) {
                    makeScheduleAutoMode(context);
                } else {
                    // All three auto sources default to enabled. Charger takes priority: if it is
                    // enabled and power is connected, the dialog offers charger mode. Otherwise
                    // the sensor service is started to watch motion or proximity. If neither
                    // applies, no further alarm is set.
                    boolean autoChagerEnabled = SharePreferenceUtils.getBoolean(context, Constants.ENABLED_AUTO_CHARGER, true);
                    boolean autoMotionEnabled = SharePreferenceUtils.getBoolean(context, Constants.ENABLED_AUTO_MOTION, true);
                    boolean autoProximityEnabed = SharePreferenceUtils.getBoolean(context, Constants.ENABLED_AUTO_PROXIMITY, true);
                    if (autoChagerEnabled && Utility.isConnected(context)) {
                        Intent dialog = new Intent(context, AutoDialogActivity.class);
                        dialog.putExtra(Constants.MODE_ACTIVATED, Constants.MODE_CHARGER);
                        ApplicationUtil.startActivity(context, dialog);
                    } else if (autoMotionEnabled || autoProximityEnabed) {
                        context.startService(new Intent(context, ShieldService.class));
                    }
                }
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra(Constants.PERMISSION_REQUIRED))) {
            String permission = intent.getStringExtra(Constants.PERMISSION_REQUIRED);
            if (Utility.isPermissionDenied(context, permission)) {
                notifyPermissionRequired(context, permission);
            }
        } else if (Constants.INVALID == modeOn && SharePreferenceUtils.getBoolean(context, Constants.ENABLED_NOTIFICATION, true) && !auto) {
            startNotification(context);
        }
    }


    /**
     * Schedules the next automatic activation check when auto mode is enabled
     *
     * @param context
     */
    public static void makeScheduleAutoMode(Context context) {
        // Skipped when automatic turn-on is off, so callers need not check it. Each call reuses
        // the REQUEST_AUTO PendingIntent, and set() with the same PendingIntent replaces its
        // pending alarm, leaving at most one auto check outstanding.
        boolean auto = SharePreferenceUtils.getBoolean(context, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
        if (auto) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, TIME_DELAY);
            Intent intent = new Intent(context, AlarmManagerReceiver.class);
            intent.putExtra(AUTO, true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast
                    (context, REQUEST_AUTO, intent, 0);
            AlarmManager alarm = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Example: called at 10:15:30, the alarm fires at about 10:16:30, carrying the permission name
     * for onReceive to check.
     */
    public static void makeScheduleRequirePermission(Context context, String permission) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, TIME_DELAY);
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        intent.putExtra(Constants.PERMISSION_REQUIRED, permission);
        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (context, REQUEST_NOTIFY_PERMISSION_REQUIRED, intent, 0);
        AlarmManager alarm = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Tapping opens MainActivity with the permission name as an extra. FLAG_UPDATE_CURRENT writes
     * the current extra into an existing PendingIntent. The body string's placeholder is filled
     * with the permission name.
     */
    private void notifyPermissionRequired(Context context, String permission) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra(Constants.PERMISSION_REQUIRED, permission);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, REQUEST_NOTIFY_PERMISSION_REQUIRED, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String body = String.format(context.getString(R.string.permission_denied_require_body), permission);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.permission_required))
                .setContentText(body)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_PERMISSION_ID, builder.build());
    }

    /**
     * First trigger is today at 21:00:00 unless the hour is already 21 or later, then tomorrow.
     * Example: at 14:10 it fires today at 21:00; at 22:30 it fires tomorrow at 21:00. Milliseconds
     * keep their current value. The 06:00 dismissal is scheduled with it.
     */
    public static void makeSchedule(Context context) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.HOUR_OF_DAY) >= 21) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 21);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (context, REQUEST_NOTIFY, intent, 0);
        AlarmManager alarm = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        makeDismissSchedule(context);
    }

    /**
     * Example: at 05:40 it first fires today at 06:00; at 06:00 or later it fires tomorrow.
     * REQUEST_DISMISS keeps it apart from the reminder alarm, whose intent targets the same
     * receiver.
     */
    public static void makeDismissSchedule(Context context) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.HOUR_OF_DAY) >= 6) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        intent.putExtra(Constants.DISMISS_NOTIFICATION, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_DISMISS, intent, 0);
        AlarmManager alarm = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }


    /**
     * Posts only from 21:00 to midnight, so a delivery at another hour shows nothing. Tapping
     * starts MainActivity in a fresh task (NEW_TASK plus CLEAR_TASK).
     */
    private void startNotification(Context context) {
        Calendar calNow = Calendar.getInstance();
        long hour = calNow.get(Calendar.HOUR_OF_DAY);
        if (hour >= 21) {
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.turn_on_before_sleep_title))
                    .setContentText(context.getString(R.string.turn_on_before_sleep))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.turn_on_before_sleep)))
                    .setAutoCancel(true);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            notificationManager.notify(Constants.NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Cancels only from 00:00 through 21:59, hour 21 included. From 22:00 on, a dismiss delivery
     * leaves the reminder in place; the 06:00 alarm falls within range.
     */
    private void dismissNotification(Context context) {
        Calendar calNow = Calendar.getInstance();
        long hour = calNow.get(Calendar.HOUR_OF_DAY);
        if (hour <= 21) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            notificationManager.cancel(Constants.NOTIFICATION_ID);
        }
    }
}
