/*
 * Watches the accelerometer and proximity sensor, first to arm a shield mode and then to raise a
 * warning when an armed mode is disturbed. Mode state lives in shared preferences: MODE_WAITING
 * holds a mode waiting to be armed, MODE_ACTIVATED the armed one, both INVALID when unset. In auto
 * mode with nothing waiting or active, a still device or a covered sensor opens the confirmation
 * dialog and the service stops. With a mode waiting, the same event makes it active and registers
 * ShieldReceiver. Once armed, movement beyond the stored level or uncovering the sensor calls
 * warning, which starts WarningService.
 */
package com.dravatro.phoneshield.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dravatro.phoneshield.AutoDialogActivity;
import com.dravatro.phoneshield.fragment.MainFragment;
import com.dravatro.phoneshield.receiver.ShieldReceiver;
import com.dravatro.phoneshield.utils.ApplicationUtil;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;

public class ShieldService extends Service implements SensorEventListener {
    /**
     * Time of the last reading that showed movement; the device must then stay still for
     * TIME_CHECK ms before motion mode is armed or offered.
     */
    private long timeCheckMotion;
    private Sensor mAccelerometer;
    private Sensor mProximity;
    private SensorManager sensorMan;
    private BroadcastReceiver mReceiver;
    /**
     * mX and mY serve only as a state flag: both 0 means motion mode is armed and readings are
     * compared with the alarm level, while 9 means readings are used to detect stillness.
     * currentProximity holds the last proximity value and is seeded with 8, so the first reading
     * is never taken as an uncovering.
     */
    private float mX, mY, currentProximity;
    /**
     * Extra; a start carrying it as true with no active mode does not register the auto sensors.
     */
    public static final String SERVICE_INIT = "service_init";
    private float[] mGravity;
    /**
     * Posts to the thread that created the service; used to delay the covered-sensor check by one
     * second.
     */
    private Handler handler = new Handler();
    /**
     * Created on the first covered reading and reused, so removeCallbacks always targets the same
     * instance.
     */
    private Runnable mRunnable;
    private static final long TIME_CHECK = 2000;
    /**
     * Bound clients get the running service from this and call its public methods directly.
     */
    private IBinder mBinder = new ShieldBinder();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sensors are looked up once. The receiver instance is kept so the same object can be
        // unregistered later.
        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mProximity = sensorMan.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mReceiver = new ShieldReceiver();

    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
     * ignoring it lets stop run whether or not a mode was ever armed.
     */
    private void unRegister() {
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d("onStartCommand");
        // START_STICKY makes the system restart a killed service with a null intent, and the null
        // check below then re-registers the auto sensors. With a mode active, startMode rebuilds
        // the listeners from stored state.
        int modeOn = SharePreferenceUtils.getInt(ShieldService.this, Constants.MODE_ACTIVATED, Constants.INVALID);
        if (modeOn == Constants.INVALID) {
            boolean auto = SharePreferenceUtils.getBoolean(ShieldService.this, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
            if (auto) {
                if (intent == null || !intent.getBooleanExtra(SERVICE_INIT, false)) {
                    registerAuto();
                }
            }
        } else {
            startMode();
        }
        return START_STICKY;
    }

    /**
     * Called whenever a mode becomes active, so ShieldReceiver receives close-system-dialogs
     * broadcasts while the shield is on.
     */
    public void registerCloseSysBR() {
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * 9 in mX and mY selects the stillness check, and the timer starts now, so arming needs two
     * full seconds without movement.
     */
    public void waitMotion() {
        LogUtils.d("waitMotion");
        timeCheckMotion = System.currentTimeMillis();
        mY = 9;
        mX = 9;
        sensorMan.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void waitProximity() {
        LogUtils.d("waitProximity");
        currentProximity = 8;
        sensorMan.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Same setup as waitMotion and waitProximity, each gated by its auto preference, which
     * defaults to enabled.
     */
    public void registerAuto() {
        LogUtils.d("registerAuto");
        boolean autoMotionEnabled = SharePreferenceUtils.getBoolean(getApplicationContext(), Constants.ENABLED_AUTO_MOTION, true);
        boolean autoProximityEnabed = SharePreferenceUtils.getBoolean(getApplicationContext(), Constants.ENABLED_AUTO_PROXIMITY, true);
        if (autoMotionEnabled) {
            //register Accelerometer
            timeCheckMotion = System.currentTimeMillis();
            mY = 9;
            mX = 9;
            sensorMan.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (autoProximityEnabed) {
            currentProximity = 8;
            sensorMan.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("Shield service onDestroy");
        // Listeners, the pending check and the receiver are all released so nothing calls into the
        // destroyed service.
        sensorMan.unregisterListener(this);
        handler.removeCallbacks(mRunnable);
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Re-read on every event because the mode preferences change outside this method while the
        // service runs.
        int currentMode = SharePreferenceUtils.getInt(ShieldService.this,
                Constants.MODE_ACTIVATED, Constants.INVALID);
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            LogUtils.d("onSensorChanged " + currentProximity + " " + event.values[0]);
            // A warning needs a transition from 0 (covered) to above 0 while proximity mode is
            // active. Example: 0 then 5 warns, 5 then 5 does not.
            if (currentProximity == 0 && event.values[0] > 0 &&
                    currentMode == Constants.MODE_PROXIMITY) {
                //sensor uncovered while proximity mode is active
                warning();
            }
            currentProximity = event.values[0];
            // Covered: any pending check is removed and the runnable is reposted, so it runs only
            // after a full second with no uncovered reading; an uncovered reading cancels it.
            if (currentProximity == 0) {
                if (mRunnable != null) {
                    handler.removeCallbacks(mRunnable);
                } else {
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            //active
                            int currentMode = SharePreferenceUtils.getInt(ShieldService.this,
                                    Constants.MODE_ACTIVATED, Constants.INVALID);
                            boolean auto = SharePreferenceUtils.getBoolean(ShieldService.this, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
                            int waitingMode = SharePreferenceUtils.getInt(ShieldService.this, Constants.MODE_WAITING, Constants.INVALID);
                            // Proceeds in auto mode with nothing waiting or active, or when
                            // proximity mode is waiting. With nothing waiting, this is the auto
                            // case: the dialog offers proximity mode and the service stops.
                            if ((auto && waitingMode == Constants.INVALID && currentMode == Constants.INVALID) || waitingMode == Constants.MODE_PROXIMITY) {
                                if (waitingMode == Constants.INVALID) {
                                    boolean autoProximityEnabed = SharePreferenceUtils.getBoolean(getApplicationContext(), Constants.ENABLED_AUTO_PROXIMITY, true);
                                    if (autoProximityEnabed) {
                                        Intent dialog = new Intent(ShieldService.this, AutoDialogActivity.class);
                                        dialog.putExtra(Constants.MODE_ACTIVATED, Constants.MODE_PROXIMITY);
                                        ApplicationUtil.startActivity(ShieldService.this, dialog);
                                        stop();
                                    }
                                } else {
                                    // Arming: the receiver is registered, the preferences move
                                    // from waiting to active, the dialog closes, and the
                                    // accelerometer is dropped.
                                    registerCloseSysBR();
                                    //move from waitingMode  to activatedMode
                                    SharePreferenceUtils.putInt(ShieldService.this,
                                            Constants.MODE_WAITING, Constants.INVALID);
                                    SharePreferenceUtils.putInt(ShieldService.this,
                                            Constants.MODE_ACTIVATED, Constants.MODE_PROXIMITY);
                                    MainFragment.getInstance().dismissDialogFromService(Constants.MODE_PROXIMITY);
                                    sensorMan.unregisterListener(ShieldService.this, mAccelerometer);
                                }
                            }
                        }
                    };
                }
                handler.postDelayed(mRunnable, 1000);
            } else {
                if (mRunnable != null) {
                    handler.removeCallbacks(mRunnable);
                }
            }

        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Readings include gravity, so x and y near 0 mean the device lies flat; z is never
            // checked.
            mGravity = event.values.clone();
            // Armed: a warning fires when x or y exceeds the stored level, which falls back to
            // Constants.DEFAULT.
            if (mX == 0 && mY == 0) {
                //registered motion
                float levelMotionPreference = SharePreferenceUtils.getFloat(ShieldService.this, Constants.SENSOR_LEVEL, Constants.DEFAULT);
                if (currentMode == Constants.MODE_MOTION &&
                        (Math.abs(mGravity[0]) > levelMotionPreference || Math.abs(mGravity[1]) > levelMotionPreference)) {
                    warning();
                }
            } else if (Math.abs(mGravity[0]) > 1 || Math.abs(mGravity[1]) > 1) {
                timeCheckMotion = System.currentTimeMillis();
            } else {
                //check active
                int cMode = SharePreferenceUtils.getInt(ShieldService.this,
                        Constants.MODE_ACTIVATED, Constants.INVALID);
                boolean auto = SharePreferenceUtils.getBoolean(ShieldService.this, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
                int waitingMode = SharePreferenceUtils.getInt(ShieldService.this, Constants.MODE_WAITING, Constants.INVALID);
                // Requires TIME_CHECK ms of stillness and the same auto-or-waiting condition as
                // the proximity check.
                if (System.currentTimeMillis() - timeCheckMotion >= TIME_CHECK && ((auto && waitingMode == Constants.INVALID && cMode == Constants.INVALID) || waitingMode == Constants.MODE_MOTION)) {
                    if (waitingMode == Constants.INVALID) {
                        boolean autoMotionEnabled = SharePreferenceUtils.getBoolean(getApplicationContext(), Constants.ENABLED_AUTO_MOTION, true);
                        if (autoMotionEnabled) {
                            Intent dialog = new Intent(ShieldService.this, AutoDialogActivity.class);
                            dialog.putExtra(Constants.MODE_ACTIVATED, Constants.MODE_MOTION);
                            ApplicationUtil.startActivity(ShieldService.this, dialog);
                            stop();
                        }
                    } else {
                        //move from waitingMode  to activatedMode
                        mY = 0;
                        mX = 0;
                        registerCloseSysBR();
                        SharePreferenceUtils.putInt(ShieldService.this,
                                Constants.MODE_WAITING, Constants.INVALID);
                        SharePreferenceUtils.putInt(ShieldService.this,
                                Constants.MODE_ACTIVATED, Constants.MODE_MOTION);
                        MainFragment.getInstance().dismissDialogFromService(Constants.MODE_MOTION);
                        sensorMan.unregisterListener(ShieldService.this, mProximity);
                    }
                }
            }
        }
    }

    /**
     * With no active mode, stops the service if auto is off, or otherwise re-registers the auto
     * sensors. With a mode active, it keeps only that mode's sensor and drops any listener for a
     * waiting mode.
     */
    public void cancel() {
        int modeOn = SharePreferenceUtils.getInt(ShieldService.this, Constants.MODE_ACTIVATED, Constants.INVALID);
        boolean auto = SharePreferenceUtils.getBoolean(ShieldService.this, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
        if (modeOn == Constants.INVALID) {
            if (!auto) {
                ShieldService.this.stopSelf();
            } else {
                registerAuto();
            }
        } else {
            if (modeOn != Constants.MODE_MOTION) {
                sensorMan.unregisterListener(ShieldService.this, mAccelerometer);
            }
            if (modeOn != Constants.MODE_PROXIMITY) {
                sensorMan.unregisterListener(ShieldService.this, mProximity);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public class ShieldBinder extends Binder {

        public ShieldService getService() {
            return ShieldService.this;
        }
    }

    public void startMode() {
        int modeActivated = SharePreferenceUtils.getInt(this, Constants.MODE_ACTIVATED, Constants.INVALID);
        // All listeners are cleared first. Then the receiver and the active mode's sensor are
        // registered, and finally the sensor for any waiting mode, so a second mode can be armed
        // while one is active.
        sensorMan.unregisterListener(this);
        if (modeActivated != Constants.INVALID) {
            registerCloseSysBR();
            if (modeActivated == Constants.MODE_MOTION) {
                //register Accelerometer
                timeCheckMotion = System.currentTimeMillis();
                // Zeros select the armed comparison from the first reading.
                mY = 0;
                mX = 0;
                sensorMan.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            } else if (modeActivated == Constants.MODE_PROXIMITY) {
                currentProximity = 8;
                sensorMan.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
            int modeWait = SharePreferenceUtils.getInt(this, Constants.MODE_WAITING, Constants.INVALID);
            if (modeWait == Constants.MODE_MOTION) {
                waitMotion();
            } else if (modeWait == Constants.MODE_PROXIMITY) {
                waitProximity();
            }
        }
    }

    /**
     * Sensors, the pending check and the receiver are released before stopSelf.
     */
    public void stop() {
        sensorMan.unregisterListener(this);
        handler.removeCallbacks(mRunnable);
        unRegister();
        LogUtils.d("stop stopSelf");
        stopSelf();
    }

    private void warning() {
        LogUtils.d("warning");
        // Removing every listener first means one disturbance starts WarningService once, not on
        // every later reading.
        sensorMan.unregisterListener(this);
        startService(new Intent(ShieldService.this, WarningService.class));
    }
}
