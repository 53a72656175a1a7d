/*
 * Shows the members of one chat group as a grid of name-and-photo tiles and lets the user leave
 * that group. The group index arrives as the "groupId" string extra. initGridData parses it and
 * reads the member indexes from GroupDB and each nickname from DQUserDB into the paired lists
 * idList and imgtitleList. GridViewModemAdapter turns those lists into views. The delete button
 * asks DQCService to quit the group, then finishes with the DELETE_RETURN result.
 */
package com.syrarel.wi.ui.chat.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.chat.DQCService;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.chat.GroupDB;
import com.dorranix.chat.ImageUtil;
import com.syrarel.wi.R;
import com.syrarel.wi.ui.interfaces.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupDetail extends BaseActivity {
	private GridView gvModem;
	public List<String> imgtitleList;
	public List<Integer> idList;
	private Button btnDel;
	DQUserDB mUserDB;
	public View[] itemViews;
	/**
	 * Result code handed back to the caller after the user leaves the group, so the caller can
	 * tell a quit apart from a plain back navigation.
	 */
	public static final int DELETE_RETURN=127;

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.app_name;
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.groupdetail;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		setActionBarTitle(R.string.title_chat_detail);

		gvModem = (GridView) findViewById(R.id.gvmodem);
		btnDel = (Button) findViewById(R.id.btndel);
		// Must run after gvModem is looked up, because initGridData attaches the adapter to it.
		initGridData();
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a running service instance the click does nothing: no quit, no result,
				// and the screen stays open.
				if (DQCService.instance != null) {
					DQCService.instance.quitGroup(Integer.parseInt(getIntent()
							.getStringExtra("groupId")));
				setResult(DELETE_RETURN);
				finish();
				}
			}
		});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initGridData() {
		mUserDB = new DQUserDB(GroupDetail.this);
		imgtitleList = new ArrayList<String>();
		idList=new ArrayList<Integer>();
		mUserDB.open(true);
		
		GroupDB gdb = new GroupDB(GroupDetail.this);
		gdb.open(true);
		// The extra is stored as a string, so a missing or non-numeric "groupId" makes parseInt
		// throw here.
		ArrayList<Integer> members = gdb.getGroupMembersByGroupIdx(Integer
				.parseInt(getIntent().getStringExtra("groupId")));
		// Both lists are appended in the same step, so index i in idList and imgtitleList always
		// refers to the same member; the adapter depends on that pairing.
		for (int i = 0; i < members.size(); i++) {
			idList.add(members.get(i));
			imgtitleList.add(mUserDB.getNicknameByIdx(members.get(i)));

		}
		gdb.close();
		// For a group with no members no adapter is set, so the grid stays empty.
		if (imgtitleList.size() > 0)
			gvModem.setAdapter(new GridViewModemAdapter(idList,imgtitleList));
	}

	private void showWarningDialog(final int mIdx, String mDisplayname) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				GroupDetail.this);
		alertDialog.setTitle(mDisplayname);
		alertDialog.setMessage(mDisplayname
				+ " is not in your friend list. Do you want to add "
				+ mDisplayname + " in your friend list?");
		alertDialog.setPositiveButton(
				R.string.button_submit_yes,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mUserDB.trustUser(mIdx);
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
	 * Builds every tile once, in the constructor, and keeps them in the outer itemViews array;
	 * getCount, getItem and getView all read that array. For example, three members give three
	 * prebuilt views at positions 0 to 2.
	 */
	public class GridViewModemAdapter extends BaseAdapter {

		public GridViewModemAdapter(List<Integer> id, List<String> imgTitles) {

			// Sized by the title list, so the id list must hold at least as many entries.
			itemViews = new View[imgTitles.size()];
			for (int i = 0; i < itemViews.length; ++i) {
				itemViews[i] =  makeItemView(id.get(i),imgTitles.get(i));
			}
		}

		public View makeItemView(int mIdx, String titleText) {

			View itemView = LayoutInflater.from(GroupDetail.this).inflate(
					R.layout.grid_apps_item, null);

			// 装载数据
			TextView title = (TextView) itemView
					.findViewById(R.id.TextItemId);
			title.setText(titleText);

			ImageView head = (ImageView) itemView
					.findViewById(R.id.ImageItemId);
				// The user's photo is converted to a rounded-corner bitmap; when that yields null,
				// the default contact icon is shown instead.
				Bitmap bm = ImageUtil.getBitmapAsRoundCorner(1, 40,
						ImageUtil.getUserPhoto(mIdx));
				if (bm != null) {
					head.setImageBitmap(bm);
				} else {
					head.setImageResource(R.drawable.contact_default_icon);
				}

			return itemView;
		}

		@Override
		public int getCount() {
			return itemViews.length;
		}

		@Override
		public Object getItem(int position) {
			return itemViews[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and the prebuilt tile is returned, so each position always
			// shows the same view object.
			return itemViews[position];
		}
	}
}
