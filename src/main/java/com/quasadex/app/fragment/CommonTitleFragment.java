/*
 * Builds a fixed frame of a title bar, a content area and a loading panel with hint text, and lets
 * subclasses supply only the title views and the content view. onCreateView is final, so
 * subclasses cannot change the frame; it calls each abstract hook once per view creation. The
 * loading methods use the panel found in onCreateView, so they must not be called before the view
 * has been created.
 */
package com.quasadex.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasadex.app.R;

public abstract class CommonTitleFragment extends Fragment
{

    private RelativeLayout loadingPanel;
    private TextView hint;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.common_titlefragment_layout, container, false);
        View[] titleViews = getFragmentTitleViews(inflater);
        // A null or empty array leaves the title bar empty.
        if (titleViews != null && titleViews.length > 0)
        {
            LinearLayout titlelayout = (LinearLayout) layout.findViewById(R.id.common_titlefragment_title);

            for (View view : titleViews)
            {
                titlelayout.addView(view);
            }
        }
        
        FrameLayout contentlayout = (FrameLayout) layout.findViewById(R.id.common_titlefragment_content);
        loadingPanel = (RelativeLayout)layout.findViewById(R.id.loadingPanel); 
        hint = (TextView)layout.findViewById(R.id.hint);
        
        View contentView = getFragmentContentView(inflater);
        if (contentView != null)
        {
            contentlayout.addView(contentView);
        }
        return layout;
    }

    public void showLoading()
    {
        // Posting to the panel runs the change on the UI thread, so these methods may be called
        // from a background thread.
        loadingPanel.post(new Runnable(){
            @Override
            public void run()
            {
                loadingPanel.setVisibility(View.VISIBLE);
            }});
    }

    public void hideLoading()
    {
        loadingPanel.post(new Runnable(){
            @Override
            public void run()
            {
                loadingPanel.setVisibility(View.GONE);
            }});
    }
    
    public void showLoading(final int hintresid)
    {
        loadingPanel.post(new Runnable(){
            @Override
            public void run()
            {
                loadingPanel.setVisibility(View.VISIBLE);
                // hintresid must be a string resource ID; the hint text is not cleared by
                // hideLoading, so a later showLoading() without an ID shows the last hint.
                hint.setText(hintresid);
            }});
    }
    
    /**
     * Reads visibility at once without posting, so a showLoading that was just called is not seen
     * until its posted change has run.
     */
    public boolean isLoading()
    {
        return loadingPanel.getVisibility() == View.VISIBLE;
    }
    
    protected abstract View getFragmentContentView(LayoutInflater inflater);

    protected abstract View[] getFragmentTitleViews(LayoutInflater inflater);
}
