/*
 * Shows the app's settings screen, loading each checkbox and radio button from shared preferences
 * and writing the matching key back whenever one is tapped. init fills the views from preferences
 * both when the view is built and on every resume, so the screen reflects changes made on other
 * screens. Options that need extra steps, such as setting a password, granting device-admin rights
 * or opening the system security settings, start another activity, and onActivityResult picks the
 * flow by request code. Turning the auto mode on or off either schedules it through
 * AlarmManagerReceiver or stops the shield service through MainActivity, depending on the stored
 * waiting and activated modes.
 */
package com.dravatro.phoneshield.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatro.phoneshield.MainActivity;
import com.dravatro.phoneshield.R;
import com.dravatro.phoneshield.SecurityActivity;
import com.dravatro.phoneshield.dialog.DialogConfirm;
import com.dravatro.phoneshield.dialog.DialogHelp;
import com.dravatro.phoneshield.receiver.AdminReceiver;
import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.utils.ApplicationUtil;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;
import com.dravatro.phoneshield.utils.Utility;

public class SettingFragment extends Fragment implements OnClickListener {
	private LinearLayout lnAutoOption;
	/**
	 * Each checkbox mirrors one boolean preference, except cbModeAuto, which also toggles the
	 * lnAutoOption panel and greys out cbEnableNotification while it is checked.
	 */
	private CheckBox cbAvoidShutdown, cbLockscreen, cbLight, cbVibrate, cbMotion, cbProximity, cbCharger, cbEnableNotification, cbModeAuto ;
	/**
	 * The three delay buttons and the three sensor buttons each form a set of three. This code
	 * keeps each set to a single selection by unchecking the other two by hand.
	 */
	private RadioButton rb3s, rb5s, rbImmediate, rbHigh, rbLow, rbDefault;
	private TextView tvChangePassword, tvEnabledNotifi, tvAutoMode, tvUninstall ;
	private ImageButton imgBtnHelp;
	private DevicePolicyManager mDeviceManager;
	private ComponentName mComponentName;
	/**
	 * These request codes let onActivityResult tell apart the password screen, the system security
	 * settings and the device-admin prompt.
	 */
	private final int REQUEST_CODE_PASSWORD = 102;
	private final int REQUEST_CODE_SECURITY = 101;
	private final int REQUEST_CODE_ENABLE_ADMIN = 100;
	/**
	 * A single shared instance, held in a static field, which getInstance hands out.
	 */
	private static SettingFragment mFragment;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call.
	 */
	public static SettingFragment getInstance() {
		if (mFragment == null)
			mFragment = new SettingFragment();
		return mFragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_fragment, null);
		// The policy manager and the AdminReceiver component are kept in fields so the
		// lock-screen, security-result and uninstall paths can check and change admin status.
		mDeviceManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		mComponentName = new ComponentName(getContext(), AdminReceiver.class);

		cbAvoidShutdown = (CheckBox) view.findViewById(R.id.cbAvoidShutdown);
		cbLockscreen = (CheckBox) view.findViewById(R.id.cbLockscreen);
		cbLight = (CheckBox) view.findViewById(R.id.cbLight);
		cbVibrate = (CheckBox) view.findViewById(R.id.cbVibrate);
		rb3s = (RadioButton) view.findViewById(R.id.rb3s);
		rb5s = (RadioButton) view.findViewById(R.id.rb5s);
		rbImmediate = (RadioButton) view.findViewById(R.id.rbImmediate);
		rbHigh = (RadioButton) view.findViewById(R.id.rbHigh);
		rbLow = (RadioButton) view.findViewById(R.id.rbLow);
		rbDefault = (RadioButton) view.findViewById(R.id.rbDefault);
		tvChangePassword = (TextView) view.findViewById(R.id.tvChangePassword);
		cbEnableNotification = (CheckBox) view.findViewById(R.id.cbEnableNotification);
		cbModeAuto = (CheckBox) view.findViewById(R.id.cbModeAuto);
        tvEnabledNotifi=(TextView) view.findViewById(R.id.tvEnabledNotifi);
		tvAutoMode = (TextView) view.findViewById(R.id.tvAutoMode);
		tvUninstall = (TextView) view.findViewById(R.id.tvUninstall);
		imgBtnHelp = (ImageButton) view.findViewById(R.id.imgBtnHelp);
		lnAutoOption= (LinearLayout) view.findViewById(R.id.lnAutoOption);
		cbMotion = (CheckBox) view.findViewById(R.id.cbMotion);
		cbProximity = (CheckBox) view.findViewById(R.id.cbProximity);
		cbCharger = (CheckBox) view.findViewById(R.id.cbCharger);

