/*
 * Gates debug logging: messages reach Log.d under Constants.TAG only while enable is true and the
 * message is non-empty.
 */
package com.dravatro.phoneshield.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils
{
    private static boolean enable = false;
    public static void d(String message){
        if (enable && !TextUtils.isEmpty(message)){
            Log.d(Constants.TAG, message);
        }
    }
}
