/*
 * Drives the alarm path end to end in Robolectric. armed stores a password and a mode, launches
 * the app and hands ShieldService its own start intent; a test then injects a sensor reading,
 * power event or broadcast, and warning() runs any WarningService the app asked to start.
 * Assertions read the MediaPlayer caught by the create listener, the stream volume, vibrator,
 * torch, notifications and stopped services. The tests show mode 1 reacting to the accelerometer,
 * 2 to the proximity sensor and 3 to unplugging, with -1 read back once disarmed.
 */
package com.dravatro.phoneshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.service.WarningService;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final AppHost host = new AppHost();
    private MediaPlayer player;
    private AudioManager audio;

    @Before
    public void deviceWithSoundAndCamera() {
        // Every media source reports a length of 1000 ms and prepares with no delay, so preparing
        // the alarm sound completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Keeps the most recently created MediaPlayer; the tests treat that one as the alarm
        // sound.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        audio = host.app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
    }

    private void armed(int mode) {
        SharePreferenceUtils.putString(host.app, "password", "1234");
        SharePreferenceUtils.putInt(host.app, "mode_activated", mode);
        host.launch();
        // Robolectric only records startService, so the recorded intent is fed by hand to the
        // already bound service to run its start command.
        host.shield.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    }

    /** Runs WarningService when it was started, as the system would; null when it was not. */
    private ServiceController<WarningService> warning() {
        // Drains the started-service queue up to the first WarningService intent; other intents
        // taken on the way are dropped, and a second call sees only later starts.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(WarningService.class.getName())) {
                return Robolectric.buildService(WarningService.class, started).create().startCommand(0, 1);
            }
        }
        return null;
    }

    private ServiceController<WarningService> alarmByUnplugging() {
        armed(3);
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppHost.idle();
        return warning();
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s of real time, before requiring playback.
     */
    private void awaitPlaying() throws InterruptedException {
        for (int i = 0; i < 100 && !player.isPlaying(); i++) Thread.sleep(20);
        assertTrue(player.isPlaying());
    }

    /**
     * With delay_alarm 1000 the sound is still off after 900 ms of looper time and is on and
     * looping by 1100 ms; the stop_warning password screen opens before that.
     */
    @Test
    public void motionAboveTheSensitivityRaisesTheAlarmAfterTheDelay() throws Exception {
        SharePreferenceUtils.putInt(host.app, "delay_alarm", 1000);
        SharePreferenceUtils.putBoolean(host.app, "vibrate_warning", true);
        SharePreferenceUtils.putBoolean(host.app, "light_warning", true);
        shadowOf(host.app).grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.CAMERA);
        armed(1);
        host.sense(Sensor.TYPE_ACCELEROMETER, 3.5f, 0, 9.8f);
        ServiceController<WarningService> warning = warning();
        Intent security = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SecurityActivity.class.getName(), security.getComponent().getClassName());
        assertTrue(security.getBooleanExtra("stop_warning", false));
        AppHost.idleFor(900);
        assertFalse(player.isPlaying());
        AppHost.idleFor(200);
        awaitPlaying();
        assertTrue(player.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
        AppHost.idleFor(50);
        // The Camera is only reachable through WarningService's private mCamera field.
        Field cameraField = WarningService.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(warning.get());
        for (int i = 0; i < 100 && !shadowOf(camera).isPreviewing(); i++) Thread.sleep(20);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    /**
     * At sensor_level 5 a reading of 4.5 on y is ignored, and at level 1 a reading of 1.5 alarms;
     * the preference is changed while armed, and the next reading uses the new value.
     */
    @Test
    public void sensitivityDecidesWhichMovementAlarms() {
        SharePreferenceUtils.putFloat(host.app, "sensor_level", 5);
        armed(1);
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 4.5f, 9.8f);
        assertNull(warning());
        SharePreferenceUtils.putFloat(host.app, "sensor_level", 1);
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 1.5f, 9.8f);
        assertNotNull(warning());
    }

    /**
     * A proximity reading of 0 (covered) starts nothing; 5 (uncovered) starts WarningService.
     */
    @Test
    public void uncoveringAlarmsInPocketMode() {
        armed(2);
        host.sense(Sensor.TYPE_PROXIMITY, 0);
        assertNull(warning());
        host.sense(Sensor.TYPE_PROXIMITY, 5);
        assertNotNull(warning());
    }

    @Test
    public void unpluggingAlarmsInChargerMode() {
        assertNotNull(alarmByUnplugging());
    }

    /**
     * Clearing mode_activated to -1 inside the 3000 ms delay makes WarningService stop itself
     * without sounding.
     */
    @Test
    public void modeClearedDuringTheDelaySoundsNothing() {
        SharePreferenceUtils.putInt(host.app, "delay_alarm", 3000);
        ServiceController<WarningService> warning = alarmByUnplugging();
        SharePreferenceUtils.putInt(host.app, "mode_activated", -1);
        AppHost.idleFor(3000);
        assertTrue(shadowOf(warning.get()).isStoppedBySelf());
        assertFalse(player.isPlaying());
    }

    /**
     * With mode_waiting 2 set while mode 1 is armed, movement starts a WarningService that stops
     * itself and opens no password screen; a covered sensor held for 1000 ms then arms mode 2.
     */
    @Test
    public void waitingModeRestartsTheShieldInsteadOfAlarming() {
        armed(1);
        SharePreferenceUtils.putInt(host.app, "mode_waiting", 2);
        host.sense(Sensor.TYPE_ACCELEROMETER, 3.5f, 0, 9.8f);
        ServiceController<WarningService> warning = warning();
        assertTrue(shadowOf(warning.get()).isStoppedBySelf());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        host.sense(Sensor.TYPE_PROXIMITY, 0);
        AppHost.idleFor(1000);
        assertEquals(2, host.pref("mode_activated"));
    }

    /**
     * A wrong password leaves mode 3 armed and stops nothing. The right one sets the mode to -1
     * and stops WarningService, whose destruction releases the player, ends vibration and restores
     * the volume to 4.
     */
    @Test
    public void rightPasswordStopsTheAlarm() throws Exception {
        SharePreferenceUtils.putBoolean(host.app, "vibrate_warning", true);
        shadowOf(host.app).grantPermissions(Manifest.permission.VIBRATE);
        ServiceController<WarningService> warning = alarmByUnplugging();
        awaitPlaying();
        Intent security = shadowOf(host.app).getNextStartedActivity();
        host.enterPassword(security, "0000");
        assertEquals(3, host.pref("mode_activated"));
        assertNull(shadowOf(host.app).getNextStoppedService());
        host.enterPassword(security, "1234");
        assertEquals(-1, host.pref("mode_activated"));
        assertEquals(WarningService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        warning.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Runs the receiver by hand for each scheduled alarm whose intent carries permission_required,
     * then returns notification 202, or null when none was posted.
     */
    private Notification permissionReminder() {
        for (ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.hasExtra("permission_required")) new AlarmManagerReceiver().onReceive(host.app, intent);
        }
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(202);
    }

    /**
     * Vibration is enabled without the VIBRATE grant, so the reminder names that permission, and
     * the MainActivity opened by its tap requests it on create.
     */
    @Test
    public void deniedPermissionIsRemindedAndAskedForOnTap() {
        SharePreferenceUtils.putBoolean(host.app, "vibrate_warning", true);
        alarmByUnplugging();
        Notification reminder = permissionReminder();
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).contains(Manifest.permission.VIBRATE));
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        host.main.pause().stop().destroy();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).create().get();
        assertEquals(Manifest.permission.VIBRATE, shadowOf(opened).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The camera grant comes after the alarm but before the reminder alarm runs, so the permission
     * is checked when the reminder runs.
     */
    @Test
    public void grantedPermissionIsNotReminded() {
        SharePreferenceUtils.putBoolean(host.app, "light_warning", true);
        alarmByUnplugging();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        assertNull(permissionReminder());
    }

    /**
     * Counts sent broadcasts flagged self_br; the test's own broadcast has no such flag, so only
     * the app's replies are counted.
     */
    private int reBroadcasts() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        AppHost.idle();
        int count = 0;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getBooleanExtra("self_br", false)) count++;
        }
        return count;
    }

    /**
     * With avoid_shutdown on, one close-system-dialogs broadcast yields exactly one reply, so the
     * flagged reply is not answered again.
     */
    @Test
    public void closingSystemDialogsWhileArmedIsAnsweredOnce() {
        SharePreferenceUtils.putBoolean(host.app, "avoid_shutdown", true);
        armed(1);
        assertEquals(1, reBroadcasts());
    }

    @Test
    public void closingSystemDialogsIsLeftAloneWithoutAvoidShutdown() {
        armed(1);
        assertEquals(0, reBroadcasts());
    }
}
