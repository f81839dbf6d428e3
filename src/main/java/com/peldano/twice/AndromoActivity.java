package com.peldano.twice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, sets its toolbar as the action bar, offers Up
 * to the parent screen, and hands the toolbar colours to the screen once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class AccessHelper {

        /**
         * True when the screen's parent class list names another screen that the app declares.
         */
        public boolean isReachable(final Activity activity, final String style) {
            return getParentClass(activity) != null;
        }
    }

    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private long lastActivityTime;

    private final Runnable delayedAdLoad = new Runnable() {

        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * The first class of the parent list that the app declares, other than the screen itself.
     */
    static String getParentClass(final Activity activity) {
        final String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        for (final String className : classNames) {
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                activity.getPackageManager().getActivityInfo(
                    new ComponentName(activity, className), 0);
                return className;
            } catch (final PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtil.prepare(this);
        AudioCacheMap.prepare(this);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            final ActionBar actionBar = getSupportActionBar();
            if ((actionBar != null) && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        updateLastActivityTime();
    }

    /**
     * The screen's own views exist now, so the toolbar colours are handed on: the theme's primary
     * colour and the text colour of the toolbar theme.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        final int iconColor = (toolbarTheme != 0
            ? ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme)) : -1);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), iconColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.handler.postDelayed(this.delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onPause();
    }

    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
        final boolean searchable) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final String parent = getParentClass(this);
            if (parent != null) {
                final Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called a moment after the screen comes to the front, when ads may load; the screens load
     * theirs here.
     */
    public void onDelayedAdLoad() {
    }

    protected void dismissProgressDialog() {
        if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    protected void updateLastActivityTime() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int barColor, int iconColor);
}