		cbAvoidShutdown.setOnClickListener(this);
		cbLockscreen.setOnClickListener(this);
		cbLight.setOnClickListener(this);
		cbVibrate.setOnClickListener(this);
		rb3s.setOnClickListener(this);
		rb5s.setOnClickListener(this);
		rbImmediate.setOnClickListener(this);
		rbHigh.setOnClickListener(this);
		rbLow.setOnClickListener(this);
		rbDefault.setOnClickListener(this);
		tvChangePassword.setOnClickListener(this);
		cbEnableNotification.setOnClickListener(this);
		cbModeAuto.setOnClickListener(this);
		tvUninstall.setOnClickListener(this);
		imgBtnHelp.setOnClickListener(this);
		cbMotion.setOnClickListener(this);
		cbProximity.setOnClickListener(this);
		cbCharger.setOnClickListener(this);
		// init runs here as well as in onResume, so the views are filled before the fragment is
		// first shown.
		init();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The password screen was opened from the auto-mode checkbox. A successful result applies
		// the toggle that was held back until a password existed. If the user backs out, nothing
		// is saved, and init restores the checkbox from the stored preference on the next resume.
		if (requestCode == REQUEST_CODE_PASSWORD && resultCode == Activity.RESULT_OK) {
			handleAutoClick();
			tvChangePassword.setText(getResources().getString(R.string.change_password));
		} else if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
			SharePreferenceUtils.putBoolean(getContext(), Constants.LOCK_SCREEN, resultCode == Activity.RESULT_OK);
			cbLockscreen.setChecked(resultCode == Activity.RESULT_OK);
		} else if (requestCode == REQUEST_CODE_SECURITY) {
			if(!mDeviceManager.isAdminActive(mComponentName)){
				requestAdminPermissions();
			}
		}
	}

	/**
	 * Called when a motion, proximity or charger trigger is turned on. It schedules auto mode only
	 * when no mode is stored as activated, which means MODE_ACTIVATED is still INVALID.
	 */
	private void handleAutoOption(){
		int modeActivated = SharePreferenceUtils.getInt(getContext(), Constants.MODE_ACTIVATED, Constants.INVALID);
		if(modeActivated == Constants.INVALID){
			AlarmManagerReceiver.makeScheduleAutoMode(getContext());
		}
	}

	/**
	 * Applies the current state of cbModeAuto. It shows or hides the options panel, stores the
	 * flag, disables the notification checkbox while auto mode is on, and shows a toast.
	 */
	private void handleAutoClick(){
		int modeWait = SharePreferenceUtils.getInt(getContext(), Constants.MODE_WAITING, Constants.INVALID);
		int modeActivated = SharePreferenceUtils.getInt(getContext(), Constants.MODE_ACTIVATED, Constants.INVALID);
		cbEnableNotification.setEnabled(!cbModeAuto.isChecked());
		if (cbModeAuto.isChecked()) {
			lnAutoOption.setVisibility(View.VISIBLE);
			SharePreferenceUtils.putBoolean(getContext(), Constants.ENABLED_TURN_ON_AUTOMATICALLY, true);
			tvEnabledNotifi.setTextColor(getResources().getColor(R.color.colorGrey));
			Toast.makeText(getContext(), getResources().getString(R.string.auto_mode_enabled), Toast.LENGTH_LONG).show();
			// Scheduling is skipped when a mode is already activated, so an active mode is not
			// scheduled a second time.
			if(modeActivated == Constants.INVALID)
				AlarmManagerReceiver.makeScheduleAutoMode(getContext());
		} else {
			lnAutoOption.setVisibility(View.GONE);
			SharePreferenceUtils.putBoolean(getContext(), Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
			tvEnabledNotifi.setTextColor(getResources().getColor(R.color.colorBlack));
			Toast.makeText(getContext(), getResources().getString(R.string.auto_mode_disabled), Toast.LENGTH_LONG).show();
			// The shield service is stopped only when no mode is waiting and none is activated, so
			// turning the option off does not end a session that is in progress.
			if(modeWait == Constants.INVALID && modeActivated == Constants.INVALID)
				MainActivity.getInstance().stopShieldService();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	/**
	 * Rebuilds every view from preferences, and onResume calls it too. Defaults used when a key is
	 * missing are: notification on, auto mode off, the protection options off, no delay, the
	 * DEFAULT sensor level, and all three auto triggers on.
	 */
	public void init(){
		cbEnableNotification.setChecked(SharePreferenceUtils
				.getBoolean(getContext(), Constants.ENABLED_NOTIFICATION, true));
		boolean autoMode = SharePreferenceUtils.getBoolean(getContext(),Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
		LogUtils.d("autoMode "+autoMode);
		cbModeAuto.setChecked(autoMode);
		if(autoMode){
			lnAutoOption.setVisibility(View.VISIBLE);
		} else {
			lnAutoOption.setVisibility(View.GONE);
		}
		cbEnableNotification.setEnabled(!autoMode);
		if(autoMode){
			tvEnabledNotifi.setTextColor(getResources().getColor(R.color.colorGrey));
		} else {
			tvEnabledNotifi.setTextColor(getResources().getColor(R.color.colorBlack));
		}
		cbAvoidShutdown.setChecked(SharePreferenceUtils.getBoolean(getContext(), Constants.AVOID_SHUTDOWN, false));
		cbLockscreen.setChecked(SharePreferenceUtils.getBoolean(getContext(), Constants.LOCK_SCREEN, false));
		cbLight.setChecked(SharePreferenceUtils.getBoolean(getContext(), Constants.LIGHT_WARNING, false));
		cbVibrate.setChecked(SharePreferenceUtils.getBoolean(getContext(), Constants.VIBRATE_WARNING, false));
		int delayAlarm = SharePreferenceUtils.getInt(getContext(), Constants.DELAY_ALARM, 0);

		// All three are cleared first so that exactly one ends up checked after the switch.
		rb3s.setChecked(false);
		rb5s.setChecked(false);
		rbImmediate.setChecked(false);
		// The stored value DELAY_1S selects rb3s and DELAY_3S selects rb5s. Zero, or any other
		// value, selects rbImmediate.
		switch (delayAlarm) {
			case Constants.DELAY_1S:
				rb3s.setChecked(true);
				break;
			case Constants.DELAY_3S:
				rb5s.setChecked(true);
				break;
			default:
				rbImmediate.setChecked(true);
		}
		float sensorLevel = SharePreferenceUtils.getFloat(getContext(), Constants.SENSOR_LEVEL, Constants.DEFAULT);
		rbHigh.setChecked(false);
		rbLow.setChecked(false);
		rbDefault.setChecked(false);

		// The stored float is compared exactly against HIGH and LOW. Any other stored value,
		// including a missing key that falls back to DEFAULT, checks rbDefault.
		if (sensorLevel == Constants.HIGH) {
			rbHigh.setChecked(true);
		} else if (sensorLevel == Constants.LOW) {
			rbLow.setChecked(true);
		} else {
			rbDefault.setChecked(true);
		}

		String pass = SharePreferenceUtils.getString(getContext(), Constants.PASSWORD, "");
		// A missing or empty password shows the "set" label, and a stored one shows the "change"
		// label.
		if (TextUtils.isEmpty(pass)) {
			tvChangePassword.setText(getResources().getString(R.string.set_password));
		} else {
			tvChangePassword.setText(getResources().getString(R.string.change_password));
		}

		// default is enabled
		boolean autoMotion = SharePreferenceUtils.getBoolean(getContext(), Constants.ENABLED_AUTO_MOTION, true);
		boolean autoProximity = SharePreferenceUtils.getBoolean(getContext(), Constants.ENABLED_AUTO_PROXIMITY, true);
		boolean autoCharger = SharePreferenceUtils.getBoolean(getContext(), Constants.ENABLED_AUTO_CHARGER, true);
		cbMotion.setChecked(autoMotion);
		cbProximity.setChecked(autoProximity);
		cbCharger.setChecked(autoCharger);
	}

	/**
	 * Receives a permission outcome already reduced to a boolean. A grant stores the warning flag
	 * as true and checks the box. A denial only unchecks the box, because the click path did not
	 * write the preference when it asked for permission.
	 */
	public void onRequestPermissionsResult(int requestCode, boolean result) {
			try {
				switch (requestCode) {
					case Constants.REQUEST_CAMERA_PERMISSION:
						if (result) {
							SharePreferenceUtils.putBoolean(getContext(), Constants.LIGHT_WARNING, true);
							cbLight.setChecked(true);
						} else {
							cbLight.setChecked(false);
						}
						break;
					case Constants.REQUEST_VIBRATE_PERMISSION:
						if (result) {
							SharePreferenceUtils.putBoolean(getContext(), Constants.VIBRATE_WARNING, true);
							cbVibrate.setChecked(true);
						} else {
							cbVibrate.setChecked(false);
						}
						break;
					default:
						break;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgBtnHelp:
			DialogHelp.getInstance().show(getContext());
			break;
			case R.id.cbEnableNotification:
			SharePreferenceUtils.putBoolean(getContext()
					, Constants.ENABLED_NOTIFICATION, cbEnableNotification.isChecked());
			break;
			case R.id.cbModeAuto:
			// get current password to check set enabled or disabled password
			String password = SharePreferenceUtils.getString(getContext(), Constants.PASSWORD, null);
			if (TextUtils.isEmpty(password)) {
				// if  password is empty , open screen for user set password,
				// after set password successful , then action click will run
				Intent intent = new Intent(getContext(), SecurityActivity.class);
				intent.putExtra("set_password", true);
				// The result comes back to onActivityResult as REQUEST_CODE_PASSWORD, where the
				// auto-mode toggle is finally applied.
				startActivityForResult(intent, REQUEST_CODE_PASSWORD);
			} else {
				handleAutoClick();
			}
			break;
			case R.id.cbMotion:
			SharePreferenceUtils.putBoolean(getContext(), Constants.ENABLED_AUTO_MOTION, cbMotion.isChecked());
			// Turning a trigger off only stores the flag, while turning it on may also schedule
			// auto mode through handleAutoOption.
			if(cbMotion.isChecked())
				handleAutoOption();
			break;
			case R.id.cbProximity:
			SharePreferenceUtils.putBoolean(getContext(), Constants.ENABLED_AUTO_PROXIMITY, cbProximity.isChecked());
			if(cbProximity.isChecked())
				handleAutoOption();
			break;
			case R.id.cbCharger:
			SharePreferenceUtils.putBoolean(getContext(), Constants.ENABLED_AUTO_CHARGER, cbCharger.isChecked());
			if(cbCharger.isChecked())
				handleAutoOption();
			break;

			case R.id.cbAvoidShutdown:
			SharePreferenceUtils.putBoolean(getContext(), Constants.AVOID_SHUTDOWN, cbAvoidShutdown.isChecked());
			break;
			case R.id.cbLockscreen:
			// Unchecking always succeeds at once. Checking is saved only after the device has a
			// screen lock and this app holds admin rights.
			if (!cbLockscreen.isChecked()) {
				SharePreferenceUtils.putBoolean(getContext(), Constants.LOCK_SCREEN, false);
				return;
			}
			// check device was secured by pattern or pin or password
			if (!Utility.isDeviceSecured(getContext())) {
				final Dialog dialog = new Dialog(getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_launch_security);
				// The dialog cannot be cancelled, so the user must choose one of its two buttons.
				dialog.setCancelable(false);
				TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
				TextView tvSet = (TextView) dialog.findViewById(R.id.tvSet);

				tvCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if(!mDeviceManager.isAdminActive(mComponentName)){
							requestAdminPermissions();
						} else {
							SharePreferenceUtils.putBoolean(getContext(), Constants.LOCK_SCREEN, true);
						}
					}
				});
				tvSet.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						launchToScreenSecurity();
					}
				});
				if (!dialog.isShowing())
					dialog.show();
				// The preference is not written yet, because the dialog's buttons or a later
				// activity result decide it.
				return;
			}
			// While the admin prompt is open, the checkbox stays checked but nothing is stored.
			// The REQUEST_CODE_ENABLE_ADMIN result then sets both the preference and the checkbox.
			if (!mDeviceManager.isAdminActive(mComponentName)) {
				requestAdminPermissions();
				return;
			}
			SharePreferenceUtils.putBoolean(getContext(), Constants.LOCK_SCREEN, true);
			break;
			case R.id.cbLight:
			// When the needed permission is missing, the request is sent and the preference is
			// left alone until onRequestPermissionsResult reports the outcome. Unchecking, or
			// checking with the permission already granted, is stored straight away.
			if (cbLight.isChecked() && Utility.isPermissionDenied(getContext(), Manifest.permission.CAMERA)) {
				Utility.requestPermission(getActivity(), Manifest.permission.CAMERA, Constants.REQUEST_CAMERA_PERMISSION);
			} else {
				SharePreferenceUtils.putBoolean(getContext(), Constants.LIGHT_WARNING, cbLight.isChecked());
			}
			break;
			case R.id.cbVibrate:
			if (cbVibrate.isChecked() && Utility.isPermissionDenied(getContext(), Manifest.permission.VIBRATE)) {
				Utility.requestPermission(getActivity(), Manifest.permission.VIBRATE, Constants.REQUEST_VIBRATE_PERMISSION);
			} else {
				SharePreferenceUtils.putBoolean(getContext(), Constants.VIBRATE_WARNING, cbVibrate.isChecked());
			}
			break;
			case R.id.rb3s:
			rb5s.setChecked(false);
			rbImmediate.setChecked(false);
			// Each delay button stores its constant, which init maps back to the same button, for
			// example rb3s to DELAY_1S. rbImmediate stores 0.
			SharePreferenceUtils.putInt(getContext(), Constants.DELAY_ALARM, Constants.DELAY_1S);
			break;
			case R.id.rb5s:
			rb3s.setChecked(false);
			rbImmediate.setChecked(false);
			SharePreferenceUtils.putInt(getContext(), Constants.DELAY_ALARM, Constants.DELAY_3S);
			break;
			case R.id.rbImmediate:
			rb3s.setChecked(false);
			rb5s.setChecked(false);
			SharePreferenceUtils.putInt(getContext(), Constants.DELAY_ALARM, 0);
			break;
			case R.id.rbHigh:
			rbLow.setChecked(false);
			rbDefault.setChecked(false);
			SharePreferenceUtils.putFloat(getContext(), Constants.SENSOR_LEVEL, Constants.HIGH);
			break;
			case R.id.rbLow:
			rbHigh.setChecked(false);
			rbDefault.setChecked(false);
			SharePreferenceUtils.putFloat(getContext(), Constants.SENSOR_LEVEL, Constants.LOW);
			break;
			case R.id.rbDefault:
			rbHigh.setChecked(false);
			rbLow.setChecked(false);
			SharePreferenceUtils.putFloat(getContext(), Constants.SENSOR_LEVEL, Constants.DEFAULT);
			break;
			case R.id.tvChangePassword:
			Intent intent1 = new Intent(getContext(), SecurityActivity.class);
			intent1.putExtra("set_password", true);
			// Started without a result code, so the label is refreshed by init when this fragment
			// resumes.
			startActivity(intent1);
			break;
			case R.id.tvUninstall:
			DialogConfirm.getInstance().show(getContext(),
					getResources().getString(R.string.do_you_want_uninstall),
					new DialogConfirm.OnButtonClickListener() {
						@Override
						public void onOk() {
							// Admin rights are removed before the uninstall prompt, because
							// Android does not uninstall an app while it is an active device
							// administrator.
							if(mDeviceManager.isAdminActive(mComponentName)){
								mDeviceManager.removeActiveAdmin(mComponentName);
							}
							// A "package:" URI with ACTION_DELETE opens the system's uninstall
							// prompt for this app.
							Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
							ApplicationUtil.startActivity(getContext(), uninstallIntent);
						}
					});
			break;
		}
	}

	/**
	 * Opens the system prompt asking the user to make AdminReceiver a device administrator. The
	 * answer comes back through onActivityResult as REQUEST_CODE_ENABLE_ADMIN.
	 */
	private void requestAdminPermissions() {
		// Show system dialog ask device admin role
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
		startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
	}

	/**
	 * Opens the system security settings so the user can set a screen lock. The return is handled
	 * as REQUEST_CODE_SECURITY, which then asks for admin rights if they are still missing.
	 */
	private void launchToScreenSecurity() {
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		startActivityForResult(intent, REQUEST_CODE_SECURITY);
	}
}
