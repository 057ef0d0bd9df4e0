/*
 * Shows the about us screen through the CustomTitleActivity hooks. It supplies a custom title bar
 * whose left button closes the activity, plus a content view inflated from a layout, and no
 * fragment.
 */
package com.obrilia.app.activity;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrilia.app.R;
import com.quasadex.app.activity.CustomTitleActivity;

public class AboutusActivity extends CustomTitleActivity {

    @Override
    protected View getMainTitle() {
        // Inflated without a parent, so layout_ attributes on the layout's root are not applied.
        View title = LayoutInflater.from(this).inflate(R.layout.title_custom_layout, null);
        View button = title.findViewById(R.id.title_custom_leftbutton1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) title.findViewById(R.id.title_custom_title);
        titleText.setText(R.string.aboutus);
        return title;
    }

    @Override
    protected View getContentView() {
        return LayoutInflater.from(this).inflate(R.layout.activity_aboutus_layout, null);
    }

    @Override
    protected Fragment getContentFragment() {
        // Content comes only from getContentView, so no fragment is supplied.
        return null;
    }
}
