/*
 * Shows a vertical list of ad rows, each row a horizontal pager of ads, loaded from a server page
 * by page, with a popup for picking a group or ticking the groups that make up the default view,
 * and a floating button that counts and opens bookmarks. initGroup parses the cached group JSON,
 * or fetches it on a worker thread and re-runs itself through myHandler, then starts initList on a
 * worker thread. initList fills adWallBeanList and sends message 1, so the handler builds a new
 * VerticalListAdapter. Reaching the last row runs addList on a worker thread, which parses the
 * next page into listData and sends message 2; updataData then appends it on the UI thread.
 * nowGroup picks the source (1 is the bookmark table, 0 is the ticked groups, anything else is one
 * group id), and mBookMark maps each ad's infoNo to its bookmark state.
 */
package com.syrarel.wi.ui.adwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jp.iptv.tools.AsyncImageLoader.ImageCallback;
import com.jp.iptv.tools.Util;
import com.syrarel.wi.R;
import com.syrarel.wi.bean.AdBean;
import com.syrarel.wi.bean.AdGroup;
import com.syrarel.wi.bean.AdwallBean;
import com.syrarel.wi.support.database.table.BookMarkDBTask;
import com.syrarel.wi.support.http.HttpMethod;
import com.syrarel.wi.support.http.HttpUtility;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdWallFragment extends AbstractAppFragment implements OnClickListener {

    /**
     * Static, and set from the GlobalContext singleton in onCreate; initGroup uses it to build
     * GroupAdapter, so onCreate has to run before onCreateView, as the fragment lifecycle ensures.
     */
    private static Context mContext;

    private static final String CACHE_KEY_PREFIX = "active_list";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = GlobalContext.getInstance();
    }

    View rootView;

    TextView myGroupButton;

    /**
     * Set in initPopupMenu to 255dp in pixels and applied as the popup height.
     */
    int popup_h;

    /**
     * Set in initPopupMenu to the list's current width, so the popup is as wide as the list once
     * it has been laid out.
     */
    int popup_w;

    private ArrayList<AdGroup> groupList = new ArrayList<AdGroup>();

    private ArrayList<AdwallBean> adWallBeanList = new ArrayList<AdwallBean>();

    private ListView myList;

    private VerticalListAdapter mListAdapter;

    Button mMarkButton;

    /**
     * Maps an ad's infoNo to true for each bookmarked ad. It is loaded lazily from BookMarkDBTask
     * by initBookMark, updated together with the database by addMark and removeMark, and its size
     * is the number shown on mMarkButton.
     */
    private HashMap<Integer, Boolean> mBookMark;

    private GroupAdapter myGroupAdapter;

    /**
     * Holds the next page parsed by addList on a worker thread until updataData appends it and
     * sets it back to null.
     */
    JSONArray listData;

    /**
     * Snapshot of the ticked group ids taken when the popup opens, so the popup's dismiss can tell
     * whether the ticks changed. It is nulled whenever a click already reloads the list, so that
     * dismiss does not load a second time.
     */
    private ArrayList<Integer> oldkey;

    /**
     * Ticked groups as gid to name, filled from the JSON in initGroup and then kept in step with
     * AdGroup.isChoose by the checkbox handler in GroupAdapter.
     */
    private HashMap<Integer, String> chooseGroupList = new HashMap<Integer, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.main_listfragment, container, false);

        myList = (ListView) rootView.findViewById(R.id.main_listView);
        myList.setEmptyView(rootView.findViewById(R.id.empty));
        mMarkButton = (Button) rootView.findViewById(R.id.btn_bookmark);

        // Looked up in the activity's layout, not in rootView, so the activity must already
        // contain this view when onCreateView runs.
        myGroupButton = (TextView) getActivity().findViewById(R.id.btn_menu_main_group);
        myGroupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mGroupMenu != null && mGroupMenu.isShowing()) {
                    removePopupMenuInstance();
                } else {
                    getPopupMenuInstance();

                    int h = (int) convertDpToPixel(50, getActivity());

                    // The y offset pulls the dropdown up from rootView's bottom edge, so its top
                    // lands 50dp below rootView's top. Example: rootView 800px tall at density 2.0
                    // gives h=100 and offset -700, so the popup starts at 100px.
                    mGroupMenu.showAsDropDown(rootView, 0, -(rootView.getHeight() - h));

                }
            }
        });

        mMarkButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the bookmark view the button goes back to backgid, the group shown before
                // bookmarks, because initList copies nowGroup into backgid before switching. The
                // title is then the user-groups label for 0, or the name of the group with that
                // gid.
                if (nowGroup == 1) {
                    new Thread(new Runnable() {
                        public void run() {
                            initList(0, backgid);
                        }
                    }).start();
                    if (backgid == 0) {
                        setGroupTitle(getString(R.string.title_group_user));
                    } else {
                        for (AdGroup g : groupList) {
                            if (g.gid == backgid) {
                                setGroupTitle(g.name);
                            }
                        }
                    }
                } else {
                    // Called here without a worker thread; for gid 1 initList only reads the
                    // bookmark table and sends message 1, without a server request.
                    initList(0, 1);
                    setGroupTitle(getString(R.string.title_group_bookmark));
                }
            }
        });

        initGroup();

        return rootView;
    }

    /**
     * Built with no Looper argument, so it runs on the thread that creates the fragment, and
     * worker threads reach views through it. Message 1 means a whole new list is ready and the
     * adapter is rebuilt. Message 2 means a further page is ready to append. Messages that arrive
     * once the fragment has no activity are dropped.
     */
    Handler myHandler = new Handler(new Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() != null) {
                switch (msg.what) {
                    case 1:
                        updateButtonText();
                        if (nowGroup == 0) {
                            setGroupTitle(getString(R.string.title_group_user));
                        }
                        newData();
                        break;
                    case 2:
                        updataData();
                        break;
                }
            }
            return false;
        }
    });

    /**
     * groupList is cleared and refilled in place because GroupAdapter holds this same list
     * instance.
     */
    public void initGroup() {
        groupList.clear();

        String s = GlobalContext.getInstance().MainGroupJsonStr;

        // An empty cached string means the groups have not been fetched yet, so the else branch
        // fetches them on a worker and calls initGroup again through myHandler to parse the
        // result.
        if (s.length() > 0) {
            try {
                JSONArray json = new JSONObject(s).getJSONArray("groups");
                for (int i = 0; i < json.length(); i++) {
                    AdGroup adg = new AdGroup(json.getJSONObject(i));
                    groupList.add(adg);
                    if (adg.isChoose) {
                        // Only puts are made here and chooseGroupList is never cleared, so parsing
                        // again overwrites entries with the same gid instead of duplicating them.
                        chooseGroupList.put(adg.gid, adg.name);
                    }
                    // With a null view this only asks the shared loader for each group icon, so
                    // later pages can find it in its cache.
                    loadImageIcon(adg.icon, adg.icon, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The list asks for the chosen groups, so it is loaded once they are known.
            new Thread(new Runnable() {
                public void run() {
                    initList(0, 0);
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    GlobalContext.getInstance().MainGroupJsonStr = GlobalContext.getInstance().getGroupData();
                    // groupList is filled on the fragment's thread only.
                    myHandler.post(new Runnable() {
                        public void run() {
                            initGroup();
                        }
                    });
                }
            }).start();

        }

        // Rebuilt on every call over the same groupList; initPopupMenu attaches whichever adapter
        // is current when the popup opens.
        myGroupAdapter = new GroupAdapter(mContext, groupList);
    }

    private int nowGroup = 0;
    private int backgid = 0;

    /**
     * Runs the network call inside getWallData, so callers use a worker thread except for the
     * bookmark case. The result replaces adWallBeanList and message 1 rebuilds the adapter.
     */
    public void initList(int point, int gid) {
        // The new list is filled apart and handed over whole; the shown adapter keeps its own.
        ArrayList<AdwallBean> list = new ArrayList<AdwallBean>();

        // Remembers the outgoing group for the bookmark button. Example: showing group 7 and
        // opening bookmarks gives backgid 7 and nowGroup 1; pressing the button again calls
        // initList(0, 7), which leaves backgid 1 and nowGroup 7.
        backgid = nowGroup;
        nowGroup = gid;
        if (gid == 1) {
            if (mBookMark == null)
                initBookMark();

            // The bookmark view takes the stored list as it is, with no paging; addList ignores
            // nowGroup 1.
            adWallBeanList = BookMarkDBTask.getBookMarkList();
            myHandler.sendEmptyMessage(1);
        } else {
            String group = "";
            // gid 0 asks for all ticked groups as a comma list with a trailing comma. Example:
            // groups 3 and 5 ticked gives "3,5,". Any other gid asks for that one group only.
            if (gid == 0) {
                for (AdGroup ag : groupList) {
                    if (ag.isChoose) {
                        group += ag.gid + ",";
                    }

                }
            } else {
                group = gid + "";
            }

            // Requests the first page from offset 0.
            String data = getWallData(0, "6", group);
            // getWallData returns an empty string on any failure. In that case five placeholder
            // rows are built with gid 0, infoNo 1 to 5, the current time and an empty detail
            // array, so the list is not empty.
            if (data.length() <= 0) {
                for (int i = 0; i < 5; i++) {
                    JSONObject temp;
                    try {
                        temp = new JSONObject();
                        temp.put("gid", 0);
                        temp.put("infoNo", (i + 1));
                        temp.put("time", System.currentTimeMillis());
                        temp.put("detail", new JSONArray());
                        list.add(new AdwallBean(temp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                }
            } else {
                try {
                    // A local variable, so the listData field that addList and updataData share
                    // stays untouched. A malformed item is skipped on its own; a malformed
                    // envelope leaves the list empty.
                    JSONArray listData = new JSONObject(data).getJSONArray("ads");
                    for (int i = 0; i < listData.length(); i++) {
                        try {
                            list.add(new AdwallBean(new JSONObject(listData.get(i).toString())));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Swapped in whole; newData then gives this instance to a new adapter.
            adWallBeanList = list;
            myHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs on a worker thread from the scroll listener. The offset is the number of rows already
     * loaded: with 12 rows the request starts at 12. Message 2 is sent even when nothing was
     * parsed, so updataData then finds listData null and rebuilds the list.
     */
    public void addList() {
        if (nowGroup != 1) {
            String group = "";
            if (nowGroup == 0) {
                for (AdGroup ag : groupList) {
                    if (ag.isChoose) {
                        group += ag.gid + ",";
                    }
                }
            } else {
                group = nowGroup + "";
            }

            String data = getWallData(adWallBeanList.size(), "6", group);
            if (data.length() > 0) {
                try {
                    listData = new JSONObject(data).getJSONArray("ads");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            myHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Appending works because the adapter holds the same adWallBeanList instance that newData
     * passed to it, so notifyDataSetChanged is enough to show the new rows. If there is no adapter
     * or no page yet, the whole list is rebuilt instead.
     */
    private synchronized void updataData() {
        if (mListAdapter != null && listData != null) {
            getActivity().runOnUiThread((new Runnable() {
                public void run() {
                    for (int i = 0; i < listData.length(); i++) {
                        try {
                            adWallBeanList.add(new AdwallBean(new JSONObject(listData.get(i).toString())));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mListAdapter.notifyDataSetChanged();
                    listData = null;
                    myList.setHorizontalScrollBarEnabled(true);
                }
            }));
        } else {
            newData();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void newData() {
        // The button's background marks whether the bookmark view is showing.
        if (nowGroup == 1) {
            mMarkButton.setBackground(getActivity().getResources().getDrawable(R.drawable.bookmark_back));
        } else {
            mMarkButton.setBackground(getActivity().getResources().getDrawable(R.drawable.bookmark_bg));
        }

        // A fresh adapter is made for every new list; setAdapter also brings the list back to its
        // top. The scroll listener is attached again each time.
        mListAdapter = new VerticalListAdapter(getActivity(), adWallBeanList);
        myList.setAdapter(mListAdapter);
        myList.setOnScrollListener(myScrollListener);

    }

    private void setGroupTitle(String str) {
        myGroupButton.setText(str);
    }

    /**
     * Starts the load of the ticked groups on a worker and sets the title at once, without waiting
     * for the data.
     */
    private void goGroupUsetSet() {
        new Thread(new Runnable() {
            public void run() {
                initList(0, 0);
            }
        }).start();
        setGroupTitle(getString(R.string.title_group_user));
    }

    private void goGroupBookMark() {
        new Thread(new Runnable() {
            public void run() {
                initList(0, 1);
            }
        }).start();
        setGroupTitle(getString(R.string.title_group_bookmark));
    }

    /*
     * 取得PopupMenu實體
     */
    public void getPopupMenuInstance() {
        // Copies the ticked ids before the popup is built, so that the popup's dismiss can compare
        // the ticks against them.
        oldkey = new ArrayList<Integer>();
        for (Integer k : chooseGroupList.keySet()) {
            oldkey.add(k);
        }
        initPopupMenu();

    }

    /*
     * 取消PopupMenu實體
     */
    public void removePopupMenuInstance() {
        mGroupMenu.dismiss();
    }

    private PopupWindow mGroupMenu = null;

    /*
     * 產生PopupMenu的內容實體
     */
    public void initPopupMenu() {
        // 內容介面
        View popupMenu = LayoutInflater.from(getActivity()).inflate(R.layout.main_group, null);
        ListView list = (ListView) popupMenu.findViewById(R.id.menu_list);
        final View _header = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.main_group_header, null, false);
        final View _header2 = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.main_group_header, null, false);
        ((TextView) _header.findViewById(R.id.tvCust)).setText(R.string.title_group_user);
        list.addHeaderView(_header);
        ((TextView) _header2.findViewById(R.id.tvCust)).setText(R.string.title_group_bookmark);
        list.addHeaderView(_header2);

        // Each header click loads the list itself, so oldkey is nulled first and dismiss skips its
        // own reload.
        _header.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                oldkey = null;
                goGroupUsetSet();
                removePopupMenuInstance();
            }
        });
        _header2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                oldkey = null;
                goGroupBookMark();
                removePopupMenuInstance();
            }
        });

        list.setAdapter(myGroupAdapter);

        // 產生PopupMenu物件
        mGroupMenu = new PopupWindow(popupMenu, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT) {
            @Override
            public void dismiss() {
                // reload the user groups if the checked groups changed while the menu was open
                if (nowGroup == 0) {
                    if (oldkey != null) {
                        if (oldkey.size() != chooseGroupList.size()) {
                            goGroupUsetSet();
                        } else {
                            if (oldkey.size() != 0 && chooseGroupList.size() != 0) {
                                for (Integer k : oldkey) {
                                    if (chooseGroupList.get(k) == null) {
                                        goGroupUsetSet();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                super.dismiss();
            }
        };

        ImageButton btn_back = (ImageButton) popupMenu.findViewById(R.id.btn_group_back);
        btn_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removePopupMenuInstance();

            }
        });

        // 255dp in pixels; with density 2.0 that is 510px.
        popup_h = (int) convertDpToPixel(255, getActivity());
        popup_w = myList.getWidth();
        mGroupMenu.setHeight(popup_h);
        mGroupMenu.setWidth(popup_w);
        mGroupMenu.setOutsideTouchable(true);
        mGroupMenu.setFocusable(true);
        // A background drawable lets outside touches close the popup, and a fully transparent one
        // leaves the layout's own look unchanged.
        mGroupMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Loads the bookmark map only on the first resume; later resumes only refresh the button
        // from the map in memory.
        if (mBookMark == null) {
            initBookMark();
        }
        updateButtonText();

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initBookMark() {
        mBookMark = BookMarkDBTask.getBookMarkIndex();
    }

    /**
     * ids joins the device id, offset, count and group list with commas. Example: start 12, num
     * "6", gid "3,5," gives "<imei>,12,6,3,5,". sec is sent only when the code is not empty. Any
     * exception returns an empty string, which callers take as no data. This makes a blocking HTTP
     * POST.
     */
    public static String getWallData(final int start, final String num, final String gid) {
        Map<String, String> paramsMap = new HashMap<String, String>();

        paramsMap.put("ids", GlobalContext.imei + "," + start + "," + num + "," + gid);

        if (Util.getSecCode().length() > 0) {
            paramsMap.put("sec", Util.getSecCode());
        }
        paramsMap.put("im", GlobalContext.getInstance().getImei());
        paramsMap.put("ma", GlobalContext.getInstance().getMac());
        paramsMap.put("uid", GlobalContext.getInstance().getInstallid());

        paramsMap.put("brand", GlobalContext.getInstance().brand);
        paramsMap.put("model", GlobalContext.getInstance().model);

        String jsonString = "";
        try {
            jsonString = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, Constants.GET_AD_WALL, paramsMap);
        } catch (Exception e) {
            e.printStackTrace();

        }

        return jsonString;
    }

    /**
     * Keeps the list reference it is given, so items appended to that list show up after
     * notifyDataSetChanged.
     */
    class VerticalListAdapter extends BaseAdapter {

        LayoutInflater infalInflater;
        private ArrayList<AdwallBean> adwallBean;

        public VerticalListAdapter(Activity context, ArrayList<AdwallBean> adwallBean) {
            infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.adwallBean = adwallBean;
        }

        @Override
        public int getCount() {
            return adwallBean.size();
        }

        @Override
        public Object getItem(int position) {
            return adwallBean.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = infalInflater.inflate(R.layout.main_listfragment_parents_item, null);
                viewHolder.viewPager = (ViewPager) convertView.findViewById(R.id.mViewPager);
                viewHolder.mCircleIndicator = (CircleIndicator) convertView.findViewById(R.id.mCircleIndicator);
                viewHolder.btnAddBookmark = (ImageButton) convertView.findViewById(R.id.btn_add_bookmark);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (adwallBean.get(position) != null) {
                // A new pager adapter is made on every bind because a recycled row may have shown
                // another ad. first is the page each row opens on.
                viewHolder.viewPager.setAdapter(new HorizontalPagerAdapter(getActivity(), adwallBean.get(position).myDetail));
                viewHolder.viewPager.setCurrentItem(adwallBean.get(position).first, true);
                // The dot indicator is hidden for rows with zero or one page, since there is
                // nothing to swipe.
                if (adwallBean.get(position).myDetail.size() <= 1) {
                    viewHolder.mCircleIndicator.setVisibility(View.GONE);
                } else {
                    viewHolder.mCircleIndicator.setViewPager(viewHolder.viewPager);
                    viewHolder.mCircleIndicator.setVisibility(View.VISIBLE);
                }
                final int point = position;
                // The listener is set again on every bind so that it captures the current
                // position. That position indexes adWallBeanList in addMark and removeMark, which
                // is the list this adapter shows.
                viewHolder.btnAddBookmark.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.isSelected()) {
                            removeMark(point);
                            v.setSelected(false);
                        } else {
                            addMark(point);
                            v.setSelected(true);
                        }
                    }
                });

                // Sets the selected state from the bookmark map after the listener is set; the
                // click handler flips it based on this state.
                viewHolder.btnAddBookmark.setSelected(isMark(adwallBean.get(position).infoNo));
            }
            return convertView;
        }

        final class ViewHolder {
            ViewPager viewPager;
            CircleIndicator mCircleIndicator;
            ImageButton btnAddBookmark;
        }
    }

    /**
     * An infoNo missing from the map counts as not bookmarked.
     */
    private boolean isMark(int adNo) {
        if (mBookMark == null) {
            initBookMark();
        }

        boolean mark = false;
        if (mBookMark.get(adNo) != null) {
            mark = mBookMark.get(adNo);
        }

        return mark;
    }

    private void addMark(int point) {
        if (mBookMark == null) {
            initBookMark();
        }
        // Keyed by infoNo in memory and stored as the whole bean in the database, then the counter
        // on the button is refreshed.
        mBookMark.put(adWallBeanList.get(point).infoNo, true);
        BookMarkDBTask.addBookMark(adWallBeanList.get(point));
        updateButtonText();
    }

    private void removeMark(int point) {
        if (mBookMark == null) {
            initBookMark();
        }

        // Removed by infoNo from both the map and the database.
        mBookMark.remove(adWallBeanList.get(point).infoNo);
        BookMarkDBTask.deleteBookMark(adWallBeanList.get(point).infoNo);
        updateButtonText();
    }

    /**
     * In the bookmark view the text is cleared and visibility is left as it was. Otherwise the
     * button shows the bookmark count and is hidden when there are none.
     */
    private void updateButtonText() {
        if (mBookMark == null) {
            initBookMark();
        }
        if (nowGroup == 1) {
            mMarkButton.setText("");
        } else {
            if (mBookMark.size() > 0) {
                mMarkButton.setText(Integer.toString(mBookMark.size()));
                mMarkButton.setVisibility(View.VISIBLE);
            } else {
                mMarkButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Slides the button down by its height plus its bottom margin so it leaves the screen
     * completely. Example: 120px high with a 32px margin moves it 152px.
     */
    private void hideMarkViews() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMarkButton.getLayoutParams();
        int fabMargin = lp.bottomMargin;
        mMarkButton.animate().translationY(mMarkButton.getHeight() + fabMargin).setInterpolator(new AccelerateInterpolator(2)).start();
    }

    private void showMarkViews() {
        mMarkButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    /**
     * Set by onScroll once the last row is visible, and cleared only after a load is started.
     */
    private boolean isLastRow = false;
    private boolean scrollFlag = false;

    OnScrollListener myScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Starting a load here clears isLastRow, so the IDLE case below then finds it false
            // and shows the button again. Each idle stop at the end therefore starts exactly one
            // addList.
            if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

                new Thread(new Runnable() {
                    public void run() {
                        addList();
                    }
                }).start();

                isLastRow = false;
            }
            switch (scrollState) {
                // The button slides away while the user drags the list.
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    hideMarkViews();
                    scrollFlag = true;
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE:
                    scrollFlag = false;
                    if (isLastRow) {
                        new Thread(new Runnable() {
                            public void run() {
                                addList();
                            }
                        }).start();

                        isLastRow = false;
                        hideMarkViews();
                    } else {
                        showMarkViews();
                    }
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:

                    scrollFlag = false;
                    break;

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: first visible 10, 5 visible, 15 in total gives 15 == 15, so the last row is
            // on screen. totalItemCount > 0 keeps an empty list from counting.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                isLastRow = true;
            }
        }
    };

    /**
     * Multiplies by the display density: 50dp at density 2.0 gives 100px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        float px = dp * getDensity(context);
        return px;
    }

    /**
     * The inverse of convertDpToPixel: 100px at density 2.0 gives 50dp.
     */
    public static float convertPixelToDp(float px, Context context) {
        float dp = px / getDensity(context);
        return dp;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Shares the fragment's groupList instance, which initGroup clears and refills in place. Each
     * item's id is its gid.
     */
    class GroupAdapter extends BaseAdapter {

        ArrayList<AdGroup> groupList;

        LayoutInflater infalInflater;

        public GroupAdapter(Context context, ArrayList<AdGroup> groupList) {
            infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.groupList = groupList;
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return groupList.get(position).gid;
        }

        @Override
        public View getView(final int point, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = infalInflater.inflate(R.layout.main_group_item, null);
                viewHolder.txt = (TextView) convertView.findViewById(R.id.tvCust);
                viewHolder.chb = (CheckBox) convertView.findViewById(R.id.chback_group);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }
            viewHolder.txt.setText(groupList.get(point).name);

            viewHolder.chb.setChecked(groupList.get(point).isChoose);

            // Tapping a name shows only that group and closes the popup. oldkey is nulled so
            // dismiss does not also reload the ticked groups.
            viewHolder.txt.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    oldkey = null;
                    new Thread(new Runnable() {
                        public void run() {
                            initList(point, ((AdGroup) myGroupAdapter.getItem(point)).gid);
                        }
                    }).start();

                    setGroupTitle(((AdGroup) myGroupAdapter.getItem(point)).name);
                    removePopupMenuInstance();

                }
            });

            viewHolder.chb.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checkbox state, AdGroup.isChoose and chooseGroupList are set together.
                    // Unticking is refused when only one group is ticked, so the ticked-groups
                    // view always asks for at least one gid. The list reloads only when the popup
                    // closes.
                    AdGroup ad = ((AdGroup) myGroupAdapter.getItem(point));
                    if (ad.isChoose) {
                        // at least one group has to stay checked
                        if (chooseGroupList.size() > 1) {
                            chooseGroupList.remove(ad.gid);
                            ((CheckBox) v).setChecked(false);
                            ad.setChoose(false);
                        } else {
                            ((CheckBox) v).setChecked(true);
                            ad.setChoose(true);
                        }

                    } else {
                        ((CheckBox) v).setChecked(true);
                        ad.setChoose(true);
                        chooseGroupList.put(ad.gid, ad.name);
                    }

                }
            });
            return convertView;
        }

        final class ViewHolder {
            TextView txt;
            CheckBox chb;
        }
    }

    /**
     * Each page is inflated on demand and added to the container, and that view is also the key
     * object. isViewFromObject therefore compares identity, and destroyItem removes it, which
     * requires the item layout's root to be a RelativeLayout.
     */
    class HorizontalPagerAdapter extends PagerAdapter {

        private ArrayList<AdBean> myDetail;

        LayoutInflater mInfalInflater;

        public HorizontalPagerAdapter(Activity context, ArrayList<AdBean> myDetail) {
            this.myDetail = myDetail;
            mInfalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return myDetail.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View pager = mInfalInflater.inflate(R.layout.main_listfragment_child_item, null);

            TextView title = (TextView) pager.findViewById(R.id.txt_title);
            title.setText(myDetail.get(position).title);

            TextView shortdesc = (TextView) pager.findViewById(R.id.txt_about);
            shortdesc.setText(myDetail.get(position).shortdesc);

            TextView look = (TextView) pager.findViewById(R.id.txt_view);
            look.setText(myDetail.get(position).view + "");

            ImageView photo = (ImageView) pager.findViewById(R.id.img_photo);

            // The URL is stored as the tag before loading, so the loader callback can tell whether
            // this view still wants that image.
            photo.setTag(myDetail.get(position).photo);
            loadImage(myDetail.get(position).photo, photo);

            ImageView icon = (ImageView) pager.findViewById(R.id.img_icon);

            // An ad with no icon URL gets its icon cleared, so a recycled view does not keep an
            // old icon.
            if (myDetail.get(position).icon.length() > 0) {
                icon.setTag(myDetail.get(position).icon);
                loadImageIcon(myDetail.get(position).icon, myDetail.get(position).icon, icon);
            } else {
                icon.setImageDrawable(null);
            }

            final int posit = position;

            // Opens MainAdPage with the ad's subNo and photo URL as extras.
            pager.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainAdPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("subNo", myDetail.get(posit).subNo);
                    bundle.putString("img", myDetail.get(posit).photo);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            });

            container.addView(pager);
            return pager;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * The shared loader either returns a cached drawable at once, or returns null and calls back
     * later. While waiting the view shows ad_bg. The callback applies the image only if the view's
     * tag still equals this URL.
     */
    private void loadImage(final String url, final ImageView iv) {

        Drawable cacheImage = GlobalContext.getInstance().getLoader().loadDrawable(url, url, new ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable) {
                // skip if the view was recycled for another image
                if (iv.getTag().equals(url)) {
                    iv.setImageDrawable(imageDrawable);
                }
            }
        });

        if (cacheImage != null) {
            iv.setImageDrawable(cacheImage);
        } else {
            iv.setImageResource(R.drawable.ad_bg);
        }
    }

    /**
     * Like loadImage, but with a separate cache key. A null view only fills the loader's cache,
     * and a miss clears the image instead of showing a placeholder.
     */
    private void loadImageIcon(final String url, final String key, final ImageView iv) {

        Drawable cacheImage = GlobalContext.getInstance().getLoader().loadDrawable(url, key, new ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable) {
                if (iv != null) {
                    if (iv.getTag().equals(key)) {
                        iv.setImageDrawable(imageDrawable);
                    }
                }
            }
        });

        if (iv != null) {
            if (cacheImage != null) {
                iv.setImageDrawable(cacheImage);
            } else {
                iv.setImageDrawable(null);
            }
        }
    }
}
