/*
 * Runs the about screen. It makes two text views' links tappable, shows a version label, and wires
 * two gestures on the icon. Short taps raise the per-instance `count`, and past ten they switch on
 * the shared `MainActivity.isDebug` flag. A long press asks the chat and call services to output
 * their logs. The layout, back button and title come from the `BaseActivity` hooks.
 */
package com.syrarel.wi.ui.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.chat.DQCService;
import com.dorranix.sdk.voip.DQCallService;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.Utility;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.main.MainActivity;

@SuppressLint("NewApi")
public class About extends BaseActivity {

    private ImageButton btnBack;
    private TextView txtTitle;

    @Override
    protected int getLayoutId() {
        return R.layout.about;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.actionbar_title_about;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);


        final TextView txt_service_option = (TextView) findViewById(R.id.txt_service_option);
        // Without `LinkMovementMethod`, links in this text would be drawn but taps on them would
        // not open anything.
        txt_service_option.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txt_privacy_policy = (TextView) findViewById(R.id.txt_privacy_policy);
        txt_privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txtVersion = (TextView) findViewById(R.id.version);
        // The shown text is the `app_version` label with the name from `Utility.getVersionName`
        // appended directly after it.
        txtVersion.setText(getString(R.string.app_version) + Utility.getVersionName(this));

        ImageView iv = (ImageView) findViewById(R.id.icon);
        // isDebug is static, so once debug mode is on, later About screens never attach the tap
        // counter.
        if (MainActivity.isDebug == false) {
            // Tapping the icon more than 10 times enables debug mode
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    count++;
                    // `count` runs 1, 2, … 11, so the eleventh tap is the first one that passes
                    // this test.
                    if (count > 10) {
                        // Dropping the listener makes the toast and the flag set happen once per
                        // screen.
                        v.setOnClickListener(null);
                        Toast.makeText(About.this, "...", Toast.LENGTH_LONG).show();
                        MainActivity.isDebug = true;
                    }
                }
            });
        }

        iv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DQCallService.outputLog();
                DQCService.outputLog();
                Toast.makeText(About.this, "Thank you very much", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so while the tap listener is
                // attached, releasing the finger also counts as a tap.
                return false;
            }
        });

    }
    /**
     * Because this is an instance field, each newly opened About screen starts counting again from
     * zero.
     */
    int count = 0;

}
