/*
 * Binds a RecyclerView list of JVideo items placed after mHeaderCount header rows, mapping adapter
 * position p to mListData index p - mHeaderCount. Header rows show a fixed string, content rows
 * show description, title, optional credits, a cover image and a new badge, and footer rows hide
 * their text. Tapping a content row takes the video at the tapped position from
 * VideoListFragment's list and opens VideoDetial with it, passing that position as "id".
 */
package com.jp.iptv.ui.vod;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.ui.BaseMultipleItemAdapter;

import java.util.ArrayList;

public class VideoListAdapter extends BaseMultipleItemAdapter{
	/**
	 * Kept by reference from the constructor, so getContentItemCount reflects the list's size at
	 * each call.
	 */
	public ArrayList<JVideo> mListData;// data of grid
	
	public VideoListAdapter(Context context,int headerCount,ArrayList<JVideo> mListData){
		super(context);
		mHeaderCount = headerCount;
		mBottomCount = 0;
		this.mListData = mListData;
	}
	
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    	// The holder type picks the binding; content rows index mListData with position minus
    	// mHeaderCount, e.g. with one header, adapter position 3 shows item 2.
    	if(holder instanceof  HeaderViewHolder){
    		((HeaderViewHolder)holder).mTextView.setText(GlobalApplication.getResourcesString("jpiptv_live_hot"));
    	}else if(holder instanceof  ContentViewHolder){
    		((ContentViewHolder)holder).mTextView.setText(mListData.get(position-mHeaderCount).des);
    		((ContentViewHolder)holder).text_title.setText(mListData.get(position-mHeaderCount).title);
    		
    		// Credits are shown only when non-empty; visibility is set both ways because a
    		// recycled holder may still carry the previous row's state.
    		if(mListData.get(position-mHeaderCount).credits.length() > 0){
    			((ContentViewHolder)holder).text_credits.setText(mListData.get(position-mHeaderCount).credits);
    			((ContentViewHolder)holder).text_credits.setVisibility(View.VISIBLE);
    		}else
    			((ContentViewHolder)holder).text_credits.setVisibility(View.GONE);
    		
    		// The cover view is tagged with its URL before loading, so a download finishing after
    		// the holder is reused does not replace the newer row's image.
    		String u_pic = mListData.get(position-mHeaderCount).photo;
    		((ContentViewHolder)holder).mImageView.setTag(u_pic);
    		this.loadImage(u_pic, u_pic, ((ContentViewHolder)holder).mImageView);
    		if(mListData.get(position-mHeaderCount).isNew == 1){
    			((ContentViewHolder)holder).mImageNew.setVisibility(View.VISIBLE);
    		}else
    			((ContentViewHolder)holder).mImageNew.setVisibility(View.GONE);
    	}else if(holder instanceof  BottomViewHolder){
    		((BottomViewHolder)holder).mTextView.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent) {
        return new HeaderViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid_live_header"), parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        return new ContentViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_list_vod"), parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateBottomView(ViewGroup parent) {
        // Footer rows reuse the item_image layout; onBindViewHolder hides their text.
        return new BottomViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_image"), parent, false));
    }

    @Override
    public int getContentItemCount() {
        // Counts only the videos; header and footer counts are held separately in mHeaderCount and
        // mBottomCount.
        return mListData.size();
    }

    /**
     * Holds views from the header layout; only mTextView is bound, and clicks only log the
     * position.
     */
    public static class HeaderViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextView;
        
        ImageView mImageView2;
        TextView mTextView2;

        HeaderViewHolder(View view) {

            super(view);
            mTextView = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_view"));
            mTextView2 = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_view2"));
            mImageView = (ImageView) view.findViewById(GlobalApplication.getResourcesId("image_view"));
            mImageView2 = (ImageView) view.findViewById(GlobalApplication.getResourcesId("image_view2"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d("ImageViewHolder", "onClick--> position = " + getAdapterPosition());
                }
            });
        }
    }

    public static class ContentViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        ImageView mImageView,mImageNew;
        TextView mTextView,text_title,text_credits;

        ContentViewHolder(View view) {

            super(view);
            mTextView = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_view"));
            text_title = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_title"));
            text_credits = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_credits"));
            mImageView = (ImageView) view.findViewById(GlobalApplication.getResourcesId("image_view"));
            mImageNew = (ImageView) view.findViewById(GlobalApplication.getResourcesId("image_new"));
            // A click reads the video from VideoListFragment.instance().mListData at the adapter
            // position and passes that position as the "id" extra. VideoDetial finishes unless it
            // gets an id other than -1.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	JVideo jv = VideoListFragment.instance().mListData.get(getAdapterPosition());
                	LogUtil.d("ImageViewHolder", "onClick--> position = " + getAdapterPosition());
                	Intent intent = new Intent();
                	Bundle b = new Bundle();
					b.putInt("id", getAdapterPosition());
                	intent.putExtras(b);
                    intent.putExtra("data", jv);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(VideoListFragment.instance().getActivity(),VideoDetial.class);
                    VideoListFragment.instance().getActivity().startActivity(intent);
                }
            });
        }
    }
    public static class BottomViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextView;

        BottomViewHolder(View view) {

            super(view);
            mTextView = (TextView) view.findViewById(GlobalApplication.getResourcesId("text_view"));
            mImageView = (ImageView) view.findViewById(GlobalApplication.getResourcesId("image_view"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d("ImageViewHolder", "onClick--> position = " + getAdapterPosition());
                }
            });
        }
    }
    /**
     * Uses the same cache-then-callback pattern as VideoDetial.loadImage: the cached drawable or
     * the loading placeholder is shown now, and the callback applies the image only if the tag
     * still equals key.
     */
    private void loadImage(String url,String key,final  ImageView iv) {
		Drawable cacheImage = GlobalApplication.getInstance().getAsyncImageLoader().loadDrawable(url, key, new AsyncImageLoader.ImageCallback() {
	        @Override
	        public void imageLoaded(Drawable imageDrawable) {
	        	if(iv.getTag().equals(key))
	        		iv.setImageDrawable(imageDrawable);
	        }
	   });
	   if(cacheImage != null)
	   {
		   iv.setImageDrawable(cacheImage);
	   }
	   else
		   iv.setImageResource(GlobalApplication.getResourcesDrawable("loading"));
	}
}
