/*
 * Binds the VOD group array from GlobalApplication into cards, each with a name and an icon loaded
 * through the shared AsyncImageLoader. The card whose gid equals VodIPTV.gid marks the current
 * group. Tapping another group switches the activity's group, redraws this list and reinitialises
 * the video list. Header and bottom counts are zero, so positions index the group array directly.
 */
package com.jp.iptv.ui.vod;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.ui.BaseMultipleItemAdapter;

public class TypeListAdapter extends BaseMultipleItemAdapter {

	public TypeListAdapter(Context context) {
		super(context);
		mHeaderCount = 0;
		mBottomCount = 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof HeaderViewHolder) {
			 // With two headers, position 0 gets the "last" label and no image. Any other header
			 // gets the "hot" label and a fixed image, with its tag set first so loadImage's
			 // callback accepts it.
			 if (mHeaderCount == 2 && position == 0) {
				 ((HeaderViewHolder)holder).mTextView.setText(GlobalApplication.getResourcesString("jpiptv_live_last"));
				 ((HeaderViewHolder)holder).mImageView.setImageBitmap(null);	
			 } else {
				 ((HeaderViewHolder)holder).mTextView.setText(GlobalApplication.getResourcesString("jpiptv_live_hot"));
				 ((HeaderViewHolder)holder).mImageView2.setImageBitmap(null);
				 ((HeaderViewHolder)holder).mImageView.setTag("http://www.topdesignmag.com/wp-content/uploads/2011/05/117.png");
				 loadImage("http://www.topdesignmag.com/wp-content/uploads/2011/05/117.png", "http://www.topdesignmag.com/wp-content/uploads/2011/05/117.png", ((HeaderViewHolder)holder).mImageView);
			 }
		} else if(holder instanceof ContentViewHolder) {
			((ContentViewHolder)holder).mTextView.setText(GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].name);
			((ContentViewHolder)holder).mImageView.setTag(GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].icon);		
			// The tag is set to the icon URL first because loadImage draws only when the tag
			// equals the key. A recycled card rebound to another group therefore ignores the
			// earlier download.
			loadImage(GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].icon, GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].icon, ((ContentViewHolder)holder).mImageView);
			
			VodIPTV activity = (VodIPTV) TypeFragment.instance().getActivity();
			// The look is set in both branches on every bind because holders are reused. The
			// selected group is drawn flat, with radius 0 and compat padding; the others get
			// radius 4.0 and no padding. Without the else branch, a recycled card would keep the
			// selected look.
			if(VodIPTV.gid == GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].gid){
				((ContentViewHolder)holder).mCardView.setRadius(0);
				((ContentViewHolder)holder).mCardView.setUseCompatPadding(true);
			}else{
				((ContentViewHolder)holder).mCardView.setRadius(4.0f);
				((ContentViewHolder)holder).mCardView.setUseCompatPadding(false);
			}
		} else if(holder instanceof BottomViewHolder) {
			((BottomViewHolder)holder).mTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent) {
		return new HeaderViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid_vod_header"), parent, false));
	}

	@Override
	public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
		return new ContentViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_type_vod"), parent, false));
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateBottomView(ViewGroup parent) {
		return new BottomViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_image"), parent, false));
	}

	@Override
	public int getContentItemCount() {
		// Read on each call, so the group array must be non-null whenever the list lays out.
		return GlobalApplication.getInstance().getVodGroupList().length;
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {	
		ImageView mImageView, mImageView2;
		TextView mTextView, mTextView2;
	
		HeaderViewHolder(View view) {
			super(view);		
			mTextView = (TextView) view.findViewById(GlobalApplication
					.getResourcesId("text_view"));
			mTextView2 = (TextView) view.findViewById(GlobalApplication
					.getResourcesId("text_view2"));
			mImageView = (ImageView) view.findViewById(GlobalApplication
					.getResourcesId("image_view"));
			mImageView2 = (ImageView) view.findViewById(GlobalApplication
					.getResourcesId("image_view2"));
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.d("ImageViewHolder", "onClick--> position = "
							+ getAdapterPosition());
				}
			});
		}
	}
	
	public static class ContentViewHolder extends RecyclerView.ViewHolder {
		ImageView mImageView;
		TextView mTextView;
		CardView mCardView;

		ContentViewHolder(View view) {
			super(view);
			mTextView = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_view"));
			mImageView = (ImageView) view.findViewById(GlobalApplication.getResourcesId("image_view"));
			mCardView = (CardView) view.findViewById(GlobalApplication.getResourcesId("card_bg"));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.d("ImageViewHolder", "onClick--> position = "	+ getAdapterPosition());
					
					VodIPTV activity = (VodIPTV) TypeFragment.instance().getActivity();
					// Acts only when the tapped group differs from VodIPTV.gid and the video list
					// is not loading; taps on the current group or during a load are ignored. The
					// click position indexes the group array directly because there are no header
					// rows.
					if(VodIPTV.gid != GlobalApplication.getInstance().getVodGroupList()[getAdapterPosition()].gid && !VideoListFragment.instance().isLoadingData){
						if(VideoListFragment.instance().mIsScrolling){
							// Halts an ongoing scroll of the video list before switching groups.
							// While that list scrolls, TypeFragment also blocks touches on this
							// list.
							VideoListFragment.instance().mRecyclerView.stopScroll();
						}
						((VodIPTV) TypeFragment.instance().getActivity()).setGroup(getAdapterPosition());
						TypeFragment.refreshStatus(); // marks the new group
						// Runs after setGroup and the redraw, so the new group is in place before
						// the video list is reinitialised.
						VideoListFragment.instance().init();
					}
				}
			});
		}
	}
	
	public static class BottomViewHolder extends RecyclerView.ViewHolder {
		ImageView mImageView;
		TextView mTextView;

		BottomViewHolder(View view) {
			super(view);		
			mTextView = (TextView) view.findViewById(GlobalApplication
					.getResourcesId("text_view"));
			mImageView = (ImageView) view.findViewById(GlobalApplication
					.getResourcesId("image_view"));
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.d("ImageViewHolder", "onClick--> position = "
							+ getPosition());
				}
			});
		}
	}
	
	/**
	 * Shows a cached drawable immediately, or clears the view until the asynchronous load
	 * finishes. The callback compares the view's tag with key, so a stale download never replaces
	 * the picture of a rebound card.
	 */
	private void loadImage(final String url,final String key, final ImageView iv) {
		Drawable cacheImage = GlobalApplication.getInstance().getAsyncImageLoader().loadDrawable(url, key,new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				if(iv.getTag().equals(key)){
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

}
