/*
 * Binds the global channel data from GlobalApplication to rows of three kinds: an optional header
 * showing the current channel, one content row per channel group, and bottom rows, whose count is
 * set to zero here. onBindViewHolder fills each holder, turning an adapter position into a group
 * index by subtracting the header count. A click opens LiveIPTV with a group id in the "group"
 * extra, started from the activity of LiveFragment.instance(). When the channel list is empty, a
 * content click first calls wistEntrance and opens the screen only on success. Icons load through
 * loadImage, which relies on the view's tag to drop late results.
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
import android.widget.TextView;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.listener.EventListener;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.ui.BaseMultipleItemAdapter;
import com.jp.iptv.ui.live.LiveIPTV;

public class LiveListAdapter extends BaseMultipleItemAdapter {

    /**
     * Static because the holder classes are static and hold no adapter reference; the context of
     * the last constructed adapter is used for their toasts and the TextView passed to
     * wistEntrance.
     */
    static Context mContext;
    /**
     * Static copies for the header and bottom holders' logs. Every adapter instance shares them,
     * and the last one constructed wins; a content row keeps the count of the adapter that bound it.
     */
    static int mHeader = 0;
    static int mBottom = 0;
    /**
     * The header exists only when the "last_time_choose" setting is non-zero and getItemCount() is
     * non-zero; getItemCount() is evaluated while mHeaderCount is still 0. For example, with the
     * setting at 5 and a non-zero count, mHeaderCount becomes 1 and group 0 sits at position 1.
     */
    public LiveListAdapter(Context context) {
        super(context);
        mContext = context;
        mHeaderCount = 0;

        if (GlobalApplication.getInstance().getSettings().getInt("last_time_choose", 0) != 0
            && getItemCount() != 0) {
            mHeaderCount++;
        }
        mBottomCount = 0;

        // Copies the counts into statics so the static holder classes can read them in their click
        // logs.
        mHeader = mHeaderCount;
        mBottom = mBottomCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        return new ContentViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid"), parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent) {
        return new HeaderViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid_live_header"), parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateBottomView(ViewGroup parent) {
        return new BottomViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_item_grid_live_bottom"), parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {

            // Binds the header only when ChannelIndex is inside the channel list; otherwise the
            // holder keeps whatever it last showed.
            if (GlobalApplication.getInstance().ChannelIndex
                    < GlobalApplication.getInstance().getChannelList().size()) {

                final ImageView iv = ((HeaderViewHolder) holder).mImageView;
                // The tag must be set before loadImage, because the load callback compares it with
                // the key to decide whether to draw.
                iv.setTag(GlobalApplication.getInstance().getChannelNow().icon);
                loadImage(GlobalApplication.getInstance().getChannelNow().icon,
                        GlobalApplication.getInstance().getChannelNow().icon, iv);
                ((HeaderViewHolder) holder).mTextView2.setText(
                        GlobalApplication.getInstance().getChannelNow().chname);
                ((HeaderViewHolder) holder).mImageView2.setImageBitmap(null);
            }
        } else if (holder instanceof ContentViewHolder) {
            ((ContentViewHolder) holder).header = mHeaderCount;

            ((ContentViewHolder) holder).mTextView.setText(
                    GlobalApplication.getInstance().getChannelGroupList()[position - mHeaderCount].name);

            // position - mHeaderCount gives the group index; with one header, position 3 reads
            // group 2. A group with an icon shows only the image, and a group without one shows
            // only its name.
            if (GlobalApplication.getInstance().getChannelGroupList()[position - mHeaderCount].icon != null) {
                final ImageView iv = ((ContentViewHolder) holder).mImageView;
                iv.setTag(GlobalApplication.getInstance().getChannelGroupList()[position - mHeaderCount].icon);

                loadImage(GlobalApplication.getInstance().getChannelGroupList()[position - mHeaderCount].icon,
                        GlobalApplication.getInstance().getChannelGroupList()[position - mHeaderCount].icon, iv);
                ((ContentViewHolder) holder).mImageView.setVisibility(View.VISIBLE);
                ((ContentViewHolder) holder).mTextView.setVisibility(View.GONE);
            } else {
                ((ContentViewHolder) holder).mImageView.setVisibility(View.GONE);
                ((ContentViewHolder) holder).mTextView.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof BottomViewHolder) {

            ((BottomViewHolder) holder).mImageView.setVisibility(View.GONE);
            ((BottomViewHolder) holder).mTextView.setText(GlobalApplication.getResourcesString("jpiptv_live_all"));

        }
    }

    @Override
    public int getContentItemCount() {
        // The content count is the length of the global group array, read on each call, so it
        // follows that array after notifyDataSetChanged.
        return GlobalApplication.getInstance().getChannelGroupList().length;
    }

    /**
     * Clicking the header always opens LiveIPTV with group 0, whichever channel it shows.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView,mTextView2;
        ImageView mImageView,mImageView2;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view"));
            mTextView2 = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view2"));
            mImageView = (ImageView) itemView.findViewById(GlobalApplication.getResourcesId("image_view"));
            mImageView2 = (ImageView) itemView.findViewById(GlobalApplication.getResourcesId("image_view2"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The logged position subtracts the static mHeader, which belongs to the last
                    // constructed adapter.
                    LogUtil.d("ImageViewHolder", "onClick--> position = " + (getAdapterPosition() - mHeader));
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putInt("group", 0);
                    intent.putExtras(b);
                    // With FLAG_ACTIVITY_CLEAR_TOP, a LiveIPTV already in the task is brought
                    // forward and the activities above it are closed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Reaches the activity through the static fragment reference set in
                    // LiveFragment.onCreate, since the holder has no context of its own.
                    intent.setClass(LiveFragment.instance().getActivity()  , LiveIPTV.class);
                    LiveFragment.instance().getActivity().startActivity(intent);
                }
            });
        }
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        ImageView mImageView;
        int header; // the header count of the adapter that bound this row

        ContentViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view"));
            mImageView = (ImageView) itemView.findViewById(GlobalApplication.getResourcesId("image_view"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d("ImageViewHolder", "onClick--> position = " + (getAdapterPosition() - header));
                    // With channels already loaded, the group screen opens at once; otherwise
                    // wistEntrance runs first and the listener below decides what follows.
                    if (GlobalApplication.getInstance().getChannelList().size()  > 0) {

                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    // Subtracting header gives the group index; with a header, position 1 is
                    // group 0.
                    b.putInt("group",  GlobalApplication.getInstance().getChannelGroupList()[getAdapterPosition() - header].gid);
                    intent.putExtras(b);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(LiveFragment.instance().getActivity()  , LiveIPTV.class);
                    LiveFragment.instance().getActivity().startActivity(intent);
                    }else{
                        // Only success opens the group screen; offLine and backError show a
                        // connection-error toast, and fail, backSuccess and loginSuccess do
                        // nothing.
                        EventListener eventListener = new EventListener() {
                            @Override
                            public void fail() {

                            }
                            @Override
                            public void offLine() {
                                Toast.makeText(mContext, GlobalApplication.getResourcesString("connection_error")
                                        , Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void success() {
                                Intent intent = new Intent();
                                Bundle b = new Bundle();
                                // getAdapterPosition is read when success fires, not when the row
                                // was clicked, so the group index follows the row's position at
                                // that later moment.
                                b.putInt("group",  GlobalApplication.getInstance().getChannelGroupList()[getAdapterPosition() - header].gid);
                                intent.putExtras(b);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(LiveFragment.instance().getActivity()  , LiveIPTV.class);
                                LiveFragment.instance().getActivity().startActivity(intent);
                            }
                            @Override
                            public void backSuccess(String msg) {
                            }
                            @Override
                            public void backError(String msg) {
                                Toast.makeText(mContext, GlobalApplication.getResourcesString("connection_error")
                                        , Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void loginSuccess(String bid, String code) {

                            }
                        };
                        // The listener is handed over with the fragment's activity and a new
                        // TextView built from the static context.
                        GlobalApplication.getInstance().wistEntrance(eventListener
                        , LiveFragment.instance().getActivity(),new TextView(mContext));

                    }
                }
            });
        }
    }

    /**
     * Like the header, the bottom row always opens LiveIPTV with group 0.
     */
    public static class BottomViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        ImageView mImageView;

        BottomViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view"));
            mImageView = (ImageView) itemView.findViewById(GlobalApplication.getResourcesId("image_view"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d("ImageViewHolder", "onClick--> position = " + (getAdapterPosition() - mHeader));
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putInt("group", 0);
                    intent.putExtras(b);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(LiveFragment.instance().getActivity()  , LiveIPTV.class);
                    LiveFragment.instance().getActivity().startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows a cached drawable at once when loadDrawable returns one; otherwise shows the "loading"
     * placeholder and leaves the callback to set the image later. Callers set the view's tag to
     * the key first, so the callback can tell whether the view still wants this image.
     */
    private void loadImage(String url,final String key,final ImageView iv)
    {
        Drawable cacheImage = GlobalApplication.getInstance().getAsyncImageLoader().loadDrawable(url, key, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                // A recycled view may have been rebound before the download ends: a row bound to
                // icon A and rebound to icon B has tag B, so when A arrives it is ignored.
                if( iv.getTag().equals(key)) {
                    iv.setImageDrawable(imageDrawable);
                }
            }
        });
        if(cacheImage != null)
        {
            iv.setImageDrawable(cacheImage);
        }
        else
        {
            iv.setImageResource(GlobalApplication.getResourcesDrawable("loading"));
        }
    }
}
