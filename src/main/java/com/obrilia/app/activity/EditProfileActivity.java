/*
 * Supplies a title bar with cancel and save and a MyProfileFragment set to editable as this
 * screen's content. The user mode is read from the intent, and 0 is used when the extra is absent.
 * Cancel only finishes. Save finds the fragment by tag and calls its saveInfo, so the saving
 * itself, and whatever follows it, happens in the fragment.
 */
package com.obrilia.app.activity;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrilia.app.R;
import com.obrilia.app.main.fragment.MyProfileFragment;
import com.quasadex.app.activity.CustomTitleActivity;

/**
 * Edit profile screen (artisans://editprofile, extra "usermode"): hosts MyProfileFragment in
 * editable mode; save sends the changed fields through the fragment, cancel closes.
 */
public class EditProfileActivity extends CustomTitleActivity {

    @Override
    protected View getMainTitle() {
        View title = LayoutInflater.from(this).inflate(R.layout.title_custom_text_layout, null);

        TextView text = (TextView) title.findViewById(R.id.title_custom_text_lefttext);
        text.setText(R.string.cancel);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        text = (TextView) title.findViewById(R.id.title_custom_text_righttext);
        text.setText(R.string.save);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CustomTitleActivity added the fragment under the tag "content".
                MyProfileFragment fragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("content");
                // The activity does not finish here; closing after a save is left to the fragment.
                fragment.saveInfo();
            }
        });

        text = (TextView) title.findViewById(R.id.title_custom_text_title);
        text.setText(R.string.title_editprofile);

        return title;
    }

    @Override
    protected View getContentView() {
        // The content comes from getContentFragment, so there is no plain view.
        return null;
    }

    @Override
    protected Fragment getContentFragment() {
        MyProfileFragment fragment = new MyProfileFragment();
        fragment.setEditable(true);
        // A caller that omits the extra gets user mode 0.
        fragment.setUserMode(getIntent().getIntExtra("usermode", 0));
        return fragment;
    }
}
