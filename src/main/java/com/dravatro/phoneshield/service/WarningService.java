/*
 * Raises the phone's alarm when started, unless a mode is marked waiting, in which case it
 * restarts the shield service and stops itself. Otherwise it opens the security screen at once.
 * After the stored delay, and only if a mode is still activated, it sets the music stream to full
 * volume, plays a looping sound, and adds optional vibration and a blinking torch. The isWarning
 * flag makes repeated start requests do nothing and stops flash ticks once onDestroy has run.
 * onDestroy restores the volume saved in onCreate and releases the player, camera and preview
 * texture.
 */
package com.dravatro.phoneshield.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.dravatro.phoneshield.MainActivity;
import com.dravatro.phoneshield.R;
import com.dravatro.phoneshield.SecurityActivity;
import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.utils.ApplicationUtil;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;
import com.dravatro.phoneshield.utils.Utility;

import java.io.IOException;

public class WarningService extends Service
{
	//alarm
	private MediaPlayer mMediaPlayer;

	//vibrate
	private Vibrator vibrator;

	//flashlight
	private Camera mCamera;
	/**
	 * Flash tick, posted on mHandler every 50 ms until onDestroy removes it; it is built only when
	 * the torch option is on and the camera opened.
	 */
	private Runnable mRunFlashLight;
	/**
	 * True while the torch is lit; each toggle flips it, so successive ticks alternate on and off.
	 */
	private boolean flashOn;
	/**
	 * Worker doing the latest toggle; a tick starts a new toggle only after this one has finished.
	 */
	private Thread mThread;
	private SurfaceTexture mPreviewTexture;

	//audio manager
	private AudioManager am;
	/**
	 * Music stream volume read in onCreate, before the alarm raises it, and written back in
	 * onDestroy.
	 */
	private int originalVolume;

	/**
	 * Made in onCreate, so flash ticks run on the thread that created the service.
	 */
	private Handler mHandler;

