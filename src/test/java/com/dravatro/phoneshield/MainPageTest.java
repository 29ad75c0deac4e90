/*
 * Tests the main screen's three mode cards end to end through AppHost. Tapping a card with no
 * password first asks for a new one; while a mode is armed, tapping asks for the password before
 * turning it off or switching. An accepted choice opens a waiting dialog whose guide text names
 * the condition to meet. Sensor readings, power events and looper or wall-clock time then turn
 * mode_waiting into mode_activated, which assertArmed checks together with the dialog and the
 * toast.
 */
package com.dravatro.phoneshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.dravatro.phoneshield.receiver.AdminReceiver;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private final AppHost host = new AppHost();

    private void armedWithPassword(int mode) {
        SharePreferenceUtils.putString(host.app, "password", "1234");
        SharePreferenceUtils.putInt(host.app, "mode_activated", mode);
        host.launch();
    }

    private String guide() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvGuide)).getText().toString();
    }

    /**
     * With no stored password, the first tap asks for a new one, stores 1234 and goes straight to
     * waiting for a flat phone.
     */
    @Test
    public void firstTapSetsPasswordThenWaitsForTheMode() {
        host.launch();
        host.tap(R.id.lnMotion);
        Intent request = host.answerWithPassword("1234");
        assertTrue(request.getBooleanExtra("set_password", false));
        assertEquals("1234", SharePreferenceUtils.getString(host.app, "password", null));
        assertEquals(host.app.getString(R.string.must_put_device_on_flatting), guide());
        assertEquals(1, host.pref("mode_waiting"));
    }

    /**
     * An empty new password keeps the screen open, shows the toast and stores nothing.
     */
    @Test
    public void emptyPasswordIsRefused() {
        SecurityActivity screen = host.enterPassword(new Intent(host.app, SecurityActivity.class).putExtra("set_password", true), "");
        assertFalse(screen.isFinishing());
        assertEquals(host.app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(SharePreferenceUtils.getString(host.app, "password", null));
    }

    private void startWaiting(int card) {
        armedWithPassword(-1);
        host.tap(card);
    }

    /**
     * Armed means the mode is stored, the check mark is shown, the dialog closes 1000 ms later,
     * mode_waiting returns to -1 and the activated toast is shown.
     */
    private void assertArmed(int mode) {
        assertEquals(mode, host.pref("mode_activated"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgChecked).getVisibility());
        AppHost.idleFor(1000);
        assertFalse(dialog.isShowing());
        assertEquals(-1, host.pref("mode_waiting"));
        assertEquals(host.app.getString(R.string.security_activated), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Flat at 0 s, then tilted 3 on x at 1 s, which restarts the timing. At 2.5 s only 1.5 s have
     * passed since then and it is still waiting; at 3 s it arms. A reading of 0.5 on y still
     * counts as flat.
     */
    @Test
    public void motionArmsAfterTheMotionlessPhoneLiesFlatForTwoSeconds() throws InterruptedException {
        startWaiting(R.id.lnMotion);
        // ShieldService times the flat phone by the wall clock.
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        Thread.sleep(1000);
        host.sense(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.8f);
        Thread.sleep(1500);
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 0.5f, 9.8f);
        assertEquals(1, host.pref("mode_waiting"));
        Thread.sleep(500);
        host.sense(Sensor.TYPE_ACCELEROMETER, 0, 0.5f, 9.8f);
        assertArmed(1);
        // The armed card's text turns to the accent colour while another card stays black.
        int accent = host.app.getColor(R.color.colorAccent);
        assertEquals(accent, ((TextView) host.main.get().findViewById(R.id.tvMotion)).getCurrentTextColor());
        assertEquals(host.app.getColor(R.color.colorBlack), ((TextView) host.main.get().findViewById(R.id.tvCharger)).getCurrentTextColor());
    }

    /**
     * Covering for 900 ms and then uncovering does not arm; covering again for 1000 ms does.
     */
    @Test
    public void pocketArmsAfterTheSensorIsCoveredForOneSecond() {
        startWaiting(R.id.lnProximity);
        assertEquals(host.app.getString(R.string.must_put_device_into_pocket_or_bag), guide());
        host.sense(Sensor.TYPE_PROXIMITY, 0);
        AppHost.idleFor(900);
        host.sense(Sensor.TYPE_PROXIMITY, 5);
        AppHost.idleFor(1000);
        assertEquals(2, host.pref("mode_waiting"));
        host.sense(Sensor.TYPE_PROXIMITY, 0);
        AppHost.idleFor(1000);
        assertArmed(2);
    }

    /**
     * Already plugged in, charger mode arms without any waiting dialog.
     */
    @Test
    public void chargerArmsAtOnceWhenPlugged() {
        host.plug(BatteryManager.BATTERY_PLUGGED_AC);
        startWaiting(R.id.lnCharging);
        assertEquals(3, host.pref("mode_activated"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(host.app.getString(R.string.security_activated), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unplugged, charger mode waits with the charger guide until a power-connected broadcast arms
     * it.
     */
    @Test
    public void chargerWaitsUnpluggedUntilPowerConnects() {
        host.plug(0);
        startWaiting(R.id.lnCharging);
        assertEquals(host.app.getString(R.string.must_be_connected_charger), guide());
        assertEquals(3, host.pref("mode_waiting"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppHost.idle();
        assertArmed(3);
    }

    /**
     * Cancel ends waiting and stops the bound ShieldService.
     */
    @Test
    public void cancelStopsWaiting() {
        startWaiting(R.id.lnMotion);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        AppHost.idle();
        assertEquals(-1, host.pref("mode_waiting"));
        assertTrue(shadowOf(host.shield.get()).isStoppedBySelf());
    }

    /**
     * Tapping the armed card asks for the existing password: 0000 leaves mode 1, and 1234 turns it
     * off and stops the service.
     */
    @Test
    public void rightPasswordTurnsTheArmedModeOff() {
        armedWithPassword(1);
        host.tap(R.id.lnMotion);
        host.answerWithPassword("0000");
        assertEquals(1, host.pref("mode_activated"));
        host.tap(R.id.lnMotion);
        Intent request = host.answerWithPassword("1234");
        assertFalse(request.hasExtra("set_password"));
        assertEquals(-1, host.pref("mode_activated"));
        assertTrue(shadowOf(host.shield.get()).isStoppedBySelf());
        assertEquals(host.app.getString(R.string.security_stopped), ShadowToast.getTextOfLatestToast());
    }

    /**
     * While mode 1 is armed, the right password on the pocket card starts waiting for mode 2.
     */
    @Test
    public void passwordSwitchesToAnotherMode() {
        armedWithPassword(1);
        host.tap(R.id.lnProximity);
        host.answerWithPassword("1234");
        assertEquals(2, host.pref("mode_waiting"));
    }

    /**
     * lock_screen together with an active AdminReceiver admin locks the keyguard as soon as pocket
     * mode arms.
     */
    @Test
    public void armingLocksTheScreenWhenSetAndAdminIsActive() {
        SharePreferenceUtils.putBoolean(host.app, "lock_screen", true);
        DevicePolicyManager policy = host.app.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(new ComponentName(host.app, AdminReceiver.class));
        startWaiting(R.id.lnProximity);
        host.sense(Sensor.TYPE_PROXIMITY, 0);
        AppHost.idleFor(1000);
        assertTrue(host.app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }
}
