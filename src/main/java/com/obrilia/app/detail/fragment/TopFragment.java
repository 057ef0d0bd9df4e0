/*
 * Shows the header of an artisan detail screen (avatar, name with a gender icon, job-type chips,
 * rating, price and a short description) and lets the user like, favorite, comment on or dial the
 * artisan. onDetailFetched fills the views and stores the aid, name and phone number that onClick
 * later puts into requests and intents. A like or favorite click flips the icon at once, posts an
 * add or remove request through the shared HTTP service and keeps its id in one of four fields.
 * onRequestFinish and onRequestFailed use those ids to tell which reply arrived, then set the
 * final icon and count, show a toast and clear the id. If the user is not signed in, a like,
 * favorite or comment click starts sign-in and onSignin replays it; onDestroy aborts whatever is
 * still tracked.
 */
package com.obrilia.app.detail.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.activity.ArtisanDetailActivity;
import com.obrilia.app.model.ArtisanResult;
import com.obrilia.widget.PowerView;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.quasadex.app.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four action views and as the response handler for every
 * request it sends, so replies can be told apart only by their request id.
 */
public class TopFragment extends DetailFragment implements View.OnClickListener, HttpResponseHandler{
    private ImageView mHead;
    private TextView mName;
    private LinearLayout mTagsLayout;
    private PowerView mPower;
    private TextView mPrice;
    private TextView mShortDesc;
    private TextView mLike;
    private TextView mFavorite;
    private View mComment;
    private View mCall;
    /**
     * mPhone, mAid and mAname are set by onDetailFetched and read by onClick to build request
     * bodies, the comment URI and the tel: URI.
     */
    private String mPhone;
    private String mAid = null;
    private String mAname = null;
    /**
     * The action view whose click was cut short by sign-in. onSignin clicks it again once sign-in
     * succeeds.
     */
    private View mLastView;
    
