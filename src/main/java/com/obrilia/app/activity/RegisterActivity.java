/*
 * Registration screen with a back button that finishes it and a WebView that shows a registration
 * web page. The page URL carries the current account id and, when one is known, the last location.
 */
package com.obrilia.app.activity;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.obrilia.app.service.AccountService;
import com.quasadex.app.activity.CustomTitleActivity;
import com.quasadex.app.location.LocationService;

public class RegisterActivity extends CustomTitleActivity {
    @Override
    protected View getMainTitle() {
        View title = LayoutInflater.from(this).inflate(R.layout.title_custom_layout, null);

        // The back button only finishes this activity.
        View back = title.findViewById(R.id.title_custom_leftbutton1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) title.findViewById(R.id.title_custom_title);
        titleText.setText(R.string.register);

        return title;
    }

    @Override
    protected View getContentView() {
        WebView webview = new WebView(this);
        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // A wide viewport with zoom and narrow-column layout lets the page be shown at page width,
        // then zoomed and reflowed.
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        Uri.Builder builder = Uri.parse("http://portal.example/register.html").buildUpon();
        // Without an account id, uid is sent as "0".
        builder.appendQueryParameter("uid", AccountService.getUID() != null ?
                AccountService.getUID() : "0");
        LocationService.Location loc =
                ArtisansApplication.getLocationService().getLastLocation();
        // lat and lng are added together or not at all, depending on whether the location service
        // has a last location.
        if (loc != null) {
            builder.appendQueryParameter("lat", loc.getLatitudeString());
            builder.appendQueryParameter("lng", loc.getLongitudeString());
        }
        String url = builder.build().toString();
        // The URL is built and loaded once, when the content view is created.
        webview.loadUrl(url);

        return webview;
    }

    @Override
    protected Fragment getContentFragment() {
        return null;
    }
}
