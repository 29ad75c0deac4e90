/*
 * Collects one password and acts on it in one of three ways chosen by the launching intent: store
 * it as new, check it against the stored one, or check it and then disarm. onCreate reads both
 * flags once and sends every OK press to checkPassword. Only a successful path sets RESULT_OK and
 * finishes, so an empty new password or a wrong one keeps the screen open behind a toast and
 * returns no result to a caller waiting for one.
 */
package com.dravatro.phoneshield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravatro.phoneshield.service.WarningService;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

/**
 * The password screen. With "set_password" it stores a new password; otherwise the entered
 * password must match the stored one, and with "stop_warning" the right one also stops the alarm.
 */
public class SecurityActivity extends Activity {
    private EditText edtPassword;
    private boolean setPassword;
    private boolean stopWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        // Both flags default to false, so an intent without extras simply checks the password.
        setPassword = getIntent().getBooleanExtra("set_password", false);
        stopWarning = getIntent().getBooleanExtra("stop_warning", false);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtPassword.setHint(setPassword ? R.string.enter_new_password : R.string.enter_password);
        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });
    }

    /**
     * In set mode the old password is never asked for: any non-empty entry replaces it.
     */
    private void checkPassword() {
        String password = edtPassword.getText().toString();
        if (setPassword) {
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_LONG).show();
                return;
            }
            SharePreferenceUtils.putString(this, Constants.PASSWORD, password);
        } else if (!password.equals(SharePreferenceUtils.getString(this, Constants.PASSWORD, ""))) {
            Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_LONG).show();
            return;
        } else if (stopWarning) {
            // WarningService reads the cleared mode after its delay and then raises nothing.
            SharePreferenceUtils.putInt(this, Constants.MODE_ACTIVATED, Constants.INVALID);
            stopService(new Intent(this, WarningService.class));
        }
        setResult(RESULT_OK);
        finish();
    }
}
