/*
 * Lets the user pick contacts for a new group and returns them together with a group name.
 * ArrangeFriendList fills mList from DQUserDB, skipping the user's own address and group entries.
 * FriendListAdpater shows each entry with a checkbox. Row clicks add users to or remove them from
 * mChosenList. When Done is pressed with something chosen, a dialog asks for a name, and
 * afterChoosing sets RESULT_OK with the "GroupName" and "ChosenIdxes" extras. The database opened
 * in init is closed in onDestroy.
 */
package com.syrarel.wi.ui.chat.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranix.chat.DQUser;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.chat.Global;
import com.syrarel.wi.R;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

import java.util.ArrayList;

public class PickupActivity extends BaseActivity {

    private DQUserDB mUserDB;
    private MyData mPref;
    /**
     * Candidates in display order; the adapter and the click listener both index it by list
     * position.
     */
    private ArrayList<DQUser> mList = new ArrayList<DQUser>();
    /**
     * Selected users. Membership is tested with contains and remove, using the same DQUser objects
     * taken from mList.
     */
    private ArrayList<DQUser> mChosenList = new ArrayList<DQUser>();
    private FriendListAdpater friendListAdapter;
    private ListView listview;
    private String mGroupName = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pickup;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.actionbar_title_create_group;
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        setActionBarTitle(R.string.actionbar_title_create_group);

        mUserDB = new DQUserDB(this);
        mUserDB.open();
        mPref = new MyData(this);
        // The adapter reads mList directly instead of keeping its own copy, so ArrangeFriendList
        // fills the data the list shows.
        friendListAdapter = new FriendListAdpater(this);
        listview = (ListView) findViewById(R.id.list);
        listview.setAdapter(friendListAdapter);
        listview.setOnItemClickListener(OnUserItemClickListener);
        ArrangeFriendList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden each time the screen returns to the foreground.
        getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Closes only a database that is still open, so a failed or repeated teardown does not
        // close it twice.
        if (mUserDB != null && mUserDB.isOpen())
            mUserDB.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pickup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_done:
                // With nothing selected, Done just closes the screen without setting a result, so
                // the caller gets the default canceled result.
                if (mChosenList.size() > 0)
                    showDialog();
                else
                    finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.group_name);

        // Vertical container holding a single-line name field with weight 1, which fills the
        // dialog body.
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(lp);

        final EditText etName = new EditText(this);
        LinearLayout.LayoutParams etNamelp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0);
        etNamelp.weight = 1;
        etName.setSingleLine();
        etName.setLayoutParams(etNamelp);
        etName.setTextColor(getResources().getColor(R.color.white));
        container.addView(etName);

        alertDialog.setView(container);
        alertDialog.setPositiveButton(
                R.string.button_submit_enter,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGroupName = etName.getText().toString();
                        // An empty name skips afterChoosing; the dialog closes and the picker
                        // stays open with its selection intact.
                        if (mGroupName.length() != 0) {
                            afterChoosing();
                        }
                    }
                });
        alertDialog.setNegativeButton(
                R.string.button_submit_cancle,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Copies the idx of each chosen user, in selection order, into the result list. For example,
     * choosing users 4 then 9 returns ChosenIdxes [4, 9] together with the typed group name.
     */
    private void afterChoosing() {
        ArrayList<Integer> members = new ArrayList<Integer>();
        int count = 0;
        DQUser user;
        for (int i = 0; i < mChosenList.size(); i++) {
            user = mChosenList.get(i);
            members.add((Integer) user.idx);
            count++;
        }

        // When nothing was collected, the screen finishes without setting a result.
        if (count > 0) {
            Intent intent = new Intent();
            intent.putExtra("GroupName", mGroupName);
            intent.putExtra("ChosenIdxes", members);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public class FriendListAdpater extends BaseAdapter {
        private Context mContext;

        public FriendListAdpater(Context c) {
            mContext = c;

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern for the two text fields. The checkbox is looked up on each
         * call and reset from mChosenList, so a recycled row never keeps the check state of the
         * row it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            final DQUser u = mList.get(position);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.pickup_cell, null);
                viewHolder.displayname = (TextView) convertView
                        .findViewById(R.id.displayname);
                viewHolder.address = (TextView) convertView
                        .findViewById(R.id.address);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.displayname.setText(u.displayname);
            viewHolder.address.setText(u.address);
            ((CheckBox) convertView.findViewById(R.id.pick)).setChecked(mChosenList.contains(u));
            return convertView;
        }

        class ViewHolder {
            TextView displayname;
            TextView address;
        }
    }

    void ArrangeFriendList() {
        mList.clear();
        Cursor c = mUserDB.fetchAll();
        if (c != null) {
            // Own username stored in preferences; when it was never stored, the empty default is
            // used for the comparison.
            String myUsername = mPref.read("myUsernameDQP2P", "");
            if (c.moveToFirst()) {
                do {
                    DQUser friend = new DQUser(c);
                    // Leaves out the entry whose address is the user's own, so the user cannot
                    // pick themselves.
                    if (friend.address.equals(myUsername))
                        continue;
                    // Entries that Global.isGroup reports as groups are left out, so only
                    // individual users can be picked.
                    if (!Global.isGroup(friend.idx)) {
                        mList.add(friend);
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed once the walk ends, whether or not it held any rows.
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Toggles the clicked row's checkbox and mirrors the new state into mChosenList, so the list
     * shown and the chosen set stay in step.
     */
    private AdapterView.OnItemClickListener OnUserItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            final DQUser u = mList.get(position);

            CheckBox cb = (CheckBox) view.findViewById(R.id.pick);

            // The new state is the opposite of the checkbox's current state. Because getView syncs
            // the checkbox to mChosenList, that state matches whether the user is already chosen.
            boolean chosen = !cb.isChecked();
            cb.setChecked(chosen);

            if (chosen)
                mChosenList.add(u);
            else
                mChosenList.remove(u);
        }
    };
}
