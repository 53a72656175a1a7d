/*
 * Template for the app's activities. onCreate inflates the subclass's layout, puts the layout's
 * own Toolbar in place of the window's bar when there is one, and sets up the action bar from the
 * overridable hooks. Only then does it call init. Subclasses override the hooks and init rather
 * than onCreate, and by the time init runs, the views and action bar are ready.
 */
package com.syrarel.wi.ui.interfaces;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.syrarel.wi.R;

/**
 * The app's screens: the layout from getLayoutId, the action bar from the hooks, then init.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated by hand before setContentView, so the Toolbar can be looked for while the
        // window feature can still be requested.
        View content = getLayoutInflater().inflate(getLayoutId(), null);
        // A layout with its own Toolbar (id actionBar, MainActivity's) has it in place of the window's bar.
        View toolbar = content.findViewById(R.id.actionBar);
        // A window feature must be requested before setContentView, or the framework throws.
        // Dropping the title removes the window's own bar so the Toolbar can take its place.
        if (toolbar instanceof Toolbar)
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        if (toolbar instanceof Toolbar)
            setSupportActionBar((Toolbar) toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!hasActionBar())
                actionBar.hide();
            // The up arrow comes back as android.R.id.home, which onOptionsItemSelected answers by
            // finishing the activity.
            actionBar.setDisplayHomeAsUpEnabled(hasBackButton());
            // 0 keeps the default title.
            if (getActionBarTitle() != 0)
                actionBar.setTitle(getActionBarTitle());
        }
        init(savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected boolean hasActionBar() {
        return true;
    }

    protected boolean hasBackButton() {
        return false;
    }

    /** The title's string id, 0 for the app's label. */
    protected int getActionBarTitle() {
        return 0;
    }

    /** Runs after the layout is set. */
    protected void init(Bundle savedInstanceState) {
    }

    protected void setActionBarTitle(int resId) {
        // Needs an action bar, from either the theme or a layout Toolbar; getSupportActionBar
        // gives null without one.
        getSupportActionBar().setTitle(resId);
    }

    protected void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    protected View inflateView(int layoutId) {
        return getLayoutInflater().inflate(layoutId, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
