/*
 * Binds one channel group's channels into list rows. Each row has a number, name, icon, favourite
 * toggle and a hidden now/next EPG panel. The rows are read from GlobalApplication by gid each
 * time, not from the list given to the constructor. A horizontal swipe on a row swaps the channel
 * view for the EPG panel, with slide animations. A short, still tap switches playback through
 * LiveIPTV. changeItem reorders the group and keeps GlobalApplication.ChannelIndex on the same
 * channel. Gesture state is held in adapter fields shared by every row, so only one touch sequence
 * is tracked at a time.
 */
package com.jp.iptv.ui.live;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Channel;
import com.jp.iptv.tools.AsyncImageLoader;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {
	/**
	 * Selects the group that getCount, getView and changeItem all read, so the row count and row
	 * contents come from the same list.
	 */
	int gid = 0;
	private Context mContext;
	private Animation am_in, am_out;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP to time a tap; shared by all rows.
	 */
	private long pressStartTime;
	/**
	 * x and y hold the ACTION_DOWN point in pixels, and ux and uy hold the latest MOVE or UP
	 * point; swipe and tap checks compare the two.
	 */
	private float x, ux, y, uy;
	/**
	 * A tap must end within 200 ms of the press.
	 */
	private static final int MAX_CLICK_DURATION = 200;
	/**
	 * Measured in dp, because distance converts pixels using the screen density.
	 */
	private static final int MAX_CLICK_DISTANCE = 15;
	/**
	 * Shown as the "next" line when epgMap has no entry for the channel.
	 */
	String txt_null;

	public ChannelListAdapter(Context context, ArrayList<Channel> items,
			int g_id) {
		mContext = context;
		this.gid = g_id;
		this.txt_null = context.getString(GlobalApplication
				.getResourcesString("jpiptv_channel_title_null"));
		// Slides the EPG panel in from one full width of itself to the right, over 300 ms.
		am_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		am_in.setDuration(300);
		// The reverse slide, from its place to one width right, over 200 ms; showNow runs when it
		// ends.
		am_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		am_out.setDuration(200);
	}

	@Override
	public int getCount() {
		return GlobalApplication.getInstance().getMyGroupChannelSize(gid);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only new rows inflate and look up their views; recycled rows reuse the ViewHolder kept
		// in the view tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					GlobalApplication.getResourcesLayout("item_channel"), null);
			holder.chNo = (TextView) convertView.findViewById(GlobalApplication
					.getResourcesId("item_textNo"));
			holder.icon = (ImageView) convertView
					.findViewById(GlobalApplication
							.getResourcesId("item_imageView"));
			holder.chName = (TextView) convertView
					.findViewById(GlobalApplication
							.getResourcesId("item_textView"));
			holder.rbbtn = (RadioButton) convertView
					.findViewById(GlobalApplication
							.getResourcesId("item_radioButton"));
			holder.chNow = (TextView) convertView
					.findViewById(GlobalApplication
							.getResourcesId("item_textNow"));
			holder.chNext = (TextView) convertView
					.findViewById(GlobalApplication
							.getResourcesId("item_textNext"));
			holder.ibtnMore = (ImageButton) convertView
					.findViewById(GlobalApplication
							.getResourcesId("ibtn_get_more"));
			holder.linearChannel = (LinearLayout) convertView
					.findViewById(GlobalApplication
							.getResourcesId("linearChannel"));
			holder.relativeEpg = (RelativeLayout) convertView
					.findViewById(GlobalApplication
							.getResourcesId("relativeEpg"));
			holder.angel = (ImageView) convertView
					.findViewById(GlobalApplication
							.getResourcesId("item_angel"));

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Channel ch = GlobalApplication.getMyGroupChannelList(gid).get(position);
		holder.chNo.setText((ch.chID) + ".");
		holder.chName.setText(ch.chname);
		// The icon key is stored as the tag so a late async callback can tell whether this
		// recycled view still shows the same channel.
		holder.icon.setTag(ch.icon);
		loadImage(ch.icon, ch.icon, holder.icon);
		holder.rbbtn.setChecked(ch.isFavorires);

		// epgMap entries are arrays with the current programme at [0] and the next at [1]; an
		// empty current title hides that line but still shows the next one.
		if (((LiveIPTV) mContext).epgMap.containsKey(ch.chID)) {
			if (((LiveIPTV) mContext).epgMap.get(ch.chID)[0].equals("")) {
				holder.chNow.setVisibility(View.GONE);
			} else {
				holder.chNow.setVisibility(View.VISIBLE);
			}
			holder.chNow.setText(((LiveIPTV) mContext).epgMap.get(ch.chID)[0]);
			holder.chNext.setText(((LiveIPTV) mContext).epgMap.get(ch.chID)[1]);
		} else {
			// Clears text a recycled row may still show from another channel.
			holder.chNow.setVisibility(View.GONE);
			holder.chNow.setText("");
			holder.chNext.setText(txt_null);
		}
		// The channel is looked up again at click time by position; the holder is read from the
		// button's parent, which must be the row view carrying the tag.
		holder.rbbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Channel ch = GlobalApplication.getMyGroupChannelList(gid).get(
						position);
				ViewHolder holder = (ViewHolder) ((View) v.getParent())
						.getTag();
				// The Channel flags and the favourites adapter are updated together so both lists
				// agree; unfavouriting also resets favorite to 0.
				if (ch.isFavorires) {
					holder.rbbtn.setChecked(false);
					ch.isFavorires = false;
					ch.favorite = 0;
					((FavoritesListAdapter) ((LiveIPTV) mContext)
							.getFavoritesData()).removeItem(ch);
				} else {
					holder.rbbtn.setChecked(true);
					ch.isFavorires = true;
					((FavoritesListAdapter) ((LiveIPTV) mContext)
							.getFavoritesData()).addItem(ch);
				}

			}
		});

		holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Both branches request EPG data and only the flag differs, so each long press
				// flips isShowTime; returning true keeps a click from following.
				if (ChannelListFragment.instance().isShowTime) {
					((LiveIPTV) mContext).myHandler.sendEmptyMessage(LiveIPTV.GETEPG);
					ChannelListFragment.instance().isShowTime = false;
				} else {
					((LiveIPTV) mContext).myHandler.sendEmptyMessage(LiveIPTV.GETEPG);
					ChannelListFragment.instance().isShowTime = true;
				}

				return true;
			}
		});

		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressStartTime = System.currentTimeMillis();
					x = event.getX();
					y = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					ux = event.getX();
					uy = event.getY();
					if (holder.relativeEpg != null) {
						// A leftward move of more than 20 px while the panel is hidden shows it,
						// e.g. x=200 and ux=170 gives 30. A rightward move of more than 20 px
						// while it is visible slides it out and restores the channel view at
						// animation end.
						if (x - ux > 20
								&& holder.relativeEpg.getVisibility() == View.GONE) {
							showNext(holder);
							holder.relativeEpg.startAnimation(am_in);
						} else if (ux - x > 20
								&& holder.relativeEpg.getVisibility() == View.VISIBLE) {
							holder.relativeEpg.startAnimation(am_out);
							am_out
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											showNow(holder);
										}
									});
						}
					}
					// MOVE events are reported as unconsumed.
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					long pressDuration = System.currentTimeMillis()
							- pressStartTime;
					ux = event.getX();
					uy = event.getY();
					// The same swipe test runs on UP; a swipe returns early, so it never also
					// counts as a tap.
					if (holder.relativeEpg != null) {
						if (x - ux > 20
								&& holder.relativeEpg.getVisibility() == View.GONE) {
							showNext(holder);
							holder.relativeEpg.startAnimation(am_in);
							return false;
						} else if (ux - x > 20
								&& holder.relativeEpg.getVisibility() == View.VISIBLE) {
							holder.relativeEpg.startAnimation(am_out);
							am_out
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {

										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											showNow(holder);
										}
									});
							return false;
						}
					}

					// A tap needs both limits. For example, 120 ms and a 10 px move at density 2.0
					// gives 5 dp, which changes the channel.
					if (pressDuration < MAX_CLICK_DURATION
							&& distance(x, y, ux, uy) < MAX_CLICK_DISTANCE) {
						((LiveIPTV) mContext).changeChannelFromMyChannel(position);
					}
				}
				// DOWN and UP events are consumed here, so the row's own click handling does not
				// see them.
				return true;
			}
		});

		holder.ibtnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, position + " ~~~~~~~", Toast.LENGTH_SHORT)
						.show();
			}
		});

		return convertView;
	}

	/**
	 * Restores the channel view and hides the EPG panel; showNext below does the opposite.
	 */
	void showNow(ViewHolder holder) {
		holder.relativeEpg.setVisibility(View.GONE);
		holder.rbbtn.setVisibility(View.VISIBLE);
		holder.angel.setVisibility(View.VISIBLE);
		holder.linearChannel.setVisibility(View.VISIBLE);
	}

	void showNext(ViewHolder holder) {
		holder.relativeEpg.setVisibility(View.VISIBLE);
		holder.linearChannel.setVisibility(View.GONE);
		holder.rbbtn.setVisibility(View.GONE);
		holder.angel.setVisibility(View.GONE);
	}

	/**
	 * Moves the channel at index form to index to with remove then insert. If ChannelIndex is 3,
	 * moving 5 to 1 shifts it to 4, moving 1 to 5 shifts it to 2, and moving 3 itself sets it to
	 * the new index.
	 */
	public void changeItem(int form, int to) {
		Channel c = GlobalApplication.getMyGroupChannelList(gid).get(form);
		GlobalApplication.getMyGroupChannelList(gid).remove(form);
		GlobalApplication.getMyGroupChannelList(gid).add(to, c);
		if (form == GlobalApplication.ChannelIndex) {
			GlobalApplication.ChannelIndex = to;
		} else if (form > GlobalApplication.ChannelIndex
				&& to <= GlobalApplication.ChannelIndex) {
			GlobalApplication.ChannelIndex++;
		} else if (form < GlobalApplication.ChannelIndex
				&& to >= GlobalApplication.ChannelIndex) {
			GlobalApplication.ChannelIndex--;
		}
	}

	static final class ViewHolder {
		public LinearLayout linearChannel;
		public RelativeLayout relativeEpg;
		public TextView chNo;
		public TextView chName;
		public TextView chNow;
		public TextView chNext;
		public RadioButton rbbtn;
		public ImageView icon;
		public ImageView angel;
		public ImageButton ibtnMore;
	}

	/**
	 * The loader returns a cached drawable at once, or null and calls back later. Null clears the
	 * previous channel's image from a recycled view, and the callback applies its image only if
	 * the tag still equals key.
	 */
	private void loadImage(String path, final String key, final ImageView iv) {
		Drawable cacheImage = GlobalApplication.getInstance()
				.getAsyncImageLoader().loadDrawable(path, key,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable) {
								if (iv.getTag().equals(key)) {
									iv.setImageDrawable(imageDrawable);
								}
							}
						});
		if (cacheImage != null) {
			iv.setImageDrawable(cacheImage);
		} else {
			iv.setImageDrawable(null);
		}
	}

	/**
	 * Returns the straight-line distance in dp, so the tap threshold does not depend on screen
	 * density.
	 */
	private static float distance(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
		return pxToDp(distanceInPx);
	}

	/**
	 * Divides by density; for example, 30 px at density 2.0 is 15 dp.
	 */
	private static float pxToDp(float px) {
		return px
				/ GlobalApplication.getInstance().getResources()
						.getDisplayMetrics().density;
	}
}
