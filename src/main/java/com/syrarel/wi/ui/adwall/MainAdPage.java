/*
 * Shows one ad's page number and image from the ad wall's intent extras. With no extras it shows
 * page 0 and no image.
 */
package com.syrarel.wi.ui.adwall;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jp.iptv.tools.AsyncImageLoader;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.interfaces.BaseActivity;

/**
 * One ad's page, opened from the ad wall with the ad's "subNo" and its image URL "img".
 */
public class MainAdPage extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.main_ad_page;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getInt also gives 0 when the key is absent, so a missing "subNo" shows as page 0 in the
        // ad_page_number format.
        int subNo = extras == null ? 0 : extras.getInt("subNo");
        String img = extras == null ? null : extras.getString("img");
        ((TextView) findViewById(R.id.ad_sub_no)).setText(getString(R.string.ad_page_number, subNo));
        final ImageView image = (ImageView) findViewById(R.id.ad_image);
        if (img != null && img.length() > 0) {
            // The URL serves both as the loader's first argument and as its address. The callback
            // sets the image once loading finishes, and a non-null return is shown at once below.
            Drawable cached = GlobalContext.getInstance().getLoader().loadDrawable(img, img, new AsyncImageLoader.ImageCallback() {
                public void imageLoaded(Drawable d) {
                    image.setImageDrawable(d);
                }
            });
            if (cached != null)
                image.setImageDrawable(cached);
        }
    }
}
