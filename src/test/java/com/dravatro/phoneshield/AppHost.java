/*
 * Built once per test before anything launches. The constructor wipes the app's self-typed static
 * singletons and registers an accelerometer and a proximity sensor, so each test starts like a
 * fresh process. launch creates a real ShieldService, routes binds of its intent to that service's
 * binder and starts MainActivity; shield and main stay null until then, so tap, answerWithPassword
 * and service checks need launch first. Helpers that act on the UI run idle afterwards so posted
 * work is done before assertions, while sense and plug leave that to the caller.
 */
package com.dravatro.phoneshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;

import com.dravatro.phoneshield.dialog.DialogConfirm;
import com.dravatro.phoneshield.dialog.DialogHelp;
import com.dravatro.phoneshield.fragment.MainFragment;
import com.dravatro.phoneshield.fragment.SettingFragment;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

/** Plays the Android system's part around the app: sensors, service binding, the launcher. */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<ShieldService> shield;
    public ActivityController<MainActivity> main;

    public AppHost() {
        // The app keeps its pages, activity and dialogs in static fields; a new process has none.
        for (Class<?> type : new Class<?>[] {MainFragment.class, SettingFragment.class, DialogConfirm.class, DialogHelp.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only fields typed as their own class are cleared, meaning the stored instance;
                // other statics keep their values.
                if (field.getType() == type) clear(field);
            }
        }
        try {
            clear(MainActivity.class.getDeclaredField("mActivity"));
        } catch (NoSuchFieldException e) {
            // A missing field fails the test at once rather than leaving an activity from an
            // earlier test in place.
            throw new AssertionError(e);
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // Without these sensors, getDefaultSensor in sense would return null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    private static void clear(Field field) {
        try {
            field.setAccessible(true);
            // The field is static, so the receiver argument is null.
            field.set(null, null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity from the launcher, with ShieldService bound as the system binds it. */
    public MainActivity launch() {
        shield = Robolectric.buildService(ShieldService.class).create();
        // Later bindService calls with an equal ShieldService intent are answered with this
        // instance's binder, as the system would connect them.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ShieldService.class),
                new ComponentName(app, ShieldService.class), shield.get().onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, post-create, resume and visible; idle then drains what the
        // activity posted.
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main.get();
    }

    public void tap(int id) {
        main.get().findViewById(id).performClick();
        idle();
    }

    /** Types the password into the SecurityActivity that the intent opens and presses OK. */
    public SecurityActivity enterPassword(Intent intent, String password) {
        // A new screen on each call; setup runs its lifecycle so onCreate reads the intent's
        // flags.
        SecurityActivity screen = Robolectric.buildActivity(SecurityActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.tvOk).performClick();
        idle();
        return screen;
    }

    /** Answers the activity that MainActivity started for a result with the password screen's answer. */
    public Intent answerWithPassword(String password) {
        IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        SecurityActivity screen = enterPassword(request.intent, password);
        // Feeds the screen's result code back into MainActivity as the answer to its request, with
        // no data intent.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
        idle();
        return request.intent;
    }

    /**
     * Delivers the values to every listener registered on the default sensor of that type; no
     * looper idling follows.
     */
    public void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    public void plug(int plugged) {
        // Sticky, so a later registration for battery changes receives it at once; 0 means running
        // on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    public int pref(String key) {
        // -1 stands for an absent key.
        return SharePreferenceUtils.getInt(app, key, -1);
    }

    public static void idle() {
        // Runs every task already due without moving the simulated clock; idleFor advances the
        // clock and runs what falls due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T> T shadow(Object instance) {
        return Shadow.extract(instance);
    }
}
