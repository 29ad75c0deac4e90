/*
 * Shows a countdown dialog that turns on the protection mode named in the launching intent after
 * five seconds, unless the user cancels first. The mode comes from the MODE_ACTIVATED extra. If
 * the intent is missing or the mode is INVALID, the screen closes at once and nothing runs. A
 * Handler reposts the same runnable each second: it lowers the counter, updates the text and calls
 * startMode when the counter reaches zero. Cancel stops the countdown and hands back to
 * AlarmManagerReceiver's auto-mode schedule. Back skips the wait and activates immediately.
 */
package com.dravatro.phoneshield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;
import com.dravatro.phoneshield.utils.Utility;

@SuppressWarnings("deprecation")
public class AutoDialogActivity extends Activity {
    private Intent mIntentService;
    private int mode;
    private int time;
    private TextView tvCancel, tvCountDown;
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the Cancel button, Back or the countdown may close this screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.auto_dialog);
        if (getIntent() == null) {
            finish();
        } else {
            mIntentService = new Intent(this, ShieldService.class);
            mode = getIntent().getIntExtra(Constants.MODE_ACTIVATED, Constants.INVALID);
            if (mode == Constants.INVALID) {
                finish();
            } else {
                tvCancel = (TextView) findViewById(R.id.tvCancel);
                tvCountDown = (TextView) findViewById(R.id.tvCountDown);
                // The text shows 5 at once, then 4, 3, 2 and 1 one second apart. The fifth tick
                // drops time to 0 and activates, about five seconds after the screen opens.
                time = 5;
                tvCountDown.setText(getResources().getString(R.string.auto_mode_will_protect_device_after_body_seconds, time));
                handler = new Handler();
                // Counts down once per second, then activates the mode
                runnable = new Runnable() {
                    public void run() {
                        time--;
                        if (time > 0) {
                            tvCountDown.setText(getResources().getString(R.string.auto_mode_will_protect_device_after_body_seconds, time));
                            handler.postDelayed(runnable, 1000);
                        } else {
                            startMode();
                            finish();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The pending tick is removed before finishing, so a cancelled countdown
                        // can no longer reach startMode.
                        handler.removeCallbacks(runnable);
                        AlarmManagerReceiver.makeScheduleAutoMode(AutoDialogActivity.this);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The queued tick is removed first so that startMode runs only here, not a second time
        // when the countdown ends.
        handler.removeCallbacks(runnable);
        startMode();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler stays null when onCreate closed the screen early for a missing intent or an
        // INVALID mode.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Shared by the countdown's end and by Back, so both paths activate the mode in the same way.
     */
    private void startMode() {
        // Mode 3 without a connection only starts the service, without storing the mode
        if (mode == Constants.MODE_CHARGER && !Utility.isConnected(this)) {
            startService(new Intent(this, ShieldService.class));
        } else {
            // Storing the mode marks it as active for other code that reads MODE_ACTIVATED. The
            // screen is then locked only if the LOCK_SCREEN preference is set.
            SharePreferenceUtils.putInt(this, Constants.MODE_ACTIVATED, mode);
            boolean lockScreen = SharePreferenceUtils.getBoolean(this, Constants.LOCK_SCREEN, false);
            if (lockScreen) {
                Utility.lockScreen(this);
            }
            startService(mIntentService);
        }
    }
}
