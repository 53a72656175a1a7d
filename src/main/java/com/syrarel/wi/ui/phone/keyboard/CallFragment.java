/*
 * Shows a dial pad whose keys edit a disabled text field at its cursor, then places a call in one
 * of two ways. Every pad key is wired in initView to the single onClick dispatcher. Character keys
 * insert their view tag through input, the delete key removes the character before the cursor, and
 * one key clears the field. The call key runs onCall, which reads two saved MyData entries to
 * choose the route. With both entries set it opens MyDialerActivity; with the first one empty it
 * asks in a dialog before handing the number to the system dialer; otherwise it shows an alert.
 * mPref is created in onCreateView and must exist before any call key is handled.
 */
package com.syrarel.wi.ui.phone.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

public class CallFragment extends AbstractAppFragment implements View.OnClickListener {
	private static final String CACHE_KEY_PREFIX = "active_list";
	private EditText phoneNum;
	/**
	 * Length cap for the number: a key press at length 19 still inserts and makes it 20, and every
	 * later character key is ignored until something is deleted.
	 */
	private int inputLen = 20;
	private String userName = "";
	private String passWord = "";
	AutoCompleteTextView actAccount;
	AutoCompleteTextView actPwd;
	private LinearLayout llyCheckUpdate,llyAbout,llyFeedback,llyUserInfo,llydataupdate;

    private TextView txtUserName;

    private Button btnLogout;

    private MyData mPref;

    /**
     * Holds the last number handed to callTo070.
     */
    private String toCallNum = "";

    private boolean mIsWaitingLogin;
	View view;

	private Dialog requestDialog;

	private SharePreferenceUtil sharePreferenceUtil;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			view = inflater.inflate(R.layout.call_keyboard,
					container, false);

