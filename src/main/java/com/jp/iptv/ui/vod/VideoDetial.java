/*
 * Shows the details of one video-on-demand title and a grid of episode buttons that open the
 * player. onCreate takes a JVideo from the saved state or the launching intent, then starts a
 * background thread running init. init posts the video number to the server, refreshes the JVideo
 * fields, fills imgP, imgL and mEpisodeData, and decides showEno and showTitle. It then sends
 * message 1 to myHandler, created on the main thread, so initView builds the views there only
 * after all those fields are set. Images come through the shared AsyncImageLoader, with views
 * tagged by URL so late callbacks are ignored.
 */
package com.jp.iptv.ui.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Episode;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import me.relex.circleindicator.CircleIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetial extends ActionBarActivity{

	ScrollView scroll_detial;
	/**
	 * Static, so it keeps the last "id" extra read in onCreate across instances; -1 means none was
	 * given.
	 */
	public static int myid = -1;
	ViewPager viewPager;
	CircleIndicator mCircleIndicator;
	JVideo mJVideo;
	TextView txt_des,txt_credits;
	public ArrayList<Episode> mEpisodeData;
	LinearLayout eps_table;
	String[] imgP,imgL;
	/**
	 * Chosen by init from the episode list: showEno puts the episode number on each button and
	 * showTitle the episode title; initView also uses them to pick how many buttons go in a row.
	 */
	boolean showEno = false,showTitle = true;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 啟動左上角app icon
		if(getSupportActionBar() != null){
			getSupportActionBar().show();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if(getActionBar() != null){
			getActionBar().show();
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(GlobalApplication.getResourcesLayout("video_detial"));
		
		viewPager = (ViewPager)findViewById(GlobalApplication.getResourcesId("img_top"));
		mCircleIndicator = (CircleIndicator)findViewById(GlobalApplication.getResourcesId("img_top_circle"));
		txt_des = (TextView)findViewById(GlobalApplication.getResourcesId("txt_des"));
		txt_credits = (TextView)findViewById(GlobalApplication.getResourcesId("txt_credits"));
		eps_table = (LinearLayout)findViewById(GlobalApplication.getResourcesId("eps_table"));
		scroll_detial = (ScrollView)findViewById(GlobalApplication.getResourcesId("scroll_detial"));
		
		// After recreation the JVideo saved in onSaveInstanceState is reused and the details are
		// fetched again; getVideo returns its reply synchronously, so the call runs on a separate
		// thread.
		if(savedInstanceState != null){
			mJVideo = (JVideo) savedInstanceState.get("mJVideo");
			new Thread(new Runnable(){

				@Override
				public void run() {
					init();
				}
			}).start();
		}else if(getIntent() != null && getIntent().getExtras() != null && (myid = getIntent().getExtras().getInt("id", -1)) != -1){
			mJVideo = getIntent().getParcelableExtra("data");
			new Thread(new Runnable(){

				@Override
				public void run() {
					init();
				}
			}).start();
		}else{
			this.finish();
		}
	}

	@SuppressLint("NewApi")
	public void initView() {
		// The pager only gets an adapter when imgL has entries, and the dot indicator is hidden
		// unless there are at least two pages to switch between.
		if(imgL.length > 0){
			viewPager.setAdapter(new HorizontalPagerAdapter(this, imgL));
		}
			if(imgL.length > 1)
				mCircleIndicator.setViewPager(viewPager);
			else
				mCircleIndicator.setVisibility(View.GONE);

		txt_des.setText(mJVideo.des);
		if(mJVideo.credits.length() > 0)
			txt_credits.setText(mJVideo.credits);
		else
			txt_credits.setVisibility(View.GONE);
		
		// The first imgP image becomes the scroll view's background at alpha 50 out of 255; a
		// cached image is applied right away, otherwise the callback applies it only if the tag
		// still matches the key.
		if(imgP.length > 0){
			final ScrollView iv = scroll_detial;
			final String key = imgP[0];
			scroll_detial.setTag(key);
			Drawable cacheImage2 = GlobalApplication.getInstance().getAsyncImageLoader().loadDrawable(key, key, new AsyncImageLoader.ImageCallback() {
		        @Override
		        public void imageLoaded(Drawable imageDrawable) {
		        	if(imageDrawable != null && iv.getTag().equals(key)){
		        		imageDrawable.setAlpha(50);
		        		iv.setBackground(imageDrawable);
		        	}
		        }
		   });
		   if(cacheImage2 != null)
		   {
			   cacheImage2.setAlpha(50);iv.setBackground(cacheImage2);
		   }
		}
		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle(mJVideo.title);
		}
		if(getActionBar() != null){
			getActionBar().setTitle(mJVideo.title);
		}
		// Buttons per row: 3 by default, 4 when only numbers are shown, 1 when the first episode
		// has eno 0; a single episode always shows its title without a number.
		int showRow = 3;
		if(mEpisodeData.size() == 1){
			showEno = false;
			showTitle = true;
		}
		if(showEno && !showTitle)
			showRow = 4;
		
		// 開始動態生成選集
		LinearLayout nowTableRow = null;
		if(mEpisodeData.size() > 0){
			// With eno 0 each row holds one button, and that button is labelled with the
			// jpiptv_vod_look_now string instead of a number or title.
			if(mEpisodeData.get(0).eno == 0){
				showRow = 1;
			}
			int rowCount = 0;
			// make episode here
			for(int i = 0;i < mEpisodeData.size();i++){
				// A new horizontal row starts every showRow buttons, e.g. with showRow 3 and 7
				// episodes, rows start at i = 0, 3 and 6.
				if(i % showRow == 0){
					nowTableRow = new LinearLayout(this);
					nowTableRow.setOrientation(LinearLayout.HORIZONTAL);
					
					eps_table.addView(nowTableRow);
					rowCount++;
				}
				View eps = LayoutInflater.from(this).inflate(GlobalApplication.getResourcesLayout("jpiptv_vod_e_button"), null);
				final Button showBtn = (Button)eps.findViewById(GlobalApplication.getResourcesId("btn_txt"));
				final ImageView showNew = (ImageView)eps.findViewById(GlobalApplication.getResourcesId("btn_new"));
				// The tag holds the episode index so the click handler can find the episode in
				// mEpisodeData.
				showBtn.setTag(i);
				showBtn.setTextColor(Color.WHITE);
				// Label is the eno, the title, or "eno.title" when both flags are set, e.g. eno 5
				// and title "Pilot" give "5.Pilot".
				String showText = "";
				if(showEno)
					showText += mEpisodeData.get(i).eno;
				if(showTitle){
					if(showEno){
						showText +=".";
					}
					showText += mEpisodeData.get(i).title;
				}
				if(mEpisodeData.get(i).isNew == 1){
					showNew.setVisibility(View.VISIBLE);
				}else
					showNew.setVisibility(View.GONE);
					
				if(showRow == 1)
					showBtn.setText(getString(GlobalApplication.getResourcesString("jpiptv_vod_look_now")));
				else
					showBtn.setText(showText);
				showBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Playback starts only when Util.getSecCode() is non-empty; otherwise a
						// toast with the jpiptv_vod_not_reg string is shown.
						if(Util.getSecCode().length() != 0){
							// VideoPlay receives the episode index, that episode's getQuilityUrl
							// result, showEno, the video and the whole episode list.
							final  int tag = (Integer)v.getTag();
							Intent intent = new Intent();
				        	Bundle b = new Bundle();
				        	b.putBoolean("showEno", showEno);
							b.putInt("tag", tag);
							b.putString("url", mEpisodeData.get(tag).getQuilityUrl());
				        	intent.putExtras(b);
				            intent.putExtra("mJVideo", mJVideo);
							intent.putExtra("mEpisodeData", mEpisodeData);
				            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            intent.setClass(VideoDetial.this,VideoPlay.class);
				            VideoDetial.this.startActivity(intent);
						}else{
							Toast.makeText(VideoDetial.this,getString(GlobalApplication.getResourcesString("jpiptv_vod_not_reg")),Toast.LENGTH_LONG).show();
						}
					}
					
				});
				
				nowTableRow.addView(eps);
				// Weight 1 on every button shares the row width equally; the cast works because
				// addView gives a view inflated without a parent default LinearLayout params.
				LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams)eps.getLayoutParams();
				ly.weight = 1;
				eps.setLayoutParams(ly);
			}
			// 沒關係...用空白充個數
			int fullSize = mEpisodeData.size() % showRow;
			if(fullSize != 0 && mEpisodeData.size() != fullSize){
				for(int i = 0;i < showRow - fullSize;i++){
					View eps = LayoutInflater.from(this).inflate(GlobalApplication.getResourcesLayout("jpiptv_vod_e_button"), null);
					nowTableRow.addView(eps);
					LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams)eps.getLayoutParams();
					ly.weight = 1;
					eps.setLayoutParams(ly);
					eps.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public void init(){
		// An empty reply (also what getVideo returns after an exception), a reply of "-1" or a
		// JSON error leaves the views unbuilt, because message 1 is then never sent.
		String data = getVideo(String.valueOf(mJVideo.vid));
		if(data != null && data.length() > 0 && !"-1".equals(data)){
			try {
				JSONObject jo = new JSONObject(data);
				// 更新一次資料
				mJVideo.title = jo.getString("title");
				mJVideo.des = jo.getString("desc");
				mJVideo.credits = jo.getString("credits");
				mJVideo.expiration = jo.getLong("expiration");
				mJVideo.available = jo.getLong("available");
				
				JSONArray photoP = jo.getJSONArray("photoP");
				JSONArray photoL = jo.getJSONArray("photoL");
				imgP = Util.getJSONArrayToStringArray(photoP);
				imgL = Util.getJSONArrayToStringArray(photoL);
				mEpisodeData = new ArrayList<Episode>();

				Episode temp;
				JSONArray videos = jo.getJSONArray("videos");
				// 用來判斷要不要用title,showEno
				String f1 = null,f2 = null,end = null;
				// The first two characters of the first, second and last titles are compared; if
				// all match, titles are hidden, e.g. "EP01", "EP02", "EP10" all start with "EP",
				// so showTitle becomes false. With one video all three come from the same title,
				// but initView resets both flags in that case.
				int check1 = -1,secondCheck = -1;
				for(int i = 0;i < videos.length();i++){
					temp = new Episode(videos.getJSONObject(i));
					if(i == 0){
						f1 = end = f2 = temp.title.substring(0, Math.min(2, temp.title.length()));
						check1 = temp.eno;
					}else if(i == 1){
						f2 = end = temp.title.substring(0, Math.min(2, temp.title.length()));
						secondCheck = temp.eno;
					}else if(i == videos.length() - 1){
						end = temp.title.substring(0, Math.min(2, temp.title.length()));
					}
					mEpisodeData.add(temp);
				}
				if(f1 != null && f1.equals(f2) && f1.equals(end))
					showTitle = false;
				// 看剩下的兩個是否都是同集數，避免第一個漏集的情形
				if(check1 != -1 && (check1 != secondCheck || !showTitle)){
					showEno = true;
				}
				// Hands over to the main thread; every field initView reads has been assigned
				// before this message is sent.
				myHandler.sendEmptyMessage(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends sec, im and no as parallel key and value arrays in one POST and returns the raw reply;
	 * any exception is printed and the initial empty string is returned.
	 */
	public static String getVideo(String vno){

		String sec = Util.getSecCode();
		String imei = GlobalApplication.imei;
		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		key.add(0,"sec");value.add(0,sec);
		key.add(1,"im");value.add(1,imei);
		key.add(2,"no");value.add(2,vno);
		
		
		String jsonString = "";
		try {
			jsonString = NetUtil.doPost("http://vod.example/api/getVideo", key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// message 1: episode data loaded, build the view
	Handler myHandler = new Handler(new Handler.Callback(){

		// The handler is built while the activity is constructed on the main thread, so it uses
		// that thread's Looper and initView runs on the UI thread.
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				VideoDetial.this.initView();
				break;
			}
			return false;
		}});
	/**
	 * Pages one image per imgL URL for the top ViewPager.
	 */
	class HorizontalPagerAdapter extends PagerAdapter {

		LayoutInflater mInfalInflater;
		private String[] imgUri;
		public HorizontalPagerAdapter(Activity context, String[] imgUri) {
			this.imgUri = imgUri;
			mInfalInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return imgUri.length;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh and added to the container; its ImageView is tagged with
			// its URL so loadImage ignores a result meant for another image.
			View pager = mInfalInflater.inflate(GlobalApplication.getResourcesLayout("item_page_image"), null);
			final ImageView photo = (ImageView) pager.findViewById(GlobalApplication.getResourcesId("image_view"));
			photo.setTag(imgUri[position]);
			loadImage(imgUri[position], imgUri[position], photo);
			container.addView(pager);
			return pager;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The cast requires the root of item_page_image to be a RelativeLayout; any other root
			// type would throw here.
			container.removeView((RelativeLayout) object);
		}
	
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the JVideo is saved; episodes and images are fetched again by init after
		// recreation.
		outState.putParcelable("mJVideo", mJVideo);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Shows a cached drawable at once, or the loading placeholder while the loader fetches; the
	 * callback swaps the image in only if the view's tag still equals key.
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
	/**
	 * Scales by the display density, e.g. 16 dp at density 2.0 gives 32 px; convertPixelToDp
	 * divides by the same density instead.
	 */
	public static float convertDpToPixel(float dp,Context context){
	    float px = dp * getDensity(context);
	    return px;
	}
	
	public static float convertPixelToDp(float px,Context context){
	    float dp = px / getDensity(context);
	    return dp;
	}
	
	public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }
	
}
