/*
 * Launches MainActivity once and checks the first state the app sets up: toolbar order, the three
 * detector rows, ShieldService both started with SERVICE_INIT and bound once, and exactly two
 * daily repeating alarms.
 */
package com.dravatro.phoneshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.Toolbar;

import com.dravatro.phoneshield.service.ShieldService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsMainPageStartsShieldAndSchedulesReminder() {
        AppHost host = new AppHost();
        MainActivity activity = host.launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(R.id.itemShare, toolbar.getMenu().getItem(0).getItemId());
        assertEquals(R.id.itemSetting, toolbar.getMenu().getItem(1).getItemId());
        assertTrue(activity.findViewById(R.id.lnMotion).isShown());
        assertTrue(activity.findViewById(R.id.lnProximity).isShown());
        assertTrue(activity.findViewById(R.id.lnCharging).isShown());

        // Takes the first recorded service start, so this pins which service the launch started
        // first.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(ShieldService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(ShieldService.SERVICE_INIT, false));
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        AlarmManager alarms = (AlarmManager) host.app.getSystemService(AlarmManager.class);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            boolean dismiss = shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("dismiss_notification", false);
            // The alarm whose intent has dismiss_notification=true must fire at hour 6 and the
            // other at hour 21, each repeating every INTERVAL_DAY; the hour is read in the default
            // time zone, since Calendar.getInstance uses it.
            assertEquals(dismiss ? 6 : 21, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
    }
}
