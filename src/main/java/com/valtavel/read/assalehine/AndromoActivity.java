package com.valtavel.read.assalehine;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, sets up the
 * toolbar and reports its colours once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen listed beside it that Up can go to.
     */
    public static class ParentHelper {
        public boolean isReachable(final Activity activity, final String theme) {
            if (activity instanceof AndromoActivity) {
                final String packageName = activity.getPackageName();
                for (final String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    final String className = packageName + "." + name;
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            Class.forName(className);
                            return true;
                        } catch (final ClassNotFoundException e) {
                            // Not part of this build.
                        }
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this.getApplicationContext());

        this.setContentView();

        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                final ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass has built its views by now, so the colours can be applied to them. -1 asks
        // the subclass to derive the accent itself.
        if (this.isToolbarEnabled()) {
            this.onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void onToolbarSwatchReady(final int statusBarColor, final int accentColor) {
    }

    protected void setToolbarTitle(final int titleResId) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            this.setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu) {
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    public void onDelayedAdLoad() {
    }
}
