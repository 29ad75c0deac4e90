/*
 * Tests the automatic switch-on path. AlarmManagerReceiver, called directly with an "auto" intent,
 * either offers a mode through AutoDialogActivity (charger when plugged, otherwise through a
 * ShieldService that watches the sensors), only reschedules while a mode is armed, or does nothing
 * when the feature is off. Further tests drive the offer dialog's countdown and its cancel and
 * back buttons, the night reminder (faking the local hour through the default time zone), and the
 * interstitial counter. The time zone saved at construction is restored after every test.
 */
package com.dravatro.phoneshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.widget.TextView;

import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AutoModeTest {
    private final AppHost host = new AppHost();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    private void autoMode(int mode) {
        SharePreferenceUtils.putBoolean(host.app, "enabled_turn_on_automatically", true);
        SharePreferenceUtils.putInt(host.app, "mode_activated", mode);
    }

    private void receive(Intent intent) {
        new AlarmManagerReceiver().onReceive(host.app, intent);
    }

    private Intent autoCheck() {
        return new Intent(host.app, AlarmManagerReceiver.class).putExtra("auto", true);
    }

    /** The first alarm scheduled with the given extra, or null. */
    private ScheduledAlarm scheduled(String extra) {
        // A null extra matches only an alarm whose intent has no extras at all.
        for (ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (extra == null ? intent.getExtras() == null : intent.hasExtra(extra)) return alarm;
        }
        return null;
    }

    private int offeredMode() {
        // Takes the next started activity, requires it to be AutoDialogActivity and returns its
        // offered mode, or -1 when absent.
        Intent offer = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AutoDialogActivity.class.getName(), offer.getComponent().getClassName());
        return offer.getIntExtra("mode_activated", -1);
    }

    private ServiceController<ShieldService> startedShield() {
        // Requires the next started service to be ShieldService and runs it with that intent,
        // since Robolectric only records the start.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(ShieldService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ShieldService.class, started).create().startCommand(0, 1);
    }

    /**
     * USB power counts as plugged, and the offer is mode 3.
     */
    @Test
    public void autoCheckOffersChargerModeWhenPlugged() {
        autoMode(-1);
        host.plug(BatteryManager.BATTERY_PLUGGED_USB);
        receive(autoCheck());
        assertEquals(3, offeredMode());
    }

    /**
     * Unplugged, the check starts ShieldService instead. A proximity reading of 0 held for 1000 ms
     * offers mode 2 and the service stops itself; a second check with two flat readings 2 s of
     * wall time apart offers mode 1.
     */
    @Test
    public void autoCheckWatchesForAFlatOrCoveredPhone() throws InterruptedException {
        autoMode(-1);
        receive(autoCheck());
        ServiceController<ShieldService> shield = startedShield();
        host.sense(Sensor.TYPE_PROXIMITY, 0);
        AppHost.idleFor(1000);
        assertEquals(2, offeredMode());
        assertTrue(shadowOf(shield.get()).isStoppedBySelf());

        receive(autoCheck());
        shield = startedShield();
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        Thread.sleep(2000);
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        assertEquals(1, offeredMode());
    }

    /**
     * Armed in mode 1, the check only schedules the next one and starts no service; with the
     * feature off and nothing armed, it starts neither a service nor an activity.
     */
    @Test
    public void autoCheckOnlyReschedulesWhileArmedAndDoesNothingWhenOff() {
        autoMode(1);
        receive(autoCheck());
        assertNotNull(scheduled("auto"));
        assertNull(shadowOf(host.app).getNextStartedService());
        SharePreferenceUtils.putBoolean(host.app, "enabled_turn_on_automatically", false);
        SharePreferenceUtils.putInt(host.app, "mode_activated", -1);
        receive(autoCheck());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void powerConnectedInIdleAutoModeStopsTheServiceAndReschedules() {
        autoMode(-1);
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppHost.idle();
        assertEquals(ShieldService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(scheduled("auto"));
    }

    @Test
    public void leavingTheAppIdleInAutoModeSchedulesTheCheck() {
        autoMode(-1);
        host.launch();
        host.main.pause().stop().destroy();
        assertNotNull(scheduled("auto"));
        assertTrue(shadowOf(host.shield.get()).isStoppedBySelf());
    }

    private ActivityController<AutoDialogActivity> offer(int mode) {
        Intent intent = new Intent(host.app, AutoDialogActivity.class).putExtra("mode_activated", mode);
        return Robolectric.buildActivity(AutoDialogActivity.class, intent).setup();
    }

    /**
     * The countdown shows 5, then 4 after 1000 ms. At 4000 ms nothing is armed yet; at 5000 ms
     * mode 1 is stored, ShieldService is started and the dialog finishes.
     */
    @Test
    public void autoDialogCountsDownThenArms() {
        AutoDialogActivity dialog = offer(1).get();
        TextView countDown = dialog.findViewById(R.id.tvCountDown);
        assertEquals(host.app.getString(R.string.auto_mode_will_protect_device_after_body_seconds, 5), countDown.getText().toString());
        AppHost.idleFor(1000);
        assertEquals(host.app.getString(R.string.auto_mode_will_protect_device_after_body_seconds, 4), countDown.getText().toString());
        AppHost.idleFor(3000);
        assertEquals(-1, host.pref("mode_activated"));
        AppHost.idleFor(1000);
        assertEquals(1, host.pref("mode_activated"));
        assertNotNull(startedShield());
        assertTrue(dialog.isFinishing());
    }

    /**
     * Cancel prevents arming even after the full 5000 ms and queues the next check; back on a new
     * offer arms mode 2 without waiting.
     */
    @Test
    public void autoDialogCancelReschedulesAndBackArmsAtOnce() {
        autoMode(-1);
        AutoDialogActivity dialog = offer(2).get();
        dialog.findViewById(R.id.tvCancel).performClick();
        AppHost.idleFor(5000);
        assertEquals(-1, host.pref("mode_activated"));
        assertNotNull(scheduled("auto"));
        assertTrue(dialog.isFinishing());
        offer(2).get().onBackPressed();
        assertEquals(2, host.pref("mode_activated"));
    }

    /**
     * An unplugged charger offer accepted by back stores no mode but still starts ShieldService; a
     * dialog opened with no mode extra finishes at once.
     */
    @Test
    public void autoDialogForChargerWhenUnpluggedOnlyStartsTheService() {
        host.plug(0);
        offer(3).get().onBackPressed();
        assertEquals(-1, host.pref("mode_activated"));
        assertNotNull(startedShield());
        assertTrue(Robolectric.buildActivity(AutoDialogActivity.class).setup().get().isFinishing());
    }

    /** Moves the local clock to the given hour, keeping the minutes, by choosing the time zone. */
    private void localHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, folded into -12..+14. For
        // example, wanted 4 at UTC 20 gives -16, folded to +8, and 20 + 8 = 28, which is hour 4.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        // %+03d prints a sign and two digits, for example GMT+08:00 or GMT-07:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /**
     * From 04:00, 18:00 and 22:00 local time, the reminder alarm without extras and the dismissal
     * alarm must each fall after now and no more than a day ahead.
     */
    @Test
    public void nightReminderIsScheduledForTheNext2100And0600() {
        for (int hour : new int[] {4, 18, 22}) {
            localHour(hour);
            AlarmManagerReceiver.makeSchedule(host.app);
            for (ScheduledAlarm alarm : new ScheduledAlarm[] {scheduled(null), scheduled("dismiss_notification")}) {
                long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
                assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
            }
        }
    }

    /**
     * No reminder is posted at 18:00, or at 22:00 while armed; one is posted at 22:00 with nothing
     * armed, and the dismissal intent clears it at 06:00.
     */
    @Test
    public void nightReminderIsPostedAfter2100WhenNothingIsArmedAndDismissedAt0600() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        localHour(18);
        receive(new Intent());
        assertEquals(0, notifications.getActiveNotifications().length);
        localHour(22);
        autoMode(1);
        receive(new Intent());
        assertEquals(0, notifications.getActiveNotifications().length);
        SharePreferenceUtils.putBoolean(host.app, "enabled_turn_on_automatically", false);
        SharePreferenceUtils.putInt(host.app, "mode_activated", -1);
        receive(new Intent());
        assertEquals(1, notifications.getActiveNotifications().length);
        localHour(6);
        receive(new Intent().putExtra("dismiss_notification", true));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    /**
     * Counting the launch and two restarts: the tap after the first restart opens a screen for
     * result, the tap after the second opens none and leaves interstitial_cd at 0, and the next
     * tap opens one again.
     */
    @Test
    public void everyThirdStartLoadsAnInterstitialShownOnTheNextTap() {
        host.launch();
        host.main.pause().stop().start().resume();
        host.tap(R.id.lnCharging);
        assertNotNull(shadowOf(host.main.get()).getNextStartedActivityForResult());
        host.main.pause().stop().start().resume();
        host.tap(R.id.lnCharging);
        assertNull(shadowOf(host.main.get()).getNextStartedActivityForResult());
        assertEquals(0, host.pref("interstitial_cd"));
        host.tap(R.id.lnCharging);
        assertNotNull(shadowOf(host.main.get()).getNextStartedActivityForResult());
    }
}
