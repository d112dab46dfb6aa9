/*
 * Lists the screens named in the activity_000_classes string array, each under its manifest label,
 * and starts the tapped one by class name. setContentView fills classNames and the labels in the
 * same order, so a list position is also an index into classNames; onItemClick relies on this and
 * on setContentView having run first.
 */
package com.mivorio.dev842139.app1061805;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start (activity 000): lists the screens named in activity_000_classes by their labels
 * and opens the one tapped.
 */
public class Home000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void setContentView() {
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class with no activity entry shows its raw class name instead of being
                // dropped, so labels and classNames stay the same length.
                labels[i] = classNames[i];
            }
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position maps straight to a class name: tapping the third row starts
        // classNames[2].
        startActivity(new Intent().setClassName(this, classNames[position]));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Null, as there are no parent screens; isParentReachable also returns false.
        return null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
