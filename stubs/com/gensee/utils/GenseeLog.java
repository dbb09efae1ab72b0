/*
 * Stand-in for the Gensee SDK's logger, which no package registry serves: hands on to android.util.Log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog
{
    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
    }
}
