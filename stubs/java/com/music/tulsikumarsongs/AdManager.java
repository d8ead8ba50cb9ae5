package com.music.tulsikumarsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * layout empty.
 */
public final class AdManager
{
    public static void showAd(Activity activity, LinearLayout layout)
    {
    }

    public static void resume()
    {
    }
}
