package com.dravatro.phoneshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dravatro.phoneshield.dialog.DialogConfirm;
import com.dravatro.phoneshield.dialog.DialogHelp;
import com.dravatro.phoneshield.fragment.MainFragment;
import com.dravatro.phoneshield.fragment.SettingFragment;
import com.dravatro.phoneshield.service.ShieldService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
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
                if (field.getType() == type) clear(field);
            }
        }
        try {
            clear(MainActivity.class.getDeclaredField("mActivity"));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    private static void clear(Field field) {
        try {
            field.setAccessible(true);
            field.set(null, null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity from the launcher, with ShieldService bound as the system binds it. */
    public MainActivity launch() {
        shield = Robolectric.buildService(ShieldService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ShieldService.class),
                new ComponentName(app, ShieldService.class), shield.get().onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T> T shadow(Object instance) {
        return Shadow.extract(instance);
    }
}
