/*
 * Binds contact rows and group rows from a cursor-backed list. For a contact row it resolves and
 * caches the contact's prefixed primary number. It then uses the user database to add a nickname,
 * the app photo (loaded asynchronously) or the phone's contact thumbnail, and indicators for
 * friends and extra numbers. A group row takes its name from the user database by group id. Each
 * bound row is tagged with its resolved number or group value.
 */
package com.syrarel.wi.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.chat.AsyncImageLoader;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.chat.ImageUtil;
import com.dorranix.chat.MyTelephony;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.phone.contact.ContactsQuery;

import java.util.HashMap;
import java.util.Map;

public class ContactAdapter extends CursorAdapter {
	private ContactsQuery cq;
	private Context mContext;
	private DQUserDB mDB;
	private AsyncImageLoader asyncImageLoader;
	private Drawable empty;
	private Drawable group;
	/**
	 * Static, so cached numbers survive across adapter instances. Contact ids and group ids have
	 * a map each, as their numbers may be equal.
	 */
	private static Map<Long, String> phoneNumberCache = new HashMap<Long, String>();
	private static Map<Long, String> groupValueCache = new HashMap<Long, String>();

	public static final String[] CONTACTS_PROJECTION = new String[] { "_id",
			"contact_id", "display_name", "data1"};

	public ContactAdapter(Context context, Cursor c, ContactsQuery _cq,
			DQUserDB userDB) {
		super(context, c);
		cq = _cq;
		mContext = context;
		mDB = userDB;
		empty = context.getResources().getDrawable(R.drawable.contact_default_icon);
		asyncImageLoader = new AsyncImageLoader(context);
	}

	public final class ViewBinder {

		public ImageView vPhoto;
		public TextView vDisplayName;
		public TextView vAddress;
		public ImageView vIndicator1;
		public ImageView vIndicator2;

	}

	@Override
	public void bindView(View view, Context context, Cursor c) {

		// A fresh holder is built on each bind rather than kept on the view, so every child lookup
		// runs each time.
		ViewBinder holder = new ViewBinder();

		holder.vPhoto = (ImageView) view.findViewById(R.id.photo);
		// A row rebound without an app photo keeps no tag, so a load still pending for it is dropped.
		holder.vPhoto.setTag(null);
		holder.vDisplayName = (TextView) view.findViewById(R.id.displayname);
		holder.vAddress = (TextView) view.findViewById(R.id.address);
		holder.vIndicator1 = (ImageView) view.findViewById(R.id.wi_user);
		holder.vIndicator2 = (ImageView) view.findViewById(R.id.has_070);
		String phoneNumber = "";
		String showNumber = "";
		
		// Two columns: a contact row; otherwise a group row
		if (c.getColumnCount() == 2) {
			// In a contact row, column 0 is the contact id and column 1 the display name.
			long contactId = c.getLong(0);
	
			phoneNumber = phoneNumberCache.get(contactId);
			// On a cache miss, the primary number is fetched and the dialing prefix added once;
			// later binds of the same contact reuse it. The mobile flag that smartAddingPrefix
			// fills is not read here.
			if (phoneNumber == null) {
				phoneNumber = cq.getPrimaryNumberByContactId(contactId);
	
				boolean[] isMobileNumber = new boolean[1];
				phoneNumber = MyTelephony.smartAddingPrefix(context,phoneNumber, isMobileNumber);
				phoneNumberCache.put(contactId, phoneNumber);
			}
			String displayname = c.getString(1);
			holder.vDisplayName.setText(displayname);
	
			String dqname = mDB.getNicknameByAddress(phoneNumber);
			// The app nickname is appended only when it is non-empty and differs from the number,
			// e.g. "Ann (annie)".
			if (dqname != null && dqname.length() > 0
					&& !dqname.equals(phoneNumber)) {
				holder.vDisplayName.setText(displayname + " ("
						+ dqname + ")");
			}
	
			// mToBeShowing stays true unless an app photo is set right away, and then the contact
			// thumbnail or the default icon is used instead.
			boolean mToBeShowing = true;
			int idx = mDB.getIdxByAddress(phoneNumber);
			if (idx > 0) {
				String path = ImageUtil.getUserPhoto(idx);
				// The path tag lets the callback find this ImageView later with findViewWithTag;
				// if the row has since been rebound with another tag, the lookup returns null and
				// the bitmap is dropped.
				holder.vPhoto.setTag(path);
				Bitmap cachedImage = asyncImageLoader.loadBitmap(path,
						new AsyncImageLoader.ImageBitmapCallback() {
	
							@Override
							public void imageBitmapLoaded(Bitmap iBitmap,
									String imageUrl) {
								ImageView vImg = (ImageView) view
										.findViewWithTag(imageUrl);
								if (vImg != null && iBitmap != null) {
									vImg.setImageBitmap(iBitmap);
								}
							}
						});
	
				// A non-null return is shown at once and skips the thumbnail fallback below;
				// otherwise the callback may fill the image later.
				if (cachedImage != null) {
					holder.vPhoto.setImageBitmap(cachedImage);
					mToBeShowing = false;
				}
			}
	
			if (mToBeShowing) {
				// Contact ids of 0 or less get the default icon without a thumbnail lookup.
				if (contactId > 0) {
					Drawable thumbnail = cq.getPhotoById(mContext,
							contactId, false);
					if (thumbnail != null) {
						holder.vPhoto.setImageDrawable(thumbnail);
					} else {
						holder.vPhoto.setImageDrawable(empty);
					}
				} else {
					holder.vPhoto.setImageDrawable(empty);
				}
			}
			
			// The primary number is fetched again, uncached. If it starts with "070" it is shown
			// with its spaces removed, e.g. "070 1234 5678" becomes "07012345678"; any other
			// number is shown in its prefixed form.
			showNumber= cq.getPrimaryNumberByContactId(contactId);
			if(showNumber.startsWith("070")){
				showNumber = showNumber.replaceAll(" ", "").trim();
			}else{
				showNumber = phoneNumber;
			}
			
			holder.vAddress.setText(showNumber);
	
			if (mDB.isFriend(phoneNumber)) {
				holder.vIndicator1.setVisibility(View.VISIBLE);
			} else
				holder.vIndicator1.setVisibility(View.GONE);
	
			if (mDB.getExtraNumberByAddress(phoneNumber) != null) {
				holder.vIndicator2.setVisibility(View.VISIBLE);
			} else
				holder.vIndicator2.setVisibility(View.GONE);
		}else{
			// In a group row, column 3 is the group id and also the index used to look up the
			// group's name. Column 1 gives the value that is cached and set as the row tag.
			long groupid = c.getInt(3);
			phoneNumber = groupValueCache.get(groupid);
			if (phoneNumber == null) {
				phoneNumber = c.getString(1);
				groupValueCache.put(groupid, phoneNumber);
			}
			holder.vPhoto.setImageDrawable(GlobalContext.getInstance().getResources().getDrawable(R.drawable.group_default_icon));
			holder.vAddress.setText(R.string.group);
			holder.vDisplayName.setText(mDB.getNicknameByIdx((int) groupid));
			holder.vIndicator1.setVisibility(View.VISIBLE);
			holder.vIndicator2.setVisibility(View.GONE);
		}

		
		// Stored on the row view so code holding that view can read the number or group value
		// without the cursor.
		view.setTag(phoneNumber);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; bindView then sets each view in the row on every bind.
		return LayoutInflater.from(context).inflate(R.layout.contact_cell, null);

	}

}
