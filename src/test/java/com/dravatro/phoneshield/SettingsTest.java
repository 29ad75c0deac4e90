/*
 * Drives the main screen's settings through Robolectric and checks that each option reaches shared
 * preferences, survives a relaunch and sets off the right dialog, system request, permission
 * prompt, alarm or intent. JUnit builds a new instance for every test, so each test starts with a
 * fresh AppHost from the field. Each test launches MainActivity through that host before using the
 * private helpers, which all read host.main. Activity results are faked by taking the pending
 * request from the shadow activity and feeding a result code back. Preferences are mostly read
 * back through SharePreferenceUtils with a default opposite to the expected value, so a key that
 * was never written fails the assertion.
 */
package com.dravatro.phoneshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dravatro.phoneshield.receiver.AdminReceiver;

import com.dravatro.phoneshield.utils.SharePreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Not final because optionsAreStoredAndShownAgain swaps in a second host partway through to
     * check what a new launch reads back.
     */
    private AppHost host = new AppHost();

    private Menu menu() {
        // Looked up again on each call, so after a relaunch it reads the new activity's toolbar,
        // not a cached one.
        return ((Toolbar) host.main.get().findViewById(R.id.toolbar)).getMenu();
    }

    private boolean checked(int id) {
        // Works for checkboxes and radio buttons alike; an id missing from the current layout
        // gives null here and a NullPointerException on isChecked.
        return ((CompoundButton) host.main.get().findViewById(id)).isChecked();
    }

    @Test
    public void toolbarIconAndBackSwitchPages() {
        MainActivity activity = host.launch();
        menu().performIdentifierAction(R.id.itemSetting, 0);
        assertTrue(activity.findViewById(R.id.cbAvoidShutdown).isShown());
        assertFalse(activity.findViewById(R.id.lnMotion).isShown());
        // Index 1 is the settings item, following the share-then-settings order that StartTest
        // checks.
        assertEquals(R.drawable.back, shadowOf(menu().getItem(1).getIcon()).getCreatedFromResId());
        menu().performIdentifierAction(R.id.itemSetting, 0);
        assertTrue(activity.findViewById(R.id.lnMotion).isShown());
        // Back on the settings page returns to the main page and restores the settings icon
        // instead of leaving; only a second back, from the main page, finishes the activity.
        menu().performIdentifierAction(R.id.itemSetting, 0);
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.lnMotion).isShown());
        assertEquals(R.drawable.setting, shadowOf(menu().getItem(1).getIcon()).getCreatedFromResId());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsAreStoredAndShownAgain() {
        host.launch();
        // Each tap flips a checkbox or selects a radio; the later assertions show cbAvoidShutdown
        // ends checked while cbEnableNotification and cbMotion end unchecked.
        for (int id : new int[] {R.id.cbAvoidShutdown, R.id.rb5s, R.id.rbLow, R.id.cbEnableNotification, R.id.cbMotion}) {
            host.tap(id);
        }
        assertEquals(3000, host.pref("delay_alarm"));
        // The default 3 differs from the expected 5, so this fails if selecting rbLow stored no
        // level.
        assertEquals(5f, SharePreferenceUtils.getFloat(host.app, "sensor_level", 3), 0);
        // The first activity is destroyed and a new host launched, so the checks below can pass
        // only through values read back from storage.
        host.main.pause().stop().destroy();
        host = new AppHost();
        host.launch();
        assertTrue(checked(R.id.cbAvoidShutdown));
        assertTrue(checked(R.id.rb5s) && !checked(R.id.rbImmediate) && !checked(R.id.rb3s));
        assertTrue(checked(R.id.rbLow) && !checked(R.id.rbDefault));
        assertFalse(checked(R.id.cbEnableNotification));
        assertFalse(checked(R.id.cbMotion));
        // cbProximity was never tapped; this shows the untouched option is still checked after the
        // others were changed.
        assertTrue(checked(R.id.cbProximity));
    }

    private Intent nextRequest() {
        // Peeks without consuming, so a following answer still finds and answers the same request.
        return shadowOf(host.main.get()).peekNextStartedActivityForResult().intent;
    }

    private void answer(int resultCode) {
        // Takes the oldest pending for-result request and delivers resultCode with no data intent,
        // then calls AppHost.idle before the test checks what followed.
        IntentForResult request = shadowOf(host.main.get()).getNextStartedActivityForResult();
        shadowOf(host.main.get()).receiveResult(request.intent, resultCode, null);
        AppHost.idle();
    }

    @Test
    public void lockScreenOnInsecureDeviceLeadsToTheAdminRequest() {
        host.launch();
        host.tap(R.id.cbLockscreen);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSet).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextRequest().getAction());
        // Cancelling security settings does not end the flow: the activity then asks for device
        // admin, and only the OK answer to that stores lock_screen and leaves the box ticked.
        answer(Activity.RESULT_CANCELED);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextRequest().getAction());
        answer(Activity.RESULT_OK);
        assertTrue(SharePreferenceUtils.getBoolean(host.app, "lock_screen", false));
        assertTrue(checked(R.id.cbLockscreen));
        host.tap(R.id.cbLockscreen);
        // Unticking turns the flag off with no dialog step; the default true makes the check fail
        // if the key were missing.
        assertFalse(SharePreferenceUtils.getBoolean(host.app, "lock_screen", true));
    }

    @Test
    public void lockScreenCancelWithAdminActiveStoresIt() {
        DevicePolicyManager policy = host.app.getSystemService(DevicePolicyManager.class);
        // With AdminReceiver already an active admin, tapping cancel in the dialog is still enough
        // for lock_screen to be stored.
        shadowOf(policy).setActiveAdmin(new ComponentName(host.app, AdminReceiver.class));
        host.launch();
        host.tap(R.id.cbLockscreen);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertTrue(SharePreferenceUtils.getBoolean(host.app, "lock_screen", false));
    }

    @Test
    public void torchAndVibrationAskForTheirPermissions() {
        MainActivity activity = host.launch();
        host.tap(R.id.cbLight);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is delivered by calling the callback directly, reusing the request's own code
        // and permission array.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(SharePreferenceUtils.getBoolean(host.app, "light_warning", false));
        assertTrue(checked(R.id.cbLight));
        host.tap(R.id.cbVibrate);
        request = shadowOf(activity).getLastRequestedPermission();
        // Vibration asks with request code 123; the denied answer leaves vibrate_warning false and
        // cbVibrate unchecked.
        assertEquals(123, request.requestCode);
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(SharePreferenceUtils.getBoolean(host.app, "vibrate_warning", false));
        assertFalse(checked(R.id.cbVibrate));
    }

    @Test
    public void autoModeAsksForAPasswordFirstThenTurnsOnAndOff() {
        MainActivity activity = host.launch();
        host.tap(R.id.cbModeAuto);
        host.answerWithPassword("1234");
        assertTrue(SharePreferenceUtils.getBoolean(host.app, "enabled_turn_on_automatically", false));
        assertTrue(activity.findViewById(R.id.lnAutoOption).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.cbEnableNotification).isEnabled());
        assertEquals(host.app.getColor(R.color.colorGrey), ((TextView) activity.findViewById(R.id.tvEnabledNotifi)).getCurrentTextColor());
        assertEquals(host.app.getString(R.string.auto_mode_enabled), ShadowToast.getTextOfLatestToast());
        boolean scheduled = false;
        // Any scheduled alarm may match; the launch's reminder alarms are also in this list, so
        // only an intent carrying auto=true sets the flag.
        for (ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            scheduled |= shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("auto", false);
        }
        assertTrue(scheduled);
        host.tap(R.id.cbModeAuto);
        assertEquals(View.GONE, activity.findViewById(R.id.lnAutoOption).getVisibility());
        // Turning auto mode off makes the service held by host.shield stop itself, not just hides
        // the auto options.
        assertTrue(shadowOf(host.shield.get()).isStoppedBySelf());
    }

    @Test
    public void passwordLabelFollowsWhetherOneIsSet() {
        host.launch();
        TextView label = host.main.get().findViewById(R.id.tvChangePassword);
        assertEquals(host.app.getString(R.string.set_password), label.getText().toString());
        host.tap(R.id.tvChangePassword);
        Intent request = shadowOf(host.app).getNextStartedActivity();
        assertTrue(request.getBooleanExtra("set_password", false));
        host.enterPassword(request, "1234");
        // Pausing and resuming runs onResume, after which the label is read again and must now say
        // change password.
        host.main.pause().resume();
        assertEquals(host.app.getString(R.string.change_password), label.getText().toString());
    }

    @Test
    public void uninstallRemovesAdminAfterConfirming() {
        DevicePolicyManager policy = host.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(host.app, AdminReceiver.class);
        shadowOf(policy).setActiveAdmin(admin);
        host.launch();
        host.tap(R.id.tvUninstall);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        // Cancel leaves the admin active; the second tap opens a fresh confirm dialog whose OK
        // both removes the admin and starts ACTION_DELETE for this package.
        assertTrue(policy.isAdminActive(admin));
        host.tap(R.id.tvUninstall);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.do_you_want_uninstall), ((TextView) confirm.findViewById(R.id.tvMessage)).getText().toString());
        confirm.findViewById(R.id.tvOk).performClick();
        assertFalse(policy.isAdminActive(admin));
        Intent uninstall = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.dravatro.phoneshield", uninstall.getDataString());
    }

    @Test
    public void dialogsLeftOpenOnAClosedScreenDoNotBlockTheNextOnes() {
        for (int id : new int[] {R.id.tvUninstall, R.id.imgBtnHelp}) {
            host.launch();
            host.tap(id);
            Dialog stale = ShadowDialog.getLatestDialog();
            // The first dialog is left open while its activity is destroyed; the repeat tap on a
            // new activity must build a different dialog, not reuse or be blocked by the stale
            // one.
            host.main.pause().stop().destroy();
            host.launch();
            host.tap(id);
            assertNotSame(stale, ShadowDialog.getLatestDialog());
            host.main.pause().stop().destroy();
        }
    }

    @Test
    public void helpShowsTheHelpTextLineByLine() {
        host.launch();
        host.tap(R.id.imgBtnHelp);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        // The dialog's message must equal the whole help string resource.
        assertEquals(host.app.getString(R.string.help), shown);
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        host.launch();
        menu().performIdentifierAction(R.id.itemShare, 0);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        // The share intent travels inside the chooser as EXTRA_INTENT, and its text is the store
        // details link for this package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dravatro.phoneshield", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
