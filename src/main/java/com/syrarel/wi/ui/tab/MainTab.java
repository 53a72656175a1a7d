/*
 * Each tab pairs a title string, an icon drawable and the fragment class to create. Declaration
 * order is the ordinal that serves as the tab's position, so reordering the constants moves the
 * tabs.
 */
package com.syrarel.wi.ui.tab;

import com.syrarel.wi.R;
import com.syrarel.wi.ui.adwall.AdWallFragment;
import com.syrarel.wi.ui.videolive.VideoLiveFragment;

/**
 * The main screen's tabs, in MainActivity's order: 0 ad wall, 1 phone, 2 chat, 3 video live.
 */
public enum MainTab {
    AD_WALL(R.string.main_tab_adwall, R.drawable.tab_icon_adwall, AdWallFragment.class),
    /**
     * Phone and Chat are nested subclasses of PagerTabFragment, each paging through its own child
     * fragments.
     */
    PHONE(R.string.main_tab_phone, R.drawable.tab_icon_phone, PagerTabFragment.Phone.class),
    CHAT(R.string.main_tab_chat, R.drawable.tab_icon_chat, PagerTabFragment.Chat.class),
    VIDEO_LIVE(R.string.main_tab_video_live, R.drawable.tab_icon_live, VideoLiveFragment.class);

    private final int resName;
    private final int resIcon;
    private final Class<?> clz;

    MainTab(int resName, int resIcon, Class<?> clz) {
        this.resName = resName;
        this.resIcon = resIcon;
        this.clz = clz;
    }

    public int getResName() {
        return resName;
    }

    public int getResIcon() {
        return resIcon;
    }

    public Class<?> getClz() {
        return clz;
    }
}