    /**
     * Used for every avatar load. A null pic URL or a failed load shows the default artisan
     * avatar, and RGB_565 decoding uses two bytes per pixel instead of the four of ARGB_8888.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.icon_defaultavatar_artisan)
            .showImageOnFail(R.drawable.icon_defaultavatar_artisan)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    
    /**
     * Each id is INVALID_REQUESTID when no request of that kind is pending; onRequestFinish and
     * onRequestFailed match replies against these and reset them to INVALID_REQUESTID.
     */
    private long mAddLikeRequestId = HttpRequest.INVALID_REQUESTID;
    private long mRemoveLikeRequestId = HttpRequest.INVALID_REQUESTID;
    private long mAddFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
    private long mRemoveFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View root = inflater.inflate(R.layout.fragment_top_layout, container, false);
        mHead = (ImageView) root.findViewById(R.id.info_headimage);
        mName = (TextView) root.findViewById(R.id.info_name);
        mTagsLayout = (LinearLayout) root.findViewById(R.id.info_tags);
        mPower = (PowerView) root.findViewById(R.id.info_power);
        mPrice = (TextView) root.findViewById(R.id.info_price);
        mShortDesc = (TextView) root.findViewById(R.id.info_shortdesc);
        mLike = (TextView) root.findViewById(R.id.info_like);
        // The like and favorite views get their Boolean tag only in onDetailFetched. Until then a
        // signed-in click fails the instanceof check in onClick and does nothing.
        mLike.setOnClickListener(this);
        mFavorite = (TextView) root.findViewById(R.id.info_favorite);
        mFavorite.setOnClickListener(this);
        mComment = root.findViewById(R.id.info_comment);
        mComment.setOnClickListener(this);
        mCall = root.findViewById(R.id.info_call);
        mCall.setOnClickListener(this);
        return root;
    }
    
    @Override
    public void onDetailFetched(ArtisanResult info) {
        // Nothing happens when the result, its detail or the host activity is missing. A detail
        // that arrives while the fragment is detached therefore leaves the views untouched.
        if(info != null && info.artisanDetail != null){
            Context cxt = getActivity();
            if(cxt != null){
                ImageLoader.getInstance().displayImage(info.artisanDetail.pic, mHead, options);
                mName.setText(info.artisanDetail.name);
                Drawable sex;
                if(info.artisanDetail.isMale()){
                    sex = getResources().getDrawable(R.drawable.icon_male);
                }else{
                    sex = getResources().getDrawable(R.drawable.icon_female);
                }
                // setCompoundDrawables draws nothing without explicit bounds, so the icon is sized
                // to its minimum width and height.
                sex.setBounds(0, 0, sex.getMinimumWidth(), sex.getMinimumHeight());
                mName.setCompoundDrawables(null, null, sex, null);
                
                // The price template's %p placeholder is replaced with the price, or with the
                // noprice text when the price is null.
                mPrice.setText(getResources().getString(R.string.price).replace("%p",
                         info.artisanDetail.price == null ? getResources().getString(R.string.noprice) : info.artisanDetail.price));
                // Each job type becomes a TextView chip appended to mTagsLayout. setTextSize(14)
                // is in sp, and the 5dp padding and 3dp side margins are converted to pixels
                // through ScreenUtils.dp2px.
                if(info.artisanDetail.jobTypes != null){
                    for(String type : info.artisanDetail.jobTypes){
                        TextView textview = new TextView(cxt);
                        textview.setText(type);
                        textview.setTextColor(cxt.getResources().getColor(R.color.text_lightgray));
                        textview.setTextSize(14);
                        textview.setPadding(ScreenUtils.dp2px(cxt, 5), ScreenUtils.dp2px(cxt, 5),
                                ScreenUtils.dp2px(cxt, 5), ScreenUtils.dp2px(cxt, 5));
                        textview.setBackgroundResource(R.drawable.background_artisan_tag);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(ScreenUtils.dp2px(cxt, 3), 0, ScreenUtils.dp2px(cxt, 3), 0);
                        textview.setLayoutParams(params);
                        mTagsLayout.addView(textview);
                    }
                }
                
                // The star rating and both counts come from artisanStatResult, not from
                // artisanDetail.
                mPower.setPower(info.artisanStatResult.star);
                // The age fills the %s of the age template, and the hometown and work-age labels
                // are followed directly by their values. The three parts are joined with " | ".
                mShortDesc.setText(getResources().getString(R.string.age).replace("%s", String.valueOf(info.artisanDetail.age))
                        + " | " + getResources().getString(R.string.hometown) + info.artisanDetail.province + " | "
                        + getResources().getString(R.string.workage) + info.artisanDetail.workAge);
                // These are real server counts, so they replace the shown numbers. The -1 passed
                // elsewhere keeps whatever number is already shown.
                updateLike(cxt, info.isLike, info.artisanStatResult.likeCount);
                updateFavorite(cxt, info.isFav, info.artisanStatResult.favCount);
                // Stored only after the views are filled, and only when the activity was present.
                mAid = info.artisanDetail.aid;
                mAname = info.artisanDetail.name;
                mPhone = info.artisanDetail.mobileNum;
            }
        }        
    }
    
    /**
     * Picks the filled or outline heart and places it above the text. A likeCount of -1 leaves the
     * number as it is, which is what the optimistic flip and the rollbacks need.
     */
    private void updateLike(Context context, boolean isLike, int likeCount){
        Drawable love;
        if(isLike){
            love = getResources().getDrawable(R.drawable.icon_like_full);
        }else{
            love = getResources().getDrawable(R.drawable.icon_like);
        }
        love.setBounds(0, 0, love.getMinimumWidth(), love.getMinimumHeight());
        mLike.setCompoundDrawables(null, love, null, null);
        if(likeCount != -1){
            mLike.setText(String.valueOf(likeCount));
        }
        // The tag holds the state the view currently shows. The next click reads it to choose
        // between the add and remove endpoints.
        mLike.setTag(isLike);
    }
    
    /**
     * Same as updateLike, but for the favorite star and favCount, with the tag recording whether
     * the artisan is shown as favorited.
     */
    private void updateFavorite(Context context, boolean isFavorite, int favoriteCount){
        Drawable star;
        if(isFavorite){
            star = getResources().getDrawable(R.drawable.icon_favorite_full);
        }else{
            star = getResources().getDrawable(R.drawable.icon_favorite);
        }
        star.setBounds(0, 0, star.getMinimumWidth(), star.getMinimumHeight());
        mFavorite.setCompoundDrawables(null, star, null, null);
        if(favoriteCount != -1){
            mFavorite.setText(String.valueOf(favoriteCount));
        }
        mFavorite.setTag(isFavorite);
    }
    
    @Override
    public void onClick(View v) {
        if(v == mLike){
            // Without sign-in, the click is remembered in mLastView and the activity's sign-in
            // flow starts. The cast assumes the host is an ArtisanDetailActivity.
            if(!ArtisansApplication.getAccountService().isSignedin()){
                ((ArtisanDetailActivity)getActivity()).signin();
                mLastView = v;
            }else{
                Object value = v.getTag();
                if(value instanceof Boolean){
                    boolean isLiked = (Boolean)value;
                    // The current tag picks the endpoint: true (already liked) posts to delLike
                    // and false posts to addLike. The artisan id is the only form field.
                    String url = isLiked ? Constants.HOST + "/like/delLike.json" : Constants.HOST + "/like/addLike.json";
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("aid", mAid));
                    HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
                            .setUrl(url).addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
                    // Clicking the same kind again aborts the still-pending request before sending
                    // the new one, so at most one add and one remove like request are tracked at a
                    // time.
                    if(!isLiked){
                        if(mAddLikeRequestId != HttpRequest.INVALID_REQUESTID){
                            ArtisansApplication.getHttpService().abort(mAddLikeRequestId);
                        }
                        mAddLikeRequestId = ArtisansApplication.getHttpService().execute(request, this);
                    }else{
                        if(mRemoveLikeRequestId != HttpRequest.INVALID_REQUESTID){
                            ArtisansApplication.getHttpService().abort(mRemoveLikeRequestId);
                        }
                        mRemoveLikeRequestId = ArtisansApplication.getHttpService().execute(request, this);
                    }
                    // The icon flips before the server answers, and -1 keeps the count. For
                    // example, with tag false a click posts addLike, fills the heart and sets the
                    // tag to true, so a second click posts delLike.
                    updateLike(getActivity(), !isLiked, -1); 
                }
            }
        }else if(v == mFavorite){
            if(!ArtisansApplication.getAccountService().isSignedin()){
                ((ArtisanDetailActivity)getActivity()).signin();
                mLastView = v;
            }else{
                Object value = v.getTag();
                if(value instanceof Boolean){
                    boolean isFavorite = (Boolean)value;
                    // Same toggle as the like branch. Tag true posts to delfavorite and false
                    // posts to addfavorite, both with the aid as the only form field.
                    String url = isFavorite ? Constants.HOST + "/favorite/delfavorite.json" : Constants.HOST + "/favorite/addfavorite.json";
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("aid", mAid));
                    HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
                            .setUrl(url).addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
                    // Separate add and remove ids let an add and a remove be pending together, and
                    // the reply handlers tell them apart by id.
                    if(!isFavorite){
                        if(mAddFavoriteRequestId != HttpRequest.INVALID_REQUESTID){
                            ArtisansApplication.getHttpService().abort(mAddFavoriteRequestId);
                        }
                        mAddFavoriteRequestId = ArtisansApplication.getHttpService().execute(request, this);
                    }else{
                        if(mRemoveFavoriteRequestId != HttpRequest.INVALID_REQUESTID){
                            ArtisansApplication.getHttpService().abort(mRemoveFavoriteRequestId);
                        }
                        mRemoveFavoriteRequestId = ArtisansApplication.getHttpService().execute(request, this);
                    }
                    // Optimistic flip of the star with the count left as shown. The reply handlers
                    // later set the server count or restore the earlier state.
                    updateFavorite(getActivity(), !isFavorite, -1); 
                }
            }
        }else if(v == mComment){
            if(ArtisansApplication.getAccountService().isSignedin()){
                // Opens the new-comment screen through an app URI that carries the artisan id and
                // name as query parameters.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("artisans://newcomment?aid="+mAid+"&aname="+mAname));
                startActivity(intent);
            }else{
                ((ArtisanDetailActivity)getActivity()).signin();
                mLastView = v;
            }            
        }else if(v == mCall){
            if(ArtisansApplication.getAccountService().isSignedin()){
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mPhone));
                startActivity(intent);
                String url = Constants.HOST + "/artisans/updatePhoneCalls.json?aid="+mAid;
                HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
                        .setUrl(url).setCacheTime(HttpRequest.CACHE_NEVER).build();
                // The call-count update passes this fragment as handler but its id is not kept.
                // onRequestFinish and onRequestFailed match none of the four fields and ignore its
                // reply.
                ArtisansApplication.getHttpService().execute(request, this);
            }else{
                ((ArtisanDetailActivity)getActivity()).signin();
            }
        }
    }
    
    @Override
    public void onSignin(boolean result) {
        // A failed sign-in leaves mLastView set, so a later successful sign-in still replays that
        // click.
        if(result && mLastView != null){
            mLastView.performClick();
            mLastView = null;
        }
    }

    /**
     * No progress is shown while a request runs.
     */
    @Override
    public void onRequestStart(long id) {
        
    }

    @Override
    public void onRequestFinish(long id, HttpServiceMsg msg) {
        // Only the four tracked ids are handled. The call-count reply and replies to requests
        // already replaced by a newer click fall through.
        if(mAddLikeRequestId == id || mRemoveLikeRequestId == id ||
                mAddFavoriteRequestId == id || mRemoveFavoriteRequestId == id){
            boolean success = false;
            if(msg instanceof HttpServiceSuccessfulMsg){
                JSONObject object = ((HttpServiceSuccessfulMsg)msg).result;
                try{
                    // A missing code or message key throws JSONException, and so does a missing
                    // data object or count on code 200. The exception leaves success false and
                    // skips the toast above it.
                    int code = object.getInt("code");
                    String message = object.getString("message");
                    // A parsed reply with a code other than 200 still counts as success here: the
                    // server's own message is toasted, the icon goes back and the count stays.
                    if(code == 200){
                        if(mAddLikeRequestId == id){
                            // The server's count replaces the number, and a local success text
                            // replaces the server message in the toast.
                            updateLike(null, true, object.getJSONObject("data").getInt("likeCount"));
                            message = getResources().getString(R.string.toast_addlike_succeed);
                        }else if(mRemoveLikeRequestId == id){
                            updateLike(null, false, object.getJSONObject("data").getInt("likeCount"));
                            message = getResources().getString(R.string.toast_removelike_succeed);
                        }else if(mAddFavoriteRequestId == id){
                            updateFavorite(null, true, object.getJSONObject("data").getInt("favCount"));
                            message = getResources().getString(R.string.toast_addfavorite_succeed);
                        }else if(mRemoveFavoriteRequestId == id){
                            updateFavorite(null, false, object.getJSONObject("data").getInt("favCount"));
                            message = getResources().getString(R.string.toast_removefavorite_succeed);
                        }
                    }else if(mAddLikeRequestId == id || mRemoveLikeRequestId == id){
                        // This restores the state from before the click. A rejected remove means
                        // the artisan was liked (true), and a rejected add means it was not
                        // (false).
                        updateLike(null, mRemoveLikeRequestId == id, -1);
                    }else{
                        // The outer check guarantees this is one of the two favorite ids, so the
                        // same rule applies to the star.
                        updateFavorite(null, mRemoveFavoriteRequestId == id, -1);
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    success = true;
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            // Reached when the reply is not a successful message or its JSON could not be read. A
            // failure toast naming the action is shown.
            if(!success){
                if(mAddLikeRequestId == id){
                    Toast.makeText(getActivity(), R.string.toast_addlike_failed, Toast.LENGTH_SHORT).show();
                }else if(mRemoveLikeRequestId == id){
                    Toast.makeText(getActivity(), R.string.toast_removelike_failed, Toast.LENGTH_SHORT).show();
                }else if(mAddFavoriteRequestId == id){
                    Toast.makeText(getActivity(), R.string.toast_addfavorite_failed, Toast.LENGTH_SHORT).show();
                }else if(mRemoveFavoriteRequestId == id){
                    Toast.makeText(getActivity(), R.string.toast_removefavorite_failed, Toast.LENGTH_SHORT).show();
                }
            }
            // The id is cleared last because every branch above still compares against it.
            if(mAddLikeRequestId == id){
                mAddLikeRequestId = HttpRequest.INVALID_REQUESTID;
            }else if(mRemoveLikeRequestId == id){
                mRemoveLikeRequestId = HttpRequest.INVALID_REQUESTID;
            }else if(mAddFavoriteRequestId == id){
                mAddFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
            }else if(mRemoveFavoriteRequestId == id){
                mRemoveFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
            }
        }
    }

    @Override
    public void onRequestFailed(long id, HttpServiceMsg msg) {
        // Failed requests clear the id, undo the optimistic icon change made in onClick and toast.
        if(mAddLikeRequestId == id){
            // An add that failed leaves the artisan unliked and a remove that failed leaves it
            // liked. The shown count is kept by passing -1.
            mAddLikeRequestId = HttpRequest.INVALID_REQUESTID;
            updateLike(null, false, -1);
            Toast.makeText(getActivity(), R.string.toast_addlike_failed, Toast.LENGTH_SHORT).show();
        }else if(mRemoveLikeRequestId == id){
            mRemoveLikeRequestId = HttpRequest.INVALID_REQUESTID;
            updateLike(null, true, -1);
            Toast.makeText(getActivity(), R.string.toast_removelike_failed, Toast.LENGTH_SHORT).show();
        }else if(mAddFavoriteRequestId == id){
            mAddFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
            updateFavorite(null, false, -1);
            Toast.makeText(getActivity(), R.string.toast_addfavorite_failed, Toast.LENGTH_SHORT).show();
        }else if(mRemoveFavoriteRequestId == id){
            mRemoveFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
            updateFavorite(null, true, -1);
            Toast.makeText(getActivity(), R.string.toast_removefavorite_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onDestroy() {
        // Each tracked request still pending is aborted through the HTTP service and its id reset.
        // The untracked call-count request is not touched here.
        super.onDestroy();
        if(mAddLikeRequestId != HttpRequest.INVALID_REQUESTID){
            ArtisansApplication.getHttpService().abort(mAddLikeRequestId);
            mAddLikeRequestId = HttpRequest.INVALID_REQUESTID;
        }
        if(mRemoveLikeRequestId != HttpRequest.INVALID_REQUESTID){
            ArtisansApplication.getHttpService().abort(mRemoveLikeRequestId);
            mRemoveLikeRequestId = HttpRequest.INVALID_REQUESTID;
        }
        if(mAddFavoriteRequestId != HttpRequest.INVALID_REQUESTID){
            ArtisansApplication.getHttpService().abort(mAddFavoriteRequestId);
            mAddFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
        }
        if(mRemoveFavoriteRequestId != HttpRequest.INVALID_REQUESTID){
            ArtisansApplication.getHttpService().abort(mRemoveFavoriteRequestId);
            mRemoveFavoriteRequestId = HttpRequest.INVALID_REQUESTID;
        }
    }
    
    
}