	/**
	 * Set by the first onStartCommand, so later start requests neither reopen the screen nor
	 * restart the alarm.
	 */
	private boolean isWarning = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is refused.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		flashOn = false;
		mHandler = new Handler();
		// Created once per service instance and looped, so the sound keeps going until onDestroy
		// stops it.
		mMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
		mMediaPlayer.setLooping(true);
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		if (!isWarning)
		{
			isWarning = true;
			// INVALID (-1) as the default means "no mode waiting" when the key was never stored.
			int modeWaiting = SharePreferenceUtils.getInt(this, Constants.MODE_WAITING, Constants.INVALID);
			if (modeWaiting != Constants.INVALID){
				//a mode is waiting: restart the shield service instead of warning
				MainActivity.getInstance().startShieldService();
				// Ends this instance without any alarm, sound or screen.
				this.stopSelf();
			}else {
				Intent securityIntent = new Intent(this, SecurityActivity.class);
				securityIntent.putExtra("stop_warning", true);
				// The screen opens before the delay, so it can end the warning before any sound
				// starts.
				ApplicationUtil.startActivity(this, securityIntent);
				//check for mode running
				int delay = SharePreferenceUtils.getInt(this, Constants.DELAY_ALARM, 0);
				Handler handler = new Handler();
				// Runs after DELAY_ALARM ms; with the default 0 it runs on the next pass of the
				// main loop.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Re-read after the delay: if the activated mode was reset to INVALID
						// meanwhile, nothing sounds and the service stops.
						int modeRunning = SharePreferenceUtils.getInt(WarningService.this, Constants.MODE_ACTIVATED, Constants.INVALID);
						if (modeRunning == Constants.INVALID){
							//mode is already stopped
							WarningService.this.stopSelf();
							return;
						}

						//change volume to max
						am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

						//Start alarm
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Skips a second start if the looping player is already playing.
								if (!mMediaPlayer.isPlaying()) {
									mMediaPlayer.start();
								}
							}
						}).start();

						//start vibrate
						vibrate();

						//start flash light
						flashLight();
					}
				}, delay);
			}
		}
		// Asks the system to recreate the service after it is killed; the intent is never read, so
		// a null one is harmless.
		return START_STICKY;
	}

	/**
	 * Vibration only if the preference is set; with the permission denied it schedules a
	 * permission request instead.
	 */
	private void vibrate() {
		boolean isVibrateEnabled = SharePreferenceUtils.getBoolean(this, Constants.VIBRATE_WARNING, false);
		if (isVibrateEnabled) {
			if (Utility.isPermissionDenied(this, Manifest.permission.VIBRATE)) {
				AlarmManagerReceiver.makeScheduleRequirePermission(this, Manifest.permission.VIBRATE);
			} else {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// 300 * 1000 ms is five minutes of steady vibration, cut short by cancel in
				// onDestroy.
				vibrator.vibrate(300 * 1000);
			}
		}
	}

	/**
	 * Torch blinking only if the preference is set; a denied camera permission schedules a
	 * request, and a failed open returns with no blinking.
	 */
	private void flashLight() {
		boolean isFlashEnabled = SharePreferenceUtils.getBoolean(this, Constants.LIGHT_WARNING, false);
		if (isFlashEnabled) {
			if (Utility.isPermissionDenied(this, Manifest.permission.CAMERA)) {
				AlarmManagerReceiver.makeScheduleRequirePermission(this, Manifest.permission.CAMERA);
			} else {
				try {
					mCamera = Camera.open();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Fetched once and reused by every toggle, which only changes its flash mode.
				final Camera.Parameters parameters = mCamera.getParameters();
				mRunFlashLight = new Runnable() {
					@Override
					public void run()
					{
						// A tick that comes after onDestroy leaves the released camera alone.
						if (!isWarning) return;
						// Each tick toggles on a new worker thread; while the last one is still
						// ending, the tick waits another 50 ms instead.
						if (mThread == null || !mThread.isAlive()){
							mThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Lit: switch the torch off and stop the preview.
										if (flashOn) {
											parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
											flashOn = false;

											mCamera.setParameters(parameters);
											mCamera.stopPreview();
										} else {
											parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
											mCamera.setParameters(parameters);

											// A preview needs a target surface before
											// startPreview. One dummy texture, released in
											// onDestroy, satisfies this with nothing shown on screen.
											if (mPreviewTexture == null) mPreviewTexture = new SurfaceTexture (0);
											try {
												mCamera.setPreviewTexture(mPreviewTexture);
											} catch (IOException ex) {
												LogUtils.d(ex.getMessage());
											}

											mCamera.startPreview();
											flashOn = true;
										}
										// Next tick is posted after this toggle ends, so one blink
										// step takes about 50 ms plus the camera calls.
										mHandler.postDelayed(mRunFlashLight, 50);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							mThread.start();
						} else {
							mHandler.postDelayed(mRunFlashLight, 50);
						}
					}
				};
				// First tick after 50 ms.
				mHandler.postDelayed(mRunFlashLight, 50);
			}
		}
	}

	//Stop service
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LogUtils.d("onDestroy");
		//reset volume to original
		am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

		//destroy alarm
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		// After release the player cannot be started again; a new service instance builds a new
		// one in onCreate.
		mMediaPlayer.release();
		// Cleared before removing callbacks, so a tick that is already running returns without
		// touching the released camera.
		isWarning = false;

		//destroy flash
		if (mHandler != null){
			mHandler.removeCallbacks(mRunFlashLight);
		}

		//destroy vibrate
		if(vibrator != null){
			vibrator.cancel();
		}

		//destroy camera
		if (mCamera != null){
			// Non-null only when the torch option was on and the camera opened.
			mCamera.stopPreview();
			mCamera.release();
		}
		if (mPreviewTexture != null){
			mPreviewTexture.release();
		}
	}
}