		phoneNum = (EditText) view.findViewById(R.id.phone);
		// Disabled so the text changes only through the pad keys, which edit it with setText and
		// setSelection.
		phoneNum.setEnabled(false);
		initView(view);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard that is still open when the pad appears.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// onCall reads the saved account entries from this instance.
		mPref = new MyData(getActivity());


		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Splices the text in at the cursor, then moves the cursor one place right. With "12" and the
	 * cursor at 1, pressing 5 gives "152" with the cursor at 2. Both getSelectionStart calls run
	 * before setText, so they return the same index. The fixed step of one matches
	 * single-character tags and the "+" long press.
	 */
	private void input(String text) {
		int index = phoneNum.getSelectionStart();
		String string = phoneNum.getText().toString();
		phoneNum.setText(string.substring(0, index) + text + string.substring(phoneNum.getSelectionStart(), string.length()));
		phoneNum.setSelection(index + 1, index + 1);

	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	public void showMsg(final String txt) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppMsg.makeText(getActivity(), txt, AppMsg.STYLE_ALERT).show();
			}
		});
	}

	/**
	 * Does nothing while the field is empty.
	 */
	private void onCall() {
		final String phone = phoneNum.getText().toString();
		if (phoneNum.getText().toString().length()>0){

			// A saved myUsername070 entry sends the call through the app dialer, but only when
			// myUsernameDQP2P is also saved; if it is not, the off_line_service message is shown
			// and no call is made. Without myUsername070 the SIM path is used.
			if (mPref.read("myUsername070", "").length() > 0) {
				if (mPref.read("myUsernameDQP2P", "").length() > 0) {
					callTo070(phone);
				} else {
					showMsg(getString(R.string.off_line_service));
				}
			} else {
				callToSIM(phone);
			}
		}

	}

	private void callTo070(String phoneNumber){
		toCallNum = phoneNumber;

		// The number and call type travel as extras, and the result comes back under the request
		// code MainActivity.ActivityReturnCall.
		Intent in = new Intent(getActivity(), MyDialerActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.putExtra("CallType", 1);
		in.putExtra("CallTo", phoneNumber);
		in.putExtra("VideoCall", false);
		in.putExtra("DialerActivity", MyDialerActivity.class.getName());
		startActivityForResult(in, MainActivity.ActivityReturnCall);

	}

	/**
	 * Asks for confirmation in a dialog before placing a normal phone call; an empty number
	 * returns without showing anything.
	 */
	public void callToSIM(final String phone) {
		if (phone.length() == 0){
			return;
		}
		final Dialog dialog = new Dialog(getActivity());
		dialog.show();

		Window window = dialog.getWindow();
		// The layout is set on the dialog's window after show(), and the buttons are then looked
		// up in that window.
		window.setContentView(R.layout.ask_use_sim_dialog);
		window.setTitle(getString(R.string.message_call_phone));

		Button btnEntry = (Button) window.findViewById(R.id.dialog_button_entry);
		Button btnCancle = (Button) window.findViewById(R.id.dialog_button_cancle);
		TextView text_phone = (TextView) window.findViewById(R.id.callnumber);
		text_phone.setText(getString(R.string.message_call) + phone);

		btnEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials straight away rather than opening the dialer screen, and
				// Android requires the CALL_PHONE permission for it.
				Uri number = Uri.parse("tel:" + phone);
				Intent callIntent = new Intent(Intent.ACTION_CALL, number);
				startActivity(callIntent);
				dialog.dismiss();
			}
		});

		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

	}
	/**
	 * Removes the character before the cursor and moves the cursor back one place. With "152" and
	 * the cursor at 2, the "5" is removed, leaving "12" with the cursor at 1. With the cursor at 0
	 * nothing changes.
	 */
	private void delete() {
		int index = phoneNum.getSelectionStart();

		if (index > 0) {
			String string = phoneNum.getText().toString();
			phoneNum.setText(string.substring(0, index - 1) + string.substring(phoneNum.getSelectionStart(), string.length()));
			phoneNum.setSelection(index - 1, index - 1);
		}
	}

	private void initView(View view) {
		view.findViewById(R.id.dialNum0).setOnClickListener(this);
		view.findViewById(R.id.dialNum1).setOnClickListener(this);
		view.findViewById(R.id.dialNum2).setOnClickListener(this);
		view.findViewById(R.id.dialNum3).setOnClickListener(this);
		view.findViewById(R.id.dialNum4).setOnClickListener(this);
		view.findViewById(R.id.dialNum5).setOnClickListener(this);
		view.findViewById(R.id.dialNum6).setOnClickListener(this);
		view.findViewById(R.id.dialNum7).setOnClickListener(this);
		view.findViewById(R.id.dialNum8).setOnClickListener(this);
		view.findViewById(R.id.dialNum9).setOnClickListener(this);
		view.findViewById(R.id.dialCall).setOnClickListener(this);
		view.findViewById(R.id.dialdel).setOnClickListener(this);
		view.findViewById(R.id.dialvideo).setOnClickListener(this);
		view.findViewById(R.id.dialj).setOnClickListener(this);
		view.findViewById(R.id.dialx).setOnClickListener(this);

		// A long press on zero inserts "+". Returning true consumes the event, so the ordinary
		// click does not also add a "0".
		view.findViewById(R.id.dialNum0).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						input("+");
						return true;
					}
				});

		// Tapping the number field only hides the soft keyboard.
		view.findViewById(R.id.phone).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				});
		((MainActivity)getActivity()).refreshStatus();
	}

	@Override
	public void onClick(View v) {
		// All twelve character keys follow the same rule: each inserts its own view tag while the
		// text is shorter than inputLen. The tag values come from the layout.
		switch (v.getId()) {
			case R.id.dialNum1:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum2:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum3:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum4:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum5:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum6:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum7:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum8:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum9:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialx:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialNum0:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialj:
				if(phoneNum.getText().length()<inputLen){
					input(v.getTag().toString());
				}
				break;
			case R.id.dialCall:
				onCall();
				break;
			case R.id.dialdel:
				delete();
				break;
			// The dialvideo key clears the whole number instead of dialing.
			case R.id.dialvideo:
				phoneNum.setText("");
				break;
			default:
				break;
		}
	}

}
