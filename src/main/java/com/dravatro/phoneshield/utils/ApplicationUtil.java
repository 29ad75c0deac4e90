package com.dravatro.phoneshield.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ApplicationUtil {

    /**
     * Starts an activity from any context; a service or receiver has no task of its own, so the
     * activity gets a new one.
     */
    public static void startActivity(Context context, Intent intent) {
        // An Activity context already has a task. Any other context needs FLAG_ACTIVITY_NEW_TASK,
        // or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
