/*
 * Hosts two child tabs, the channel list and the favorites list, in a FragmentTabHost built from
 * the channel_tabhost layout, and opens on the channel tab. The tab fragments are created through
 * the child fragment manager, so they live inside this fragment. change flips between the two
 * tabs, and the lifecycle callbacks only log.
 */
package com.jp.iptv.ui.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.LogUtil;

public class LiveTabFragment extends Fragment implements TabHost.OnTabChangeListener{
    private static final String LOGTAG = LiveTabFragment.class.getSimpleName();
    private View rootView;
    private FragmentTabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.v(LOGTAG, "~~~ onCreate ~~~");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtil.v(LOGTAG, "~~~ onCreateView ~~~");
        rootView = inflater.inflate(GlobalApplication.getResourcesLayout("channel_tabhost"), null);
        
        // setup must run before addTab; the tab fragments are placed in the realtabcontent
        // container.
        tabHost = (FragmentTabHost) rootView.findViewById(GlobalApplication.getAndroidResourcesId("tabhost")); 
        tabHost.setup(getActivity(), getChildFragmentManager(),GlobalApplication.getResourcesId("realtabcontent"));  
        tabHost.addTab(tabHost.newTabSpec("Channel").setIndicator(createTabView(GlobalApplication.getResourcesString("channel"))), ChannelListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Favorites").setIndicator(createTabView(GlobalApplication.getResourcesString("favorites"))), FavoritesListFragment.class, null);
        
        // Index 0 is Channel and index 1 is Favorites, in the order the tabs were added.
        tabHost.setCurrentTab(0);
        return rootView;
    }
    
    public void change() {
    	// Any tab other than Favorites switches to Favorites, so repeated calls alternate between
    	// the two.
    	if (tabHost.getCurrentTab() == 1) {
        	tabHost.setCurrentTab(0);
        } else {
        	tabHost.setCurrentTab(1);
        }
    }
    
    /**
     * text is a string resource id; it is resolved with getString and shown in the tab_indicator
     * view.
     */
    private View createTabView(final int text) {
        View view = LayoutInflater.from(getActivity()).inflate(GlobalApplication.getResourcesLayout("tab_indicator"), null);
        TextView tv = (TextView) view.findViewById(GlobalApplication.getResourcesId("tv_tab"));
        tv.setText(getString(text));
        return view;
    }
    
    @Override
    public void onPause() {
        LogUtil.v(LOGTAG, "~~~ onPause ~~~");
        super.onPause();
    }
    
    @Override
    public void onStop() {
        LogUtil.v(LOGTAG, "~~~ onStop ~~~");
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        LogUtil.v(LOGTAG, "~~~ onDestroy ~~~");
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        LogUtil.v(LOGTAG, "~~~ onStart ~~~");
        super.onStart();
    }
    
    @Override
    public void onResume() {
        LogUtil.v(LOGTAG, "~~~ onResume ~~~");
        super.onResume();
    }

	@Override
	public void onTabChanged(String tabId) {
		// Only logs the tab id, e.g. Channel or Favorites.
		LogUtil.v(LOGTAG, "~~~ onTabChanged ~~~" + tabId);
	}
}
