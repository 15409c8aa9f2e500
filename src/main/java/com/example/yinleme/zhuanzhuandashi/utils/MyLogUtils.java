/*
 * Writes debug messages to the Android log under the tag testLog.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.util.Log;

public class MyLogUtils {
    public static void testLog(String msg) {
        Log.d("testLog", msg);
    }
}
