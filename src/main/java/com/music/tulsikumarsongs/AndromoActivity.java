package com.music.tulsikumarsongs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the subclass's content view and its toolbar up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a theme feature is available on this device; "material" needs API 21.
     */
    public static class ThemeHelper
    {
        public boolean isEnabled(Context context, String feature)
        {
            return "material".equals(feature) && Build.VERSION.SDK_INT >= 21;
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView();

        if ( isToolbarEnabled() )
        {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if ( toolbar != null ) setSupportActionBar(toolbar);
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the subclass looks its views up.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    /**
     * Finishes the options menu that the subclass inflated with menuInflater. The flag asks for the
     * base's own entries; this app's screens have none.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateCommon)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a deferred ad may be loaded.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called with the toolbar's swatch colour and its text colour (-1 for none).
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor)
    {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
