/*
 * Supplies a RecyclerView with one header row, ten text rows and one footer row, built on
 * BaseMultipleItemAdapter. Each of the three onCreate...View overrides builds the holder for one
 * kind of row, and onBindViewHolder fills a holder according to its class. Header and footer are
 * both inflated from the item_image layout and content rows from item_text, with view ids looked
 * up by name through GlobalApplication.
 */
package com.jp.iptv.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jp.iptv.GlobalApplication;

public class SampleAdapter extends BaseMultipleItemAdapter {

    /**
     * Ten entries give ten content rows; index 0 also provides the header text.
     */
    private String[] mTitles = {
            "aaaaaa", "bbbbbbb", "bbbbbbb", "bbbbbbb", "bbbbbbb",
            "bbbbbbb", "bbbbbbb", "bbbbbbb", "bbbbbbb", "bbbbbbb"
    };

    public SampleAdapter(Context context) {
        super(context);
        // One header row and one footer row; mHeaderCount also shifts content positions in
        // onBindViewHolder.
        mHeaderCount = 1;
        mBottomCount = 1;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).mTextView.setText(mTitles[0]);
        } else if (holder instanceof ContentViewHolder) {
            ((ContentViewHolder) holder).mTextView.setText(mTitles[position - mHeaderCount]);
        } else if (holder instanceof BottomViewHolder) {
        	((BottomViewHolder) holder).mTextView.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Holder for the header row; its click listener only logs the adapter position.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;

        ImageView mImageView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view"));
            mImageView = (ImageView) itemView.findViewById(GlobalApplication.getResourcesId("image_view"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ImageViewHolder", "onClick--> position = " + getPosition());
                }
            });
        }
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;

        ContentViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TextViewHolder", "onClick--> position = " + getPosition());
                }
            });
        }
    }
    
    /**
     * Holder for the footer row, built from the same item_image layout as the header.
     */
    public static class BottomViewHolder extends RecyclerView.ViewHolder{
    	
    	TextView mTextView;
    	
    	ImageView mImageView;
    	
    	BottomViewHolder(View itemView){
    		super(itemView);
    		 mTextView = (TextView) itemView.findViewById(GlobalApplication.getResourcesId("text_view"));
    		 mImageView = (ImageView) itemView.findViewById(GlobalApplication.getResourcesId("image_view"));
    		 itemView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     Log.d("ImageViewHolder", "onClick--> position = " + getPosition());
                 }
             });
    	}
    	
    }

	@Override
	public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent) {
		return new HeaderViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_image"), parent, false));
	}

	@Override
	public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
		return new ContentViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_text"), parent, false));
	}

	@Override
	public RecyclerView.ViewHolder onCreateBottomView(ViewGroup parent) {
		// The footer reuses the header's item_image layout, and onBindViewHolder then hides its
		// text.
		return new BottomViewHolder(mLayoutInflater.inflate(GlobalApplication.getResourcesLayout("item_image"), parent, false));
	}

	@Override
	public int getContentItemCount() {
		// The content row count equals the length of the title array, which is ten.
		return mTitles.length;
	}
}
