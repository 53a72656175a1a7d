/*
 * Activity that hosts the video-on-demand screen for one group. onCreate shows the action bar with
 * an up arrow, goes fullscreen, takes the group id from saved state or from the "group" intent
 * extra (default 501), and titles the bar with the matching group's name. On first creation it
 * adds the video list to mainFrame and TypeFragment to typeFrame. The static gid is what
 * VideoListFragment passes to its requests, and setGroup changes it.
 */
package com.jp.iptv.ui.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.VideoGroup;

public class VodIPTV extends ActionBarActivity {

	/**
	 * Static, so VideoListFragment reads the group through its cast activity; 501 is used when no
	 * group is given.
	 */
	public static int gid = 501;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both the support and the platform action bar are checked, since either may be null
		// depending on the theme.
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getActionBar() != null) {
			getActionBar().show();
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(GlobalApplication.getResourcesLayout("vod_main"));

		// Saved state comes first, so a recreated activity keeps a group chosen through setGroup
		// rather than the original extra.
		if (savedInstanceState != null) {
			gid = savedInstanceState.getInt("gid");
		} else if (getIntent() != null && getIntent().getExtras() != null) {
			gid = getIntent().getExtras().getInt("group", 501);
		}

		// Each group with a matching gid sets the title, so the last match wins; with no match the
		// title is left unchanged.
		for (VideoGroup vg : GlobalApplication.getInstance().getVodGroupList()) {

			if (vg.gid == gid) {
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(vg.name);
				if (getActionBar() != null)
					getActionBar().setTitle(vg.name);
			}
		}

		// Only on first creation; after recreation the FragmentManager restores the fragments it
		// already had.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(GlobalApplication.getResourcesId("mainFrame"), getFragment(0));
			fragmentTransaction.add(GlobalApplication.getResourcesId("typeFrame"), getFragment(1));
			fragmentTransaction.commit();
		}

	}

	/**
	 * position indexes the array from getVodGroupList(); only gid and the title change here, and
	 * the list is not reloaded.
	 */
	public void setGroup(int position) {

		gid = GlobalApplication.getInstance().getVodGroupList()[position].gid;
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(GlobalApplication.getInstance().getVodGroupList()[position].name);
		if (getActionBar() != null)
			getActionBar().setTitle(GlobalApplication.getInstance().getVodGroupList()[position].name);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored so onCreate can restore the group after the activity is recreated.
		outState.putInt("gid", gid);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Position 1 gives the TypeFragment and any other value the video list; an existing static
	 * instance is reused and refreshed instead of creating a new one.
	 */
	public Fragment getFragment(int position) {

		Fragment f;

		if (position == 1) {
			if (TypeFragment.instance() == null) {
				f = TypeFragment.newInstance(this);
			} else {
				f = TypeFragment.instance();
				TypeFragment.refreshStatus();
			}
		} else {
			if (VideoListFragment.instance() == null) {
				f = VideoListFragment.newInstance(this, gid);
			} else {
				f = VideoListFragment.instance();
				VideoListFragment.refreshStatus();
			}
		}

		return f;
	}

	static {
		// Runs once when the class loads and registers a hook that requests garbage collection at
		// VM shutdown.
		Runtime curRuntime = Runtime.getRuntime();
		curRuntime.addShutdownHook(new Thread() {
			@Override
			public void run() {
				Runtime.getRuntime().gc();
			}
		});
	}

}
