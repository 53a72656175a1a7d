/*
 * Runs a full-screen screen that pairs a tab strip with a swipeable pager of live and VOD pages,
 * and loops a list of ad videos in a VideoView with a mute button. Tab changes and page swipes
 * both go through change(), which moves only the widget not already at the target index, so the
 * two stay in step without calling each other endlessly. A background thread posts for the ad
 * list, setAdVideosData parses it into adlist and starts playback on the UI thread, and the
 * completion listener steps the shared index i through the list modulo its length. The static stop
 * flag, cleared in onCreate and set in onStop, keeps a late network reply from starting playback.
 */
package com.jp.iptv.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainIPTV extends ActionBarActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener{

    private MyPagerAdapter mPagerAdapter;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    /**
     * Static, so it is shared by every instance of this activity; it is cleared only in onCreate,
     * so after onStop a pending reply is dropped even if the activity comes back.
     */
    private static boolean stop = false;
    private AudioManager audioManager;
    /**
     * Counts playback errors seen while the network is up; it is never reset here, so the
     * four-error allowance covers the whole life of the activity.
     */
    private int errorCount  = 0;
    VideoView videoView;
    Ads[] adlist = null;
    /**
     * Level to restore when unmuting, read at startup and overwritten each time the button mutes.
     */
    int tempVolume;
    Button volum_ctrl;
    /**
     * Index into adlist, wrapped modulo the list length before each use because the list can be
     * replaced with a shorter one.
     */
    int i  = 0 ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        if (getActionBar() != null)
        getActionBar().hide();
        stop = false;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layouts, ids, strings and drawables are all looked up by name through GlobalApplication.
        setContentView(GlobalApplication.getResourcesLayout("jpiptv_main"));
        // The pager is built first so it exists before the tab host is set up and its listener can
        // call change().
        intialiseViewPager();
        initialiseTabHost(savedInstanceState);

        videoView = (VideoView) findViewById(GlobalApplication.getResourcesId("video_ad"));

        volum_ctrl = (Button)findViewById(GlobalApplication.getResourcesId("btn_ad_volume"));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured up front so the first unmute after a mute has a level to go back to.
        tempVolume = audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC);
        setAudio();
        volum_ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: at volume 7 a click saves 7 and sets 0, the next click sees 0 and
                // restores 7.
                if( audioManager.getStreamVolume(
                        AudioManager.STREAM_MUSIC)==0) {
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            tempVolume,
                            AudioManager.FLAG_PLAY_SOUND);
                }
                else{
                    tempVolume = audioManager.getStreamVolume(
                            AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            0,
                            AudioManager.FLAG_PLAY_SOUND);
                }
                // Redraws the icon from the volume just set.
                setAudio();
            }
        });

        Thread TVThread = new Thread(new Runnable() {
            public void run() {
                // Network I/O runs on this thread, off the UI thread; the result is a JSON string
                // or null.
                String re = NetUtil.doPost("http://iptv.example/iptv/advideos", null, null, true);
                // Drops the reply if the activity has already been stopped.
                if (!stop)
                if (re != null && re.length() != 0) {
                    setAdVideosData(re);
                }
            }

        });
        TVThread.start();

        // Plays at once only if the list is already filled; otherwise setAdVideosData starts
        // playback when the reply arrives.
        if (adlist != null && adlist.length > 0) {
            i = i%adlist.length;
            videoView.setVideoURI(Uri.parse(adlist[i].url));
            videoView.start();
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                // Advances and wraps: with 3 ads, i goes 2 to 3 to 0, so the list loops.
                i++;
                i = i%adlist.length;
                videoView.setVideoURI(Uri.parse(adlist[i].url));
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Returning true marks the error handled, so no completion callback follows and
                // playback stays stopped; returning false lets VideoView call the completion
                // listener, which moves on to the next ad.
                boolean h = true;
                // Offline: show a toast and keep h true, which ends playback.
                if (!NetUtil.isNetAvailable(getApplicationContext()))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainIPTV.this,getString(GlobalApplication.getResourcesString("off_line")), Toast.LENGTH_LONG).show();
                        }
                    });
                else {
                    // Online: the first four errors (errorCount 0 to 3) return false so the next
                    // ad plays; from the fifth on, a signal toast is shown and playback halts.
                    if (errorCount<4)
                    {
                        h = false;
                        errorCount++;
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainIPTV.this, getString(GlobalApplication.getResourcesString("jpiptv_ad_signal_instability")), Toast.LENGTH_LONG).show();
                            }
                        });
                        h = true;
                    }
                }
                return h ;
            }
        });
    }

    /**
     * Icon follows the current music stream volume: 0 shows the off icon, anything else the on
     * icon.
     */
    private void setAudio(){
        if( audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC)==0) {
            volum_ctrl.setBackgroundResource(GlobalApplication.getResourcesDrawable("ch2u_ad_volume_off"));
        }else{
            volum_ctrl.setBackgroundResource(GlobalApplication.getResourcesDrawable("ch2u_ad_volume_on"));
        }

    }

  /**
   * Called on the network thread with a body shaped like {"ads":[{"no":..,"title":..,"url":..}]};
   * a missing key throws JSONException, which is caught below, and adlist is replaced only after
   * every entry parsed, so a bad or empty reply leaves the previous list in place.
   */
  public void setAdVideosData(String ad_list)
  {
      ArrayList<Ads> adTempList = new ArrayList<Ads>();
      try {
          JSONObject allObjs = new JSONObject(ad_list);
          JSONArray jsonArr_a = allObjs.getJSONArray("ads");
          int jal = jsonArr_a.length();
          if (jal > 0)
          {
              for(int i =  0 ,j = jal ; i < j ; i++)
              {
                  Ads temp = new Ads();
                  JSONObject oj = jsonArr_a.getJSONObject(i);
                  temp.no = oj.getInt("no");
                  temp.title = oj.getString("title");
                  temp.url = oj.getString("url");
                  adTempList.add(temp);
              }
              // The whole array is swapped in at once rather than filled in place.
              adlist = adTempList.toArray(new Ads[0]);
          }
          if (!stop)
          if (adlist != null && adlist.length > 0 && videoView != null && !videoView.isPlaying()) {
              // VideoView must be driven from the UI thread, hence the post.
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      // Wraps again because the new list may be shorter than the one i was
                      // counting through.
                      i = i%adlist.length;
                      videoView.setVideoURI(Uri.parse(adlist[i].url));
                      videoView.start();
                  }
              });
          }

      } catch (JSONException e) {
          e.printStackTrace();
    }
  }


    /**
     * One ad entry from the reply; the defaults stand only until the JSON fields are copied in.
     */
    class Ads
    {
        String title = "";
        int no = -1;
        String url = "";
    }

    @Override
    protected void onStart() {
        // A non-zero duration is taken to mean a loaded video that can simply resume after
        // onPause; zero reloads adlist[i] from its URL.
        if (adlist != null && adlist.length > 0 && videoView!= null && !videoView.isPlaying())
        if (videoView.getDuration() != 0) {
            videoView.start();
        } else {

            i = i%adlist.length;
            videoView.setVideoURI(Uri.parse(adlist[i].url));
            videoView.start();
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Pausing keeps the position so onStart can resume the same ad.
        if (videoView != null && videoView.isPlaying())
        videoView.pause();
        super.onPause();
    }
    @Override
    protected void onStop() {
        // Set before playback stops so the network thread's check ignores any reply that arrives
        // later.
        stop = true;
        if (videoView != null && videoView.isPlaying())
            videoView.stopPlayback();
        super.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab tag is the MainTabFragment constant name, restored by tag in
        // onRestoreInstanceState.
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);



    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }



    private void intialiseViewPager() {
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), this);
        // The adapter gets the activity as context and this activity listens for page changes.
        mViewPager = (ViewPager) findViewById(GlobalApplication.getResourcesId("myViewPager"));
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
    }

    private void initialiseTabHost(Bundle args) {
        // The tab host uses a platform id, looked up through getAndroidResourcesId rather than
        // getResourcesId.
        mTabHost = (TabHost) findViewById(GlobalApplication.getAndroidResourcesId("tabhost"));
        mTabHost.setup();
        // One tab per MainTabFragment constant, tagged with its name and labelled from its string
        // resource; the change listener is attached only after all tabs are added.
        for (MainTabFragment tab : MainTabFragment.values()) {
            AddTab(this, mTabHost, mTabHost.newTabSpec(tab.name()).setIndicator(createTabView(tab.getResName())));
        }
        mTabHost.setOnTabChangedListener(this);
    }

    private static void AddTab(MainIPTV activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
        // Tab content is a blank placeholder; the real pages live in the ViewPager.
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    private View createTabView(int sid) {
        View view = LayoutInflater.from(this).inflate(GlobalApplication.getResourcesLayout("tab_indicator"), null);
        TextView tv = (TextView) view.findViewById(GlobalApplication.getResourcesId("tv_tab"));
        tv.setText( getString(sid));
        return view;
    }


    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageSelected(int position) {
        change(position);
    }

    /**
     * Maps the tab tag back to its constant and moves to that constant's getIdx position.
     */
    public void onTabChanged(String tabId) {
        for (MainTabFragment tab : MainTabFragment.values()) {
            if (tab.name().equals(tabId)) {
                change(tab.getIdx());
            }
        }
    }


    /**
     * Each widget is moved only if it is elsewhere; since setting one fires the other's listener,
     * which calls back here and finds both equal, the chain stops after one round.
     */
    public void change(int position) {
        if (mTabHost.getCurrentTab() != position) {
            mTabHost.setCurrentTab(position);
        }

        if (mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        }
    }

    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Zero-size view, so the tab host shows nothing of its own below the tabs.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        Context mContext;

        public MyPagerAdapter(FragmentManager fm, Context c) {
            super(fm);
            mContext = c;
        }

        /**
         * The constant whose getIdx is 1 gets the VOD page and every other constant gets the live
         * page; an existing static instance is reused and told to redraw instead of being created
         * again.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (MainTabFragment.values()[position].getIdx() == 1) {
                //VOD

                if (VodFragment.instance() == null)
                {
                    f = VodFragment.newInstance(mContext, VodFragment.TYPE_GRID_LAYOUT);
                }else{
                    f = VodFragment.instance();
                    VodFragment.refreshStatus();
                }

            } else {
                //LIVE
                if (LiveFragment.instance() == null)
                {
                    f = LiveFragment.newInstance(mContext, 2);
                }else{
                    f = LiveFragment.instance();
                    LiveFragment.refreshStatus();
                }
            }
            return f;
        }

        @Override
        public int getCount() {
            // One page per MainTabFragment constant, the same count as the tabs.
            return MainTabFragment.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return MainTabFragment.values()[position].name();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A local, so that the level the mute button keeps in tempVolume stays.
        int volume = audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC);
        // The icon is set from the level before the key is applied: up from 0 will unmute, down
        // from 1 will reach 0.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP&& volume==0)
            volum_ctrl.setBackgroundResource(GlobalApplication.getResourcesDrawable("ch2u_ad_volume_on"));
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN&& volume==1)
            volum_ctrl.setBackgroundResource(GlobalApplication.getResourcesDrawable("ch2u_ad_volume_off"));
        return super.onKeyDown(keyCode, event);
    }



}
