package com.mivorio.dev842139.app1061805;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: lays out the content, titles the action bar and leads Up to the parent
 * screen when the parent lists this one.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a screen is listed by its parent, so that Up can lead back to it.
     */
    public static class ActivityHelper {
        public boolean isParentReachable(MivorioActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            return classNames != null && Arrays.asList(classNames).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The ad slot is filled again once the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch: the primary colour of the theme, with the foreground
        // left to the screen (-1).
        int[] attrs = {R.attr.colorPrimary};
        android.content.res.TypedArray a = obtainStyledAttributes(attrs);
        int toolbarColor = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
