/*
 * Shows the favorites of one group in a list, and reads every row straight from the favorites list
 * that GlobalApplication keeps for gid, not from a list of its own. getView shows each channel's
 * number, name, icon and a radio button that reflects whether it is a favorite. Tapping a checked
 * button unfavorites the channel, saves it through DB and removes it from that shared list.
 * addItem, removeItem and changeItem edit the same shared list and do not redraw, so the caller
 * must call notifyDataSetChanged after them.
 */
package com.jp.iptv.ui.live;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Channel;
import com.jp.iptv.db.DB;
import com.jp.iptv.tools.AsyncImageLoader;

import java.util.ArrayList;

public class FavoritesListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Group key passed to every GlobalApplication favorites call; both the row count and each row
	 * come from the list stored under it.
	 */
	int gid = 0;


	public FavoritesListAdapter(Context context, ArrayList<Channel> channelList , int gid) {
		super();
		this.mContext = context;
		
		this.gid = gid;
	}

	@Override
	public int getCount() {
		// The count comes from GlobalApplication for this group, not from the channelList handed
		// to the constructor.
		return GlobalApplication.getInstance().getGroupFavoritesSize(gid);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		// Views are inflated and looked up once per row; recycled rows reuse the holder kept in
		// the view's tag.
		if(null == convertView){
			viewHolder=new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(GlobalApplication.getResourcesLayout("item_channel"),null);
			viewHolder.chNo = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("item_textNo"));
			
			viewHolder.icon = (ImageView) convertView.findViewById(GlobalApplication.getResourcesId("item_imageView"));
			viewHolder.chName = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("item_textView"));
			viewHolder.rbbtn = (RadioButton) convertView.findViewById(GlobalApplication.getResourcesId("item_radioButton"));
			viewHolder.chNow = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("item_textNow"));
			viewHolder.angel = (ImageView)convertView.findViewById(GlobalApplication.getResourcesId("item_angel"));
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}

		// The now-playing text and the extra image are hidden on every bind, so no row of this
		// list shows them, recycled or not.
		viewHolder.chNow.setVisibility(View.GONE);
		viewHolder.angel.setVisibility(View.GONE);
		
		// The channel number is shown with a trailing dot, e.g. chID 12 gives "12.".
		viewHolder.chNo.setText(String.valueOf(GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).chID)+".");
		viewHolder.chName.setText(GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).chname);

		// The icon URL is stored as the ImageView tag before loading, so loadImage's callback can
		// tell whether the view still belongs to this channel.
		viewHolder.icon.setTag(GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).icon);
		loadImage(GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).icon,GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).icon, viewHolder.icon);

		// The button mirrors isFavorires; a tap on an unchecked button does nothing, because
		// onClick acts only on checked rows.
		viewHolder.rbbtn.setChecked(GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).isFavorires);
		
		viewHolder.rbbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The holder is read from the tag of the button's parent view, not from the outer
				// viewHolder.
				ViewHolder vH = (ViewHolder)((View) v.getParent()).getTag();
				// Order matters: the flag and favorite number are cleared first, because
				// removeItem writes the channel to DB before dropping it from the list, and only
				// then are the rows redrawn.
				if (GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).isFavorires) {
					vH.rbbtn.setChecked(false);
					GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).isFavorires = false;
					GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position).favorite = 0;
					removeItem(GlobalApplication.getInstance().getGroupFavoritesList(gid).get(position));
					notifyDataSetChanged();
				}
			}
		});
		
		return convertView;
	}

	static final class ViewHolder { 
		TextView chNo;
		ImageView icon; 
		TextView chName; 
		RadioButton rbbtn;
		TextView chNow;
		ImageView angel;
	} 
	
	/**
	 * Moves the channel at index form to index to, where to counts positions in the list after the
	 * removal; e.g. [A,B,C] with form 0 and to 2 gives [B,C,A]. Only the in-memory order changes.
	 */
	public void changeItem(int form,int to){
		Channel c = GlobalApplication.getInstance().getGroupFavoritesList(gid).get(form);
		GlobalApplication.getInstance().getGroupFavoritesList(gid).remove(form);
		GlobalApplication.getInstance().getGroupFavoritesList(gid).add(to, c);
		
	}
	
	/**
	 * Appends c and sets favorite to its 1-based place: e.g. a list of 3 grows to 4 and c gets 4.
	 * It then saves c through a short-lived DB helper.
	 */
	public void addItem(Channel c){
		GlobalApplication.getInstance().getGroupFavoritesList(gid).add(c);
		c.favorite = GlobalApplication.getInstance().getGroupFavoritesList(gid).size();
		DB mydb=new DB(GlobalApplication.getInstance().getApplicationContext());
		mydb.updateChannelDetail(mydb.getWritableDatabase(), c);
		mydb.close();
	}
	
	/**
	 * Writes c's current fields before removing it, so the caller must set them first; the removal
	 * goes by object and drops the first element equal to c.
	 */
	public void removeItem(Channel c){
		DB mydb=new DB(GlobalApplication.getInstance().getApplicationContext());
		mydb.updateChannelDetail(mydb.getWritableDatabase(), c);
		mydb.close();
		GlobalApplication.getInstance().getGroupFavoritesList(gid).remove(c);
	}
	
	/**
	 * Shows a cached drawable at once, or else clears the view so a recycled row never keeps its
	 * previous icon. When the loader finishes later, the callback sets the image only if the
	 * view's tag still equals key.
	 */
	private void loadImage(String url,final String key,final ImageView iv) {
        Drawable cachedImage = GlobalApplication.getInstance().getAsyncImageLoader().loadDrawable(url,key, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
            	if(iv.getTag().equals(key)){
            		iv.setImageDrawable(imageDrawable);
            	}
            }
        });
        if (cachedImage != null) {
        	iv.setImageDrawable(cachedImage);
        }else{
        	iv.setImageDrawable(null);
        }
    }
}
