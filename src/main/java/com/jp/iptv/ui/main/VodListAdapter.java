/*
 * Builds a grid of video-on-demand groups, with an optional header row for resuming the last
 * watched video. The constructor decides whether the header exists from the saved last_vod_vid
 * setting. Binding the header shows the saved name and progress, then a background thread runs
 * initHeader, which fetches the video with getVideo, parses its episodes and picks the saved
 * episode. Tapping the header starts VideoPlay with that data; tapping a group opens VodIPTV for
 * it. State lives in static fields, so every adapter instance and every holder sees the same
 * values.
 */
package com.jp.iptv.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Episode;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import com.jp.iptv.ui.BaseMultipleItemAdapter;
import com.jp.iptv.ui.vod.VideoPlay;
import com.jp.iptv.ui.vod.VodIPTV;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodListAdapter extends BaseMultipleItemAdapter {

    /**
     * Static, so it holds the context of the most recently built adapter; header taps start
     * VideoPlay from it.
     */
    static Context mContext;
    
	public static class ContentViewHolder extends RecyclerView.ViewHolder {

		TextView mTextView;
		ImageView mImageView;
		
		ContentViewHolder(View view) {
			super(view);
			mTextView = (TextView)view.findViewById(GlobalApplication.getResourcesId("text_view"));
			mImageView = (ImageView)view.findViewById(GlobalApplication.getResourcesId("image_view"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Subtracting mHeader turns an adapter position into a group index: with a
					// header, position 1 maps to group 0.
					LogUtil.d("ImageViewHolder", "onClick--> position = " + (getAdapterPosition() - mHeader));
					Intent intent = new Intent();
		        	Bundle b = new Bundle();
		            b.putInt("group", GlobalApplication.getInstance().getVodGroupList()[ContentViewHolder.this.getAdapterPosition() - mHeader].gid);
		            intent.putExtras(b);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            // The activity comes from the VodFragment singleton, not from the clicked
		            // view.
		            intent.setClass(VodFragment.instance().getActivity(), VodIPTV.class);
		            VodFragment.instance().getActivity().startActivity(intent);
				}
			});
		}
	}

	public static class BottomViewHolder extends RecyclerView.ViewHolder {

		TextView mTextView;
		ImageView mImageView;
		
		BottomViewHolder(View view) {
			super(view);
			mTextView = (TextView)view.findViewById(GlobalApplication.getResourcesId("text_view"));
			mImageView = (ImageView)view.findViewById(GlobalApplication.getResourcesId("image_view"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Bottom rows only log their position when tapped.
					LogUtil.d("ImageViewHolder", "onClick--> position = " + getPosition());
				}
			});
		}
	}

	
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView mTextView;
		TextView mTextView2;
		ProgressBar ProgressBar;
		HeaderViewHolder(View view) {
			super(view);
			mTextView = (TextView)view.findViewById(GlobalApplication.getResourcesId("text_view"));
			mTextView2 = (TextView)view.findViewById(GlobalApplication.getResourcesId("text_view2"));
			ProgressBar = (ProgressBar)view.findViewById(GlobalApplication.getResourcesId("progress1"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LogUtil.d("ImageViewHolder", "onClick--> position = " + getAdapterPosition());
					String sec_code = Util.getSecCode();
					// A tap does nothing until a sec code exists and initHeader has published
					// mEpisodeData, because the episode URL and list come from it.
					if (sec_code.length() != 0 && mEpisodeData != null) { // its video loaded
						// CSK posts on its own thread and is not awaited, so the player starts at
						// once.
						CSK();
						Intent intent = new Intent();
			        	Bundle b = new Bundle();
				        b.putBoolean("showEno", showEno);
				        b.putInt("tag", index);
				        // index is the saved episode's position in mEpisodeData, chosen by
				        // initHeader.
				        b.putString("url", mEpisodeData.get(index).getQuilityUrl());
				        b.putInt("time", last_vod_time);
				        intent.putExtras(b);
				        intent.putExtra("mJVideo", mJVideo);
				        intent.putExtra("mEpisodeData", mEpisodeData);
				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.setClass(mContext, VideoPlay.class);
				        mContext.startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
     * 构造函数
     * 
     * @param context Context.
     */
    public VodListAdapter(Context context) {
    	super(context);
    	mContext = context;
    	// The header count is 1 only when a last video id was saved, otherwise 0.
    	mHeaderCount = 0;
    	if (GlobalApplication.getInstance().getSettings().getInt("last_vod_vid", 0) != 0)
    		mHeaderCount++;
        mBottomCount = 0;
        // Copied into static fields so the static holder classes can offset positions.
        mHeader = mHeaderCount;
        mBottom = mBottomCount;
    }

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
		if(viewholder instanceof HeaderViewHolder){
			String name = GlobalApplication.getInstance().getSettings().getString("last_vod_name", "");
			// Kept in a static field because the header tap later passes it as "time".
			last_vod_time = GlobalApplication.getInstance().getSettings().getInt("last_vod_time", 0);
			int last_vod_total = GlobalApplication.getInstance().getSettings().getInt("last_vod_total", 0);
			((HeaderViewHolder)viewholder).mTextView2.setText(name);
			// With no saved time, max 1 and progress 0 draw an empty bar.
			if (last_vod_time != 0){
				((HeaderViewHolder)viewholder).ProgressBar.setMax(last_vod_total);
				((HeaderViewHolder)viewholder).ProgressBar.setProgress(last_vod_time);
				((HeaderViewHolder)viewholder).ProgressBar.setEnabled(false);
				((HeaderViewHolder)viewholder).ProgressBar.setFocusable(false);
			}
			else{
				((HeaderViewHolder)viewholder).ProgressBar.setMax(1);
				((HeaderViewHolder)viewholder).ProgressBar.setProgress(0);
				((HeaderViewHolder)viewholder).ProgressBar.setEnabled(false);
				((HeaderViewHolder)viewholder).ProgressBar.setFocusable(false);
			}
			// initHeader makes a network call, so it runs off the main thread; each header bind
			// starts a new thread.
			new Thread(new Runnable() {
			    public void run() {
			        initHeader();
			    }
			}).start();				
		}
		else if(viewholder instanceof ContentViewHolder){
	        ((ContentViewHolder)viewholder).mTextView.setText(GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].name);
	        ((ContentViewHolder)viewholder).mImageView.setTag(GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].icon);
	        loadImage(GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].icon, GlobalApplication.getInstance().getVodGroupList()[position - mHeaderCount].icon, ((ContentViewHolder)viewholder).mImageView);
		}
		else if(viewholder instanceof BottomViewHolder){
			((BottomViewHolder)viewholder).mTextView.setVisibility(View.GONE);	
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup viewGroup) {
		return new HeaderViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid_vod_header"), viewGroup, false));
	}

	@Override
	public RecyclerView.ViewHolder onCreateContentView(ViewGroup viewGroup) {
		return new ContentViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid"), viewGroup, false));
	}

	@Override
	public RecyclerView.ViewHolder onCreateBottomView(ViewGroup viewGroup) {
		return new BottomViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_image"), viewGroup, false));
	}

	@Override
	public int getContentItemCount() {
		// Content rows come straight from the group array length.
		return GlobalApplication.getInstance().getVodGroupList().length;
	}

	/**
	 * Shows a cached drawable at once, or clears the view so a recycled row does not show an old
	 * image; the callback fills it in later only if the tag still equals key.
	 */
	private void loadImage(String url, final String key, final ImageView iv) {
		Drawable cacheImage = GlobalApplication.getInstance().getAsyncImageLoader().loadDrawable(url, key, new AsyncImageLoader.ImageCallback() {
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

	static int mHeader;
	static int mBottom;
	public void initHeader(){
		// Reloads only when nothing is cached or the saved video id has changed since the last
		// load.
		if ((mJVideo == null || mJVideo.vid != GlobalApplication.getInstance().getSettings().getInt("last_vod_vid", 0))) {
			mJVideo = new JVideo(GlobalApplication.getInstance().getSettings().getInt("last_vod_vid", 0));
			mEpisodeData = null;
			index = 0;
			showEno = false;
			showTitle = true;
			// getVideo returns an empty string after an exception, and "-1" is treated as a failed
			// result too.
			String result = getVideo(String.valueOf(mJVideo.vid));
			if (result != null && result.length() > 0 && !"-1".equals(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					mJVideo.title = jo.getString("title");
					mJVideo.des = jo.getString("desc");
					mJVideo.credits = jo.getString("credits");
					mJVideo.expiration = jo.getLong("expiration");
					mJVideo.available = jo.getLong("available");
					// Built apart and handed over whole once read, as the header's tap reads it.
					ArrayList<Episode> episodes = new ArrayList<Episode>();
					String fTitle = null, sTitle = null, lst = null;
					int fEno = -1, sEno = -1;
					int myNo = GlobalApplication.getInstance().getSettings().getInt("last_vod_Episode", 0);
					JSONArray videos = jo.getJSONArray("videos");
					for (int i = 0; i < videos.length(); i++) {
						Episode temp = new Episode(videos.getJSONObject(i));
						if (i == 0) {
							// The first two characters of a title serve as its prefix: "AB12"
							// gives "AB", and a one-character title stays whole.
							fTitle = temp.title.substring(0, Math.min(2, temp.title.length()));
							sTitle = fTitle;
							lst = fTitle;
							fEno = temp.eno;
						} else if (i == 1) {
							sTitle = temp.title.substring(0, Math.min(2, temp.title.length()));
							lst = sTitle;
							sEno = temp.eno;
						} else if (i == videos.length() - 1) {
							lst = temp.title.substring(0, Math.min(2, temp.title.length()));
						}
						// The last episode whose no equals the saved one wins; if none matches,
						// index stays 0.
						if (temp.no == myNo) {
							index = i;
						}
						episodes.add(temp);
					}
					// Titles are hidden when the first, second and last prefixes agree; with a
					// single video all three equal fTitle, so it is hidden.
					if (fTitle != null && fTitle.equals(sTitle) && fTitle.equals(lst)) {
						showTitle = false;
					}
					// Episode numbers show when the first two differ, e.g. eno 1 and 2, or when
					// titles are hidden; with one video sEno stays -1, so they show.
					if (fEno != -1 && (fEno != sEno || !showTitle)) {
						showEno = true;
					}
					mEpisodeData = episodes;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}   
			if (mEpisodeData == null) // not loaded: the next bind asks again
				mJVideo = null;
		}
		for (int i = 0, no = GlobalApplication.getInstance().getSettings().getInt("last_vod_Episode", 0); mEpisodeData != null && i < mEpisodeData.size(); i++)
			index = mEpisodeData.get(i).no == no ? i : index; // also when the last video is the same: its episode may have changed
	}

	/**
	 * Shared by the header tap and CSK, which read vid from it.
	 */
	static JVideo mJVideo = null;	
	/**
	 * Not static, unlike the other header fields, so each adapter instance keeps its own value.
	 */
	boolean showTitle = true;
    static int last_vod_time = 0;
    static int index = 0;
    static boolean showEno = false;
    /**
     * Volatile so the main thread's tap sees the list that initHeader assigns from a background
     * thread.
     */
    public static volatile ArrayList<Episode> mEpisodeData;
	/**
	 * Posts sec, im and no as parallel key and value arrays and returns the response text, or an
	 * empty string when the post throws.
	 */
	public static String getVideo(String vno){
		String resultXml = "";
		String sec_code = Util.getSecCode();
		String imei = GlobalApplication.imei;
		
		List<String> postKey = new ArrayList<String>();
		List<String> postValue = new ArrayList<String>();
	    postKey.add(0, "sec");
	    postValue.add(0, sec_code);
		postKey.add(1, "im");
		postValue.add(1, imei);
		postKey.add(2, "no");
		postValue.add(2, vno);	
	    try {
	    	resultXml = NetUtil.doPost("http://iptv.example/iptv/getVideo",
	    			postKey.toArray(new String[postKey.size()]), 
	    			postValue.toArray(new String[postValue.size()]),
	    			true);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	resultXml = "";
	    }
	    return resultXml;
	}
	
	/**
	 * Sends the same request as getVideo for the current mJVideo without waiting, and ignores the
	 * reply.
	 */
	public static void CSK(){	    
		new Thread(new Runnable() {
	    	public void run() {
			    String sec_code = Util.getSecCode();
				String imei = GlobalApplication.imei;
				
				List<String> postKey = new ArrayList<String>();
				List<String> postValue = new ArrayList<String>();
			    // sec is sent only when non-empty; appending at size() keeps keys and values at
			    // matching indexes either way.
			    if (sec_code.length() != 0){
				    postKey.add(postKey.size(), "sec");
				    postValue.add(postValue.size(), sec_code);
			    }
			    postKey.add(postKey.size(), "im");
			    postValue.add(postValue.size(), imei);
			    postKey.add(postKey.size(), "no");
			    postValue.add(postValue.size(), String.valueOf(mJVideo.vid));
			    NetUtil.doPost("http://iptv.example/iptv/getVideo",
			    		postKey.toArray(new String[postKey.size()]), 
			    		postValue.toArray(new String[postValue.size()]),
			    		false);
	    	}
	    }).start();
	}
}
