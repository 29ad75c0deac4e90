/*
 * Holds shared keys and values. Most strings are preference keys read and written through
 * SharePreferenceUtils; the ints are mode ids, request codes and delays. WarningService reads
 * MODE_WAITING, MODE_ACTIVATED, DELAY_ALARM, VIBRATE_WARNING and LIGHT_WARNING from here, and uses
 * INVALID as the default for int reads.
 */
package com.dravatro.phoneshield.utils;

public class Constants
{
	/**
	 * Log tag used by LogUtils for every debug message.
	 */
	public static final String TAG = "northking";

	public static final String TEST_DEVICE_ID_1 = "192970c90f60859f";
	public static final String TEST_DEVICE_ID_2 = "7d194dc4704f2a01";
	public static final float HIGH = 1F;
	public static final float DEFAULT = 3F;
	public static final float LOW = 5F;
	public static final String PASSWORD = "password";
	public static final String LOCK_SCREEN = "lock_screen";
	public static final String MODE_WAITING = "mode_waiting";
	public static final String MODE_ACTIVATED = "mode_activated";
	public static final String SENSOR_LEVEL = "sensor_level";
	public static final String ENABLED_AUTO_MOTION = "auto_motion";
	public static final String ENABLED_AUTO_PROXIMITY = "auto_proximity";
	public static final String ENABLED_AUTO_CHARGER = "auto_charger";
	public static final String ENABLED_TURN_ON_AUTOMATICALLY = "enabled_turn_on_automatically";

	public static final String VIBRATE_WARNING = "vibrate_warning";
	public static final String LIGHT_WARNING = "light_warning";
	public static final String AVOID_SHUTDOWN = "avoid_shutdown";
	public static final String ENABLED_NOTIFICATION = "enabled_notification";
	public static final String NOTIFICATION_DO_NOT_DISTURB = "notify_do_not_disturb";
	public static final String PERMISSION_REQUIRED = "permission_required";
	public static final String DELAY_ALARM = "delay_alarm";
	public static final String APP_VERSION_CODE = "app_version_code";
	public static final String INTERSTITIAL_COUNTDOWN = "interstitial_cd";
	public static final String DISMISS_NOTIFICATION = "dismiss_notification";

	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	public static final long TIME_DELAY_NOTIFY = 5*60*1000; //5 minutes
	/**
	 * Default for int preference reads meaning nothing is stored; mode ids run from 1 to 3, so -1
	 * never matches a real mode.
	 */
	public static final int INVALID = -1;

	public static final int NOTIFICATION_ID = 100;

	/**
	 * Request codes differ (123 and 122), so a permission result can be matched to the permission
	 * asked for.
	 */
	public static final int REQUEST_VIBRATE_PERMISSION = 123;
	public static final int REQUEST_CAMERA_PERMISSION = 122;
	/**
	 * Delays in milliseconds: 1000 and 3000.
	 */
	public static final int DELAY_1S = 1000;
	public static final int DELAY_3S = 3*1000;

	/**
	 * Mode ids kept under MODE_WAITING and MODE_ACTIVATED; none equals INVALID.
	 */
	public static final int MODE_MOTION = 1;
	public static final int MODE_PROXIMITY = 2;
	public static final int MODE_CHARGER = 3;
	public static final String GOOGLE_APP_URL = "https://play.google.com/store/apps/details?id=com.dravatro.phoneshield";
}
