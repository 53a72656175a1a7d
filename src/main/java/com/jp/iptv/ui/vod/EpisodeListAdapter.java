/*
 * Shows the episode list of the current video as a RecyclerView adapter built on
 * BaseMultipleItemAdapter. Every row is read from the static VideoPlay.mEpisodeData list, so the
 * adapter holds no copy of its own. Binding writes each episode's label. Tapping a row stores the
 * new index on the VideoPlay activity, then plays that episode's URL either locally or over DLNA.
 */
package com.jp.iptv.ui.vod;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.ui.BaseMultipleItemAdapter;

public class EpisodeListAdapter extends BaseMultipleItemAdapter {

	public EpisodeListAdapter(Context context) {
		super(context);
		// With no header rows, positions serve directly as indexes into VideoPlay.mEpisodeData in
		// both binding and clicks; adding headers would shift every index by mHeaderCount.
		mHeaderCount = 0;
		mBottomCount = 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof HeaderViewHolder) {
			
		} else if(holder instanceof ContentViewHolder) {
			// The prefix appears only when VideoPlay.showEno is true: eno 3 with title "Pilot"
			// gives "3.Pilot", otherwise just "Pilot".
			String vod_name = ((VideoPlay.showEno == true ? VideoPlay.mEpisodeData.get(position).eno + "." : "") + VideoPlay.mEpisodeData.get(position).title);
			((ContentViewHolder)holder).mTextView.setText(vod_name);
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
		return new ContentViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_text"), parent, false));
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateBottomView(ViewGroup parent) {
		return new BottomViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_image"), parent, false));
	}

	@Override
	public int getContentItemCount() {
		// Row count follows the shared list on each call, so after that list changes the adapter
		// needs a notify call to match it.
		return VideoPlay.mEpisodeData.size();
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
		TextView mTextView;

		ContentViewHolder(View view) {
			super(view);
			mTextView = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_view"));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.d("ImageViewHolder", "onClick--> position = "	+ getAdapterPosition());
					// 设置播放地址
					if(((VideoPlay)VideoPlaybackFragment.instance().getActivity()).getIndex() != getAdapterPosition()){
						((VideoPlay)VideoPlaybackFragment.instance().getActivity()).setIndex(getAdapterPosition());	
						
						// Only reached when the tapped row differs from the stored index, so
						// tapping the episode already selected does nothing; the index is stored
						// before playback starts. In DLNA mode the same URL goes to the activity
						// instead of the fragment's player.
						if(!VideoPlay.isDlnaMode){
							VideoPlaybackFragment.instance().newPlay(VideoPlay.mEpisodeData
									.get(getAdapterPosition()).getQuilityUrl());
						}else{
							((VideoPlay)VideoPlaybackFragment.instance().getActivity()).playDlna(VideoPlay.mEpisodeData
									.get(getAdapterPosition()).getQuilityUrl());
						}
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
	 * Shows a cached drawable at once, or clears the view while the loader fetches it. The
	 * callback draws only if the view's tag still equals key, so a recycled view now bound to
	 * another item keeps its own picture. The caller must set the tag first.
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
