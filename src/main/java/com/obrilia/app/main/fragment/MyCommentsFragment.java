/*
 * Shows the current user's own reviews in a paged list. The fragment inflates the list and its
 * empty view in onCreateView, then in onActivityCreated attaches a NetworkListAdapter subclass
 * that supplies the page request, a JSON parser turning replies into Comment objects, and a row
 * binder; onDestroy resets that adapter. Every row shows the same avatar and name, read once from
 * the user info when the adapter is built, plus the review's stars, text and a grid of its
 * pictures. Review text longer than three lines is cut to three on first draw, with a button that
 * expands it again.
 */
package com.obrilia.app.main.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.obrilia.app.Environment;
import com.obrilia.app.R;
import com.obrilia.app.model.Comment;
import com.obrilia.app.model.UserInfo;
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

/**
 * Holds the list view from onCreateView and the adapter from onActivityCreated; the list always
 * exists by the time the adapter is attached, since onCreateView runs first.
 */
public class MyCommentsFragment extends Fragment {
    public static final String TAG = "MyCommentsFragment";
    private ListView mCommentList;
    private MyCommentsAdapter mMyCommentsAdapter;

    public MyCommentsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMyCommentsAdapter = new MyCommentsAdapter(getActivity());
        mCommentList.setAdapter(mMyCommentsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.module_comment_layout2, container, false);
        mCommentList = (ListView)root.findViewById(R.id.comment_list);
        View empty = root.findViewById(R.id.comment_empty);
        mCommentList.setEmptyView(empty);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter only exists after onActivityCreated, so it can still be null if the fragment
        // is destroyed before that point.
        if(mMyCommentsAdapter != null) {
            mMyCommentsAdapter.reset();
        }
    }

    /**
     * Pages through the user's reviews by start offset and binds each Comment to a
     * comment_item_layout row.
     */
    private class MyCommentsAdapter extends NetworkListAdapter {
        /**
         * Offset sent as the start parameter; it is replaced by the server's nextStart only after
         * a page parses fully.
         */
        private int nextStartIndex = 0;
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_defaultavater)
                .showImageOnFail(R.drawable.icon_defaultavater)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        private String uname;
        private String upic;
        /**
         * Read once when the adapter is built, so every page request uses the same uid.
         */
        private String uid = Environment.uid();

        /**
         * If no user info exists yet, uname and upic stay null, so rows show no name and the
         * avatar falls back to the default drawable set for empty URIs.
         */
        public MyCommentsAdapter(Context context) {
            super(context);
            UserInfo userinfo = ArtisansApplication.getUserInfoService().getUserInfo();
            if(userinfo != null) {
                uname = userinfo.name;
                upic = userinfo.pic;
            }
        }

        @Override
        protected HttpRequest getHttpRequest() {
            // Example: with nextStartIndex 20 and uid "u1" the URL ends in
            // "/review/getUserReview.json?start=20&uid=u1".
            String pageParam = "?start="+nextStartIndex;
            String userParam = "&uid="+uid;
            return new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(Constants.HOST + "/review/getUserReview.json"+pageParam+userParam).setCacheTime(HttpRequest.CACHE_NEVER).build();
        }

        @Override
        protected ArrayList<Object> parseData(JSONObject data) {
            ArrayList<Object> newdata = new ArrayList<Object>();
            // Saved so a failed parse leaves the offset where it was.
            int oldNextStart = nextStartIndex;
            // The reply must carry "end", "nextStart" and "records"; a missing key or a bad record
            // throws and the whole page is dropped. Example:
            // {"end":false,"nextStart":10,"records":[10 items]} yields 10 Comments and moves the
            // offset to 10.
            try {
                boolean isEnd = data.getBoolean("end");
                int nextStart = data.getInt("nextStart");
                JSONArray records = data.getJSONArray("records");
                int length = records.length();
                for(int i=0;i<length;i++) {
                    JSONObject item = records.getJSONObject(i);
                    newdata.add(new Comment(item));
                }
                // End flag and offset change only after every record has parsed, so a partial page
                // never advances the offset.
                setIsEnd(isEnd);
                nextStartIndex = nextStart;
                return newdata;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the list is marked not ended and the offset is restored, so the next
                // request asks for the same page again.
                setIsEnd(false);
                nextStartIndex = oldNextStart;
            }
            // Null is the failure result; success returns from inside the try.
            return null;
        }

        @Override
        protected View getItemView(View view, Object data) {
            View item;
            if(view == null) {
                // A recycled row is reused as is; only a missing one is inflated.
                item = LayoutInflater.from(context).inflate(R.layout.comment_item_layout, null, false);
            } else {
                item = view;
            }
            if(data instanceof Comment) {
                final Comment comment = (Comment)data;
                ImageView icon = (ImageView)item.findViewById(R.id.comment_headimage);
                // The avatar comes from the signed-in user's picture, not from the comment, since
                // every review here is the user's own.
                ImageLoader.getInstance().displayImage(upic, icon, options);
                TextView name = (TextView)item.findViewById(R.id.comment_username);
                name.setText(uname);
                PowerView power = (PowerView)item.findViewById(R.id.comment_power);
                power.setPower(comment.star);
                final View comment_morecomment = item.findViewById(R.id.comment_morecomment);
                final TextView usercomment = (TextView)item.findViewById(R.id.comment_comment);
                usercomment.setText(comment.content);
                // A recycled row starts expanded, untagged and without the button, as a new one
                usercomment.setMaxLines(Integer.MAX_VALUE);
                usercomment.setTag(null);
                comment_morecomment.setVisibility(View.GONE);
                // Line count is only known after layout, so the truncation check waits for the
                // pre-draw pass. Example: five lines of text become three with the button shown,
                // while two lines are left alone.
                ViewTreeObserver viewTreeObserver = usercomment.getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed on its first call so the check runs once per bind and does not
                        // fire on every later draw.
                        usercomment.getViewTreeObserver().removeOnPreDrawListener(this);
                        // The tag marks the text as already measured; it is cleared above for each
                        // bind, so a recycled row is measured again.
                        if(usercomment.getTag() == null) {
                            int lineCount = usercomment.getLineCount();
                            if(lineCount > 3) {
                                usercomment.setMaxLines(3);
                                comment_morecomment.setVisibility(View.VISIBLE);
                            }
                            usercomment.setTag(new Object());
                        }
                        // Returning true lets this draw go ahead with the new line limit.
                        return true;
                    }
                });
                // Rebound on every bind so the click expands this row's text view and hides this
                // row's button, not those of an earlier comment.
                comment_morecomment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        usercomment.setMaxLines(Integer.MAX_VALUE);
                        comment_morecomment.setVisibility(View.GONE);
                    }
                });
                GridView grid = (GridView)item.findViewById(R.id.comment_pics);
                // A null pics array gives an adapter with no items, so the grid stays empty.
                grid.setAdapter(new PictureListAdapter(comment.pics!=null?Arrays.asList(comment.pics):null));
            }
            return item;
        }

        /**
         * Copies the URLs into its own list; a null list leaves it empty, so getCount returns 0.
         */
        private class PictureListAdapter extends BaseAdapter {
            private ArrayList<String> pics = new ArrayList<String>();
            private DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            private PictureListAdapter(List<String> pics) {
                if(pics != null) {
                    this.pics.clear();
                    this.pics.addAll(pics);
                }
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
                if(convertView == null) {
                    ImageView imageview = new ImageView(parent.getContext());
                    // Each new cell is a square 105 dp ImageView with center crop; recycled cells
                    // keep those settings.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ScreenUtils.dp2px(parent.getContext(), 105), ScreenUtils.dp2px(parent.getContext(), 105));
                    imageview.setLayoutParams(params);
                    imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view = imageview;
                } else {
                    view = convertView;
                }
                // These options set no empty or failure image, unlike the avatar options.
                String url = (String)getItem(position);
                ImageView pic = (ImageView)view;
                ImageLoader.getInstance().displayImage(url, pic, options);
                return view;
            }
        }

    }
}
