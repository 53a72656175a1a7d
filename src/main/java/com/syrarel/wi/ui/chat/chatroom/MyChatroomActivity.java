/*
 * A single conversation screen backed by SmsDB. init reads the extras, opens the database, wires
 * the send and group-detail buttons, publishes the room through instance() and mIdx, then loads
 * the list. refresh can be called from any thread because it moves its work onto the UI thread,
 * and each reload also marks the address's messages read. onDestroy clears the static state only
 * if this room is still the current one, then closes the database.
 */
package com.syrarel.wi.ui.chat.chatroom;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dorranix.chat.Global;
import com.dorranix.chat.SMS;
import com.dorranix.chat.SendAgent;
import com.dorranix.chat.SmsDB;
import com.syrarel.wi.R;
import com.syrarel.wi.ui.chat.group.GroupDetail;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

/**
 * A conversation: started with the other side's "Idx", "Address" and "Displayname" (and "fromNotification").
 * Shows the messages kept in SmsDB, marking them read, and sends a typed one through the chat service; a group's
 * room opens its GroupDetail, and closes when the user leaves the group there.
 */
public class MyChatroomActivity extends BaseActivity {
    /**
     * Set at the end of init, so instance() gives null until the room's views and database are
     * ready; it lets code outside the activity call refresh.
     */
    private static MyChatroomActivity sInstance;
    /** The Idx of the open conversation, 0 when none is open. */
    public static int mIdx;

    private String mAddress, mDisplayname;
    private SmsDB mSmsDB;
    private ArrayAdapter<String> mAdapter;
    private EditText mInput;

    public static MyChatroomActivity instance() {
        return sInstance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chatroom;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        mIdx = getIntent().getIntExtra("Idx", 0);
        mAddress = getIntent().getStringExtra("Address");
        mDisplayname = getIntent().getStringExtra("Displayname");
        // A missing Displayname gives an empty title rather than the action bar's default.
        setActionBarTitle(mDisplayname == null ? "" : mDisplayname);
        mSmsDB = new SmsDB(this).open();
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.chat_list)).setAdapter(mAdapter);
        mInput = (EditText) findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send(mInput.getText().toString());
            }
        });
        View detail = findViewById(R.id.chat_group_detail);
        // The detail button appears only when Global.isGroup accepts the idx.
        detail.setVisibility(Global.isGroup(mIdx) ? View.VISIBLE : View.GONE);
        detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The group id is the idx minus 100000000, sent as a decimal string: Idx 100000042
                // gives "42". Request code 0 is the only one used, so onActivityResult doesn't
                // check it.
                startActivityForResult(new Intent(MyChatroomActivity.this, GroupDetail.class)
                        .putExtra("groupId", "" + (mIdx - 100000000)), 0);
            }
        });
        // Published only after every view and the adapter exist, so a refresh arriving through
        // instance() finds them in place.
        sInstance = this;
        refresh();
    }

    /** Reloads the conversation (a message came in). */
    public void refresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                mAdapter.clear();
                // Marked read before the fetch, so the displayed messages are never still unread.
                mSmsDB.setReadByAddress(mAddress);
                Cursor c = mSmsDB.fetchMessagesByAddress(mAddress);
                while (c.moveToNext()) {
                    // Type 2 is shown under the group_myself label and any other type under the
                    // other side's name.
                    SMS sms = new SMS(c);
                    mAdapter.add((sms.type == 2 ? getString(R.string.group_myself) : mDisplayname) + ": " + sms.content);
                }
                c.close();
            }
        });
    }

    /** Keeps the message as waiting (status 2) and hands it to the chat service, which marks it sent. */
    private void send(String text) {
        // Empty input is ignored, but whitespace alone is still sent.
        if (text.length() == 0)
            return;
        // The row is stored before the send, so the message shows at once with waiting status even
        // if delivery never completes.
        long rowId = mSmsDB.insertMessage(mIdx, mAddress, System.currentTimeMillis(), 1, 2, 2, "", text, 0, null, null,
                0, 0, 0, 0, mDisplayname, "", 0);
        // myID is stored as hex, so "1a" gives 26 and the default "0" gives 0. A value that isn't
        // hex throws NumberFormatException.
        int myIdx = Integer.parseInt(new MyData(this).read("myID", "0"), 16);
        SendAgent agent = new SendAgent(this, myIdx, mIdx);
        agent.onSend(text, 0, null, null);
        // The agent gets the stored row's id so that the chat service can update that row's
        // status.
        agent.setRowId(rowId);
        mInput.setText("");
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GroupDetail returns DELETE_RETURN after the user leaves the group, and the room closes
        // with it.
        if (resultCode == GroupDetail.DELETE_RETURN)
            finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // A newer room may already have replaced sInstance and mIdx. Resetting them only when they
        // are still this room's keeps the newer room's state intact.
        if (sInstance == this) {
            sInstance = null;
            mIdx = 0;
        }
        mSmsDB.close();
        super.onDestroy();
    }
}
