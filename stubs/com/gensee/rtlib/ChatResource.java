/*
 * Stand-in for the Gensee SDK's chat resources (emoticons of its live chat), which no package registry
 * serves. Downloading recordings needs none of them, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{
    public static void initChatResource(Context context)
    {
    }
}
