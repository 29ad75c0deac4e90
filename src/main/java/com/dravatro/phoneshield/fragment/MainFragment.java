/*
 * Shows three protection tiles (motion, pocket/proximity, charger) and starts or stops the chosen
 * one, keeping the active mode in shared preferences under MODE_ACTIVATED. init() repaints the
 * tiles from that stored value and runs after view creation, on resume and after each change. A
 * tile tap goes through requestStartMode, then possibly through SecurityActivity or the
 * device-admin screen and onActivityResult, then startMode and startShield; mMode carries the
 * tapped mode across those activity round trips. startShield records MODE_WAITING and shows a wait
 * dialog, which dismissDialogFromService later closes with a success or abort outcome.
 */
package com.dravatro.phoneshield.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatro.phoneshield.MainActivity;
import com.dravatro.phoneshield.R;
import com.dravatro.phoneshield.SecurityActivity;
import com.dravatro.phoneshield.receiver.AdminReceiver;
import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;
import com.dravatro.phoneshield.utils.Utility;

public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * One shared instance returned by getInstance(); its view fields belong to whichever
     * onCreateView ran last.
     */
    private static MainFragment mFragment;
    /**
     * Request codes that let onActivityResult tell the device-admin screen apart from the
     * SecurityActivity password screen.
     */
    private final int REQUEST_CODE_ENABLE_ADMIN = 100;
    private final int REQUEST_CODE_PASSWORD = 102;
    private DevicePolicyManager mDeviceManager;
    private ComponentName mComponentName;
    private LinearLayout lnMotion;
    private LinearLayout lnProximity;
    private LinearLayout lnCharger;
    private ImageView imgMotion;
    private ImageView imgProximity;
    private ImageView imgCharger;
    private TextView tvMotion;
    private TextView tvProximity;
    private TextView tvCharger;
    private TextView tvMotionDetectMode;
    private TextView tvProximityDetectMode;
    private TextView tvChargerDetectMode;
    private TextView tvMotionGuide;
    private TextView tvProximityGuide;
    private TextView tvChargerGuide;
    /**
     * Mode of the last tapped tile, saved before any activity round trip so that onActivityResult
     * and startShield know which mode to start; it stays INVALID until the first tap.
     */
    private int mMode = Constants.INVALID;
    /**
     * Latest wait dialog built by startShield; it stays null until startShield first runs.
     */
    private Dialog mWaitDialog;

    /**
     * The first call creates the fragment and every later call returns that same object.
     */
    public static MainFragment getInstance() {
        if (mFragment == null) {
            mFragment = new MainFragment();
        }
        return mFragment;
    }

    /**
     * Ends a pending wait. A mode other than INVALID counts as success: the tiles are repainted,
     * the screen is locked if the LOCK_SCREEN preference is on, and a showing dialog turns into a
     * green check with no cancel button, then shows a toast and closes after 1000 ms. INVALID only
     * repaints the tiles and closes the dialog. Any exception is printed and logged rather than
     * passed to the caller.
     */
    public void dismissDialogFromService(final int mode) {
        try {
            if (mode != Constants.INVALID) {
                // Repaints from whatever MODE_ACTIVATED holds at this moment, so the highlighted
                // tile follows the stored state and not the mode argument.
                init();

                if (SharePreferenceUtils.getBoolean(getContext(), Constants.LOCK_SCREEN, false)) {
                    Utility.lockScreen(getContext());
                }
                if (mWaitDialog != null) {
                    if (mWaitDialog.isShowing()) {
                        TextView tvCancel = (TextView) mWaitDialog.findViewById(R.id.tvCancel);
                        TextView tvGuide = (TextView) mWaitDialog.findViewById(R.id.tvGuide);
                        ImageView imgChecked = (ImageView) mWaitDialog.findViewById(R.id.imgChecked);

                        tvGuide.setTextColor(getResources().getColor(R.color.colorGreen));
                        tvCancel.setVisibility(View.GONE);
                        imgChecked.setVisibility(View.VISIBLE);
                        // new Handler() binds to the calling thread's Looper, so this call needs a
                        // thread that has one, such as the main thread; otherwise the outer catch
                        // handles the exception.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(getContext(), getResources().getString(R.string.security_activated), Toast.LENGTH_LONG).show();
                                    // Dismissing also fires the dismiss listener set in
                                    // startShield, which resets MODE_WAITING to INVALID.
                                    mWaitDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                    }
                }
                LogUtils.d("dismissDialogFromService");
            } else {
                // Abort path: there is no toast and no screen lock, and a dialog that is not
                // showing is left alone.
                init();
                if (mWaitDialog != null) {
                    if (mWaitDialog.isShowing()) {
                        mWaitDialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("exception " + e.getMessage());
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("onCreateView");
        View view = inflater.inflate(R.layout.main_fragment, null);
        // The policy manager and the AdminReceiver component are used by startMode to test admin
        // status and by requestAdminPermissions to ask for it.
        mDeviceManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mComponentName = new ComponentName(getContext(), AdminReceiver.class);
        lnMotion = (LinearLayout) view.findViewById(R.id.lnMotion);
        lnProximity = (LinearLayout) view.findViewById(R.id.lnProximity);
        lnCharger = (LinearLayout) view.findViewById(R.id.lnCharging);
        imgMotion = (ImageView) view.findViewById(R.id.imgMotion);
        imgCharger = (ImageView) view.findViewById(R.id.imgCharger);
        imgProximity = (ImageView) view.findViewById(R.id.imgProximity);
        tvMotion = (TextView) view.findViewById(R.id.tvMotion);
        tvProximity = (TextView) view.findViewById(R.id.tvProximity);
        tvCharger = (TextView) view.findViewById(R.id.tvCharger);
        tvMotionDetectMode = (TextView) view.findViewById(R.id.tvMotionDetectMode);
        tvProximityDetectMode = (TextView) view.findViewById(R.id.tvProximityDetectMode);
        tvChargerDetectMode = (TextView) view.findViewById(R.id.tvChargerDetectMode);
        tvMotionGuide = (TextView) view.findViewById(R.id.tvMotionGuide);
        tvProximityGuide = (TextView) view.findViewById(R.id.tvProximityGuide);
        tvChargerGuide = (TextView) view.findViewById(R.id.tvChargerGuide);
        // The fragment handles all three tile clicks itself and tells them apart by view id in
        // onClick.
        lnMotion.setOnClickListener(this);
        lnProximity.setOnClickListener(this);
        lnCharger.setOnClickListener(this);
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("onResume");
        // Repaints on every resume so that a mode changed while the fragment was hidden shows
        // correctly.
        init();
    }

    /**
     * Resets all three tiles to their default icon and black text, then highlights only the tile
     * whose mode matches MODE_ACTIVATED. INVALID, or any other value, leaves every tile in its
     * default look. The views must already be bound by onCreateView.
     */
    private void init() {
        LogUtils.d("init");
        imgMotion.setImageResource(R.drawable.phone_motion);
        tvMotionGuide.setTextColor(getResources().getColor(R.color.colorBlack));
        tvMotionDetectMode.setTextColor(getResources().getColor(R.color.colorBlack));
        tvMotion.setTextColor(getResources().getColor(R.color.colorBlack));

        imgProximity.setImageResource(R.drawable.pocket);
        tvProximityGuide.setTextColor(getResources().getColor(R.color.colorBlack));
        tvProximity.setTextColor(getResources().getColor(R.color.colorBlack));
        tvProximityDetectMode.setTextColor(getResources().getColor(R.color.colorBlack));

        imgCharger.setImageResource(R.drawable.plug);
        tvChargerDetectMode.setTextColor(getResources().getColor(R.color.colorBlack));
        tvChargerGuide.setTextColor(getResources().getColor(R.color.colorBlack));
        tvCharger.setTextColor(getResources().getColor(R.color.colorBlack));

        int mode = SharePreferenceUtils.getInt(getContext(), Constants.MODE_ACTIVATED, Constants.INVALID);
        switch (mode) {
            case Constants.MODE_MOTION:
                imgMotion.setImageResource(R.drawable.phone_motion_activated);
                tvMotionGuide.setTextColor(getResources().getColor(R.color.colorAccent));
                tvMotionDetectMode.setTextColor(getResources().getColor(R.color.colorAccent));
                tvMotion.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case Constants.MODE_PROXIMITY:
                imgProximity.setImageResource(R.drawable.pocket_activated);
                tvProximityGuide.setTextColor(getResources().getColor(R.color.colorAccent));
                tvProximity.setTextColor(getResources().getColor(R.color.colorAccent));
                tvProximityDetectMode.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case Constants.MODE_CHARGER:
                imgCharger.setImageResource(R.drawable.plug_activated);
                tvChargerDetectMode.setTextColor(getResources().getColor(R.color.colorAccent));
                tvChargerGuide.setTextColor(getResources().getColor(R.color.colorAccent));
                tvCharger.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnMotion:
                // When showAdsFull() returns true the tap is used up by the ad and no mode request
                // is made, so the user has to tap again.
                if (!MainActivity.getInstance().showAdsFull()) {
                    requestStartMode(Constants.MODE_MOTION);
                }
                break;
            case R.id.lnProximity:
                if (!MainActivity.getInstance().showAdsFull()) {
                    requestStartMode(Constants.MODE_PROXIMITY);
                }
                break;
            case R.id.lnCharging:
                if (!MainActivity.getInstance().showAdsFull()) {
                    requestStartMode(Constants.MODE_CHARGER);
                }
                break;
        }
    }

    /**
     * Decides whether a password step comes first. With no saved password, SecurityActivity opens
     * with set_password so one can be created. With a password and some mode already active, the
     * password is checked before any change. With a password and nothing active, the mode starts
     * at once.
     */
    private void requestStartMode(final int mode) {
        String password = SharePreferenceUtils.getString(getContext(), Constants.PASSWORD, null);
        mMode = mode;
        Intent intent = new Intent(getContext(), SecurityActivity.class);
        if (TextUtils.isEmpty(password)) {
            intent.putExtra("set_password", true);
            startActivityForResult(intent, REQUEST_CODE_PASSWORD);
        } else {
            int currentMode = SharePreferenceUtils.getInt(getContext(), Constants.MODE_ACTIVATED, Constants.INVALID);
            if (currentMode != Constants.INVALID) {
                startActivityForResult(intent, REQUEST_CODE_PASSWORD);
            } else {
                startMode(mode);
            }
        }
    }

    /**
     * Toggles the mode. If the tapped mode equals the stored one, for example MOTION stored and
     * MOTION tapped, the mode is stopped. Any other value goes down the start path, such as
     * tapping PROXIMITY while MOTION is active, and MODE_ACTIVATED is not cleared here first.
     */
    private void startMode(int mode) {
        int currentMode = SharePreferenceUtils.getInt(getContext(), Constants.MODE_ACTIVATED, Constants.INVALID);
        if (mode == currentMode) {
            //stop
            SharePreferenceUtils.putInt(getContext(), Constants.MODE_ACTIVATED, Constants.INVALID);
            init();
            // After stopping, scheduled automatic activation is set up again, but only when that
            // preference is enabled.
            boolean enabledAuto = SharePreferenceUtils.getBoolean(getContext(), Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
            if (enabledAuto) {
                AlarmManagerReceiver.makeScheduleAutoMode(getContext());
            }
            MainActivity.getInstance().stopShieldService();
            Toast.makeText(getContext(), getResources().getString(R.string.security_stopped), Toast.LENGTH_LONG).show();
        } else {
            // Device-admin rights are needed only when the lock-screen option is on. Without them
            // the admin screen opens first, and its result brings control back through
            // onActivityResult.
            boolean enableLockScreen = SharePreferenceUtils.getBoolean(getContext(), Constants.LOCK_SCREEN, false);
            if (!enableLockScreen) {
                startShield();
            } else {
                if (mDeviceManager.isAdminActive(mComponentName)) {
                    startShield();
                } else {
                    requestAdminPermissions();
                }
            }
        }
    }

    /**
     * Opens the system screen for adding the AdminReceiver component as a device admin; its result
     * returns under REQUEST_CODE_ENABLE_ADMIN.
     */
    private void requestAdminPermissions() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shield starts whatever resultCode the admin screen returns; only the password result
        // depends on RESULT_OK.
        if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
            startShield();
        } else if (requestCode == REQUEST_CODE_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                // mMode still holds the tile tapped in requestStartMode, so the same toggle logic
                // runs once the password step succeeds.
                startMode(mMode);
            }
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only through its cancel button or
     * through dismissDialogFromService. The cancel button also tells MainActivity to cancel the
     * wait. On any kind of dismissal the listener resets MODE_WAITING to INVALID.
     */
    private void startShield() {
        mWaitDialog = new Dialog(getContext());
        mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWaitDialog.setCancelable(false);
        mWaitDialog.setContentView(R.layout.waiting_start_security_dialog);
        TextView tvGuide = (TextView) mWaitDialog.findViewById(R.id.tvGuide);
        TextView tvCancel = (TextView) mWaitDialog.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWaitDialog.dismiss();
                MainActivity.getInstance().cancelWait();
            }
        });
        mWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SharePreferenceUtils.putInt(getContext(), Constants.MODE_WAITING, Constants.INVALID);
            }
        });
        // For motion and proximity, the mode is recorded in MODE_WAITING, MainActivity is asked to
        // wait for it, and a placement hint is shown in the dialog.
        switch (mMode) {
            case Constants.MODE_MOTION:
                SharePreferenceUtils.putInt(getContext(), Constants.MODE_WAITING, Constants.MODE_MOTION);
                MainActivity.getInstance().waitMode(Constants.MODE_MOTION);
                tvGuide.setText(getResources().getString(R.string.must_put_device_on_flatting));
                mWaitDialog.show();
                break;
            case Constants.MODE_PROXIMITY:
                SharePreferenceUtils.putInt(getContext(), Constants.MODE_WAITING, Constants.MODE_PROXIMITY);
                MainActivity.getInstance().waitMode(Constants.MODE_PROXIMITY);
                tvGuide.setText(getResources().getString(R.string.must_put_device_into_pocket_or_bag));
                mWaitDialog.show();
                break;
            case Constants.MODE_CHARGER:
                // Charger mode with Utility.isConnected false waits with the dialog, and
                // MainActivity.waitMode is not called. When it returns true, the mode is activated
                // at once: MODE_ACTIVATED is set, the tiles are repainted, registerCloseBR is
                // called and a toast appears, with no dialog.
                if (!Utility.isConnected(getContext())) {
                    tvGuide.setText(getResources().getString(R.string.must_be_connected_charger));
                    SharePreferenceUtils.putInt(getContext(), Constants.MODE_WAITING, Constants.MODE_CHARGER);
                    mWaitDialog.show();
                } else {
                    SharePreferenceUtils.putInt(getContext(), Constants.MODE_ACTIVATED, Constants.MODE_CHARGER);
                    init();
                    MainActivity.getInstance().registerCloseBR();
                    Toast.makeText(getContext(), getResources().getString(R.string.security_activated), Toast.LENGTH_LONG).show();
                }
                break;
        }

    }
}
