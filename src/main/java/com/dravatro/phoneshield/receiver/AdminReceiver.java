/*
 * Marks the app's device admin receiver and adds no behaviour of its own.
 */
package com.dravatro.phoneshield.receiver;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
