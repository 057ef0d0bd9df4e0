/*
 * Shows the paged review list for one artisan inside the detail screen and lets the user start
 * writing a review. The host activity calls onDetailFetched with the fetched artisan, which stores
 * its id and name and attaches a CommentAdapter that builds each page request from that id and a
 * start offset returned by the server. Tapping the empty view either opens the new-comment screen
 * or asks the activity to sign in, and onSignin replays that tap on success. A local broadcast
 * receiver, registered in onActivityCreated and removed in onDestroy, resets the adapter whenever
 * a comment update is announced.
 */
package com.obrilia.app.detail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.activity.ArtisanDetailActivity;
import com.obrilia.app.model.ArtisanResult;
import com.obrilia.app.model.Comment;
import com.obrilia.widget.NetworkListAdapter;
import com.obrilia.widget.PowerView;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentFragment extends DetailFragment  {

    /**
     * Null until onDetailFetched receives a non-null result; the broadcast receiver checks for
     * this before resetting.
     */
    private CommentAdapter mCommentAdapter;
    private ListView mCommentList;
    /**
     * Artisan id and name from the fetched detail; they fill both the new-comment link and the
     * review request URL.
     */
    private String mAid;
    private String mAname;
    /**
     * Empty view tapped while signed out; kept only until the next successful onSignin replays it.
     */
    private View mLastView;

    public CommentFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so update broadcasts are heard for the
        // whole life of the fragment instance.
        LocalBroadcastManager localBroadcastManager= LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.obrilia.app.action.comment_update");
        localBroadcastManager.registerReceiver(mCommentUpdatedReceiver,intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root=inflater.inflate(R.layout.module_comment_layout,container,false);
        mCommentList =(ListView)root.findViewById(R.id.comment_list);
        final View empty= root.findViewById(R.id.comment_empty);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ArtisansApplication.getAccountService().isSignedin()){
                    Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("artisans://newcomment?aid="+mAid+"&aname="+mAname));
                    startActivity(intent);
                }else{
                    // Remember the click so it can be replayed after sign-in
                    ((ArtisanDetailActivity)getActivity()).signin();
                    mLastView=v;
                }
            }
        });
        // The list shows this view whenever its adapter has no rows, including before any adapter
        // has been set.
        mCommentList.setEmptyView(empty);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("aid",mAid);
    }

    /**
     * Needs onCreateView to have run, since it sets the adapter on mCommentList; a null result
     * leaves the list untouched, and each call builds a new adapter whose offset starts at zero.
     */
    public void onDetailFetched(ArtisanResult result){
        if(result != null){
            mAid=result.artisanDetail.aid;
            mAname=result.artisanDetail.name;
            mCommentAdapter=new CommentAdapter(getActivity(),mAid);
            mCommentList.setAdapter(mCommentAdapter);
        }
    }

    @Override
    public void onSignin(boolean result) {
        // Replays the stored tap only after a successful sign-in, then clears it so a later
        // sign-in does not open the editor again; a failed sign-in keeps the stored view.
        if (result && mLastView!= null){
            mLastView.performClick();
            mLastView=null;
        }

    }

    /**
     * Loads one artisan's reviews page by page; nextStartIndex carries the offset the server
     * returned for the following page.
     */
    private class CommentAdapter extends NetworkListAdapter{

        private String aid;
        private DisplayImageOptions options;

        public CommentAdapter(Context context){
            super(context);
        }

        public CommentAdapter(Context context,String aid) {
            super(context);
            this.aid=aid;
            // Avatars fall back to the default avatar for an empty URL or a failed load, and are
            // decoded as RGB_565, two bytes per pixel, to save memory.
            options=new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.icon_defaultavater)
                    .showImageOnFail(R.drawable.icon_defaultavater)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        private int nextStartIndex=0;

        @Override
        protected HttpRequest getHttpRequest() {
            // With nextStartIndex 20 and aid a1 the URL ends in
            // /review/getArtisanReview.json?start=20&aid=a1, and the request is built with
            // CACHE_NEVER.
            String startParams = "?start=" + nextStartIndex;
            String params="&aid="+aid;
            return new HttpRequest.Builder()
                    .setType(HttpRequest.TYPE_GET)
                    .setUrl(Constants.HOST + "/review/getArtisanReview.json" + startParams+params)
                    .setCacheTime(HttpRequest.CACHE_NEVER)
                    .build();
        }

        @Override
        protected ArrayList<Object> parseData(JSONObject data) {
            ArrayList<Object> newdata=new ArrayList<Object>();
            int oldNextStart=nextStartIndex;
            try{
                boolean isEnd=data.getBoolean("end");
                int nextStart= data.getInt("nextStart");
                JSONArray records=data.getJSONArray("records");
                int length=records.length();
                for(int i=0;i<length;i++){
                    JSONObject item=records.getJSONObject(i);
                    newdata.add(new Comment(item));
                }
                setIsEnd(isEnd);
                nextStartIndex=nextStart;
                return newdata;
            }catch (Exception e){
                e.printStackTrace();
                setIsEnd(false);
                nextStartIndex=oldNextStart;
            }
            return null;


    }

        @Override
        protected View getItemView(View view, Object data) {
            if(view==null){
                LayoutInflater lfi=LayoutInflater.from(context);
                view=lfi.inflate(R.layout.comment_item_layout,null,false);
            }
            if(data instanceof  Comment){
                final Comment comment=(Comment)data;

                final ImageView icon=(ImageView)view.findViewById(R.id.comment_headimage);
                ImageLoader.getInstance().displayImage(comment.upic,icon,options);

                TextView name=(TextView)view.findViewById(R.id.comment_username);
                name.setText(comment.uname);

                TextView updatetime=(TextView)view.findViewById(R.id.comment_updatetime);
                updatetime.setText(comment.updateTimeString);

                PowerView power=(PowerView)view.findViewById(R.id.comment_power);
                power.setPower(comment.star);

                final TextView comment_morecomment=(TextView)view.findViewById(R.id.comment_morecomment);

                final TextView usercomment=(TextView)view.findViewById(R.id.comment_comment);
                usercomment.setText(comment.content);
                // A recycled row starts expanded, untagged and without the toggle, as a new one
                usercomment.setMaxLines(Integer.MAX_VALUE);
                usercomment.setTag(null);
                comment_morecomment.setVisibility(View.GONE);

                // Collapse long comments to three lines once, after the first layout pass
                ViewTreeObserver viewTreeObserver=usercomment.getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        usercomment.getViewTreeObserver().removeOnPreDrawListener(this);
                        // The tag is cleared on each bind and set after the first measure, so the
                        // collapse runs once per bind and does not override a state the user has
                        // chosen.
                        if(usercomment.getTag()==null){
                            // Line counts exist only after layout, hence the wait; a four-line
                            // comment shows three lines plus the show-all toggle, while three
                            // lines or fewer leave the toggle hidden.
                            int lineCount=usercomment.getLineCount();
                            if( lineCount> 3){
                                comment_morecomment.setVisibility(View.VISIBLE);
                                usercomment.setMaxLines(3);
                                comment_morecomment.setText(R.string.show_all_comment);
                                // Tag 0 on the toggle means collapsed and 1 means expanded; the
                                // click listener flips between the two.
                                comment_morecomment.setTag(0);
                            }
                            usercomment.setTag(new Object());
                        }
                        // Returning true lets this frame draw with the new line limit.
                        return true;
                    }
                });

                comment_morecomment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag =v.getTag();
                        // Acts only on an Integer tag, which is present once the collapse has run.
                        if(tag instanceof Integer){
                            Integer value=(Integer)tag;
                            if(value.equals(0)){
                                usercomment.setMaxLines(Integer.MAX_VALUE);
                                comment_morecomment.setText(R.string.hide_some_comment);
                                comment_morecomment.setTag(1);
                            }else{
                                usercomment.setMaxLines(3);
                                comment_morecomment.setText(R.string.show_all_comment);
                                comment_morecomment.setTag(0);
                            }
                        }
                    }
                });

                GridView grid=(GridView)view.findViewById(R.id.comment_pics);
                // A fresh picture adapter is built on every bind; a null pics array gives an empty
                // grid.
                grid.setAdapter(new PictureListAdapter(comment.pics!=null?  Arrays.asList(comment.pics):null));

            }
            return view;
        }

        @Override
        public void reset() {
            // Rewinds the offset before the base reset so the next request built by getHttpRequest
            // asks for start=0.
            nextStartIndex=0;
            super.reset();
        }

        private class PictureListAdapter extends BaseAdapter{

            /**
             * Own copy of the URLs, so the grid does not change if the passed list later does.
             */
            private ArrayList<String> pics=new ArrayList<String>();
            private DisplayImageOptions options;

            private PictureListAdapter(List<String> pics){
                if (pics!=null){
                    this.pics.clear();
                    this.pics.addAll(pics);
                }
                // Unlike the avatar options, no placeholder is set for an empty URL or a failed
                // load.
                options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
            }

            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public Object getItem(int position) {
                return pics.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if(convertView==null){
                    // New cells are center-cropped image views with both sides set by
                    // ScreenUtils.dp2px from 105; recycled cells are cast back to ImageView as
                    // they are.
                    ImageView imageview=new ImageView(parent.getContext());
                    AbsListView.LayoutParams params=new AbsListView.LayoutParams(
                            ScreenUtils.dp2px(parent.getContext(),105),
                            ScreenUtils.dp2px(parent.getContext(), 105)
                    );
                    imageview.setLayoutParams(params);
                    imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view=imageview;
                }else{
                    view=convertView;
                }
                String url=(String)getItem(position);
                ImageView pic=(ImageView)view;
                ImageLoader.getInstance().displayImage(url,pic,options);
                return view;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated on the same local broadcast manager.
        LocalBroadcastManager localBroadcastManager= LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mCommentUpdatedReceiver);
    }

    private BroadcastReceiver mCommentUpdatedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Ignored until onDetailFetched has created an adapter; otherwise the adapter is reset
            // and its offset rewound to zero.
            if("com.obrilia.app.action.comment_update".equals(action) && mCommentAdapter!=null){
                mCommentAdapter.reset();
            }
        }
    };
}
