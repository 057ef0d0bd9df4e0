/*
 * Screen where a user gives a star rating, writes up to 130 characters and attaches pictures, then
 * posts a review for the item named by the aid query parameter. Pressing submit hands the picked
 * local files to UploadFileManager, and its callbacks drive a ProgressDialog. When uploading
 * finishes, the returned strings are joined into CommentInfo.pics and submitComment posts the
 * review. The HTTP callbacks close the dialog; on code 200 they broadcast a comment-update intent
 * and finish. CommentInfo holds the form state, which the star view and the text watcher keep
 * current, and mSubmitting blocks a second submit until the review request ends.
 */
package com.obrilia.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.util.UploadFileManager;
import com.obrilia.widget.PowerView;
import com.quasadex.app.activity.CustomTitleActivity;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// 用户添加新评论的页面
@SuppressWarnings("deprecation")
public class NewCommentActivity extends CustomTitleActivity
        implements HttpResponseHandler, AdapterView.OnItemClickListener, UploadFileManager.UploadListener {
    /**
     * Enforced by the LengthFilter on the comment box and shown as the denominator of the "n/130"
     * counter.
     */
    private static final int MAX_COMMENT_LENGTH = 130;
    /**
     * Request code sent with the image picker intent and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_GALLERY = 101;

    private PowerView mStar;
    private EditText mComment;
    private TextView mLength;

    private String mAid;
    private String mUid;
    private String mName;

    private CommentInfo mCommentInfo;
    /**
     * Id of the pending review request; the HTTP callbacks compare against it before changing any
     * submit state.
     */
    private long mCommentRequestId = HttpRequest.INVALID_REQUESTID;
    private PictureListAdapter mPictureListAdapter;

    private UploadFileManager mUploadManager;
    private ProgressDialog mProgressDialog;
    /**
     * Set when submit is pressed and cleared only when the review request finishes or fails, so
     * taps during upload or posting are dropped.
     */
    private boolean mSubmitting;

    /**
     * The upload endpoint is fixed at construction, so every instance uploads to the same image
     * URL under Constants.HOST.
     */
    public NewCommentActivity() {
        mUploadManager = new UploadFileManager(Constants.HOST + "/image/uploadPic.json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three values arrive as the aid, uid and aname query parameters of the Intent's data
        // URI, and onSaveInstanceState stores them under the same keys.
        if (savedInstanceState == null) {
            // 首次创建，从传入的Intent中取出数据
            Intent it = getIntent();
            mAid = it.getData().getQueryParameter("aid");
            mUid = it.getData().getQueryParameter("uid");
            mName = it.getData().getQueryParameter("aname");
        } else {
            // 重建时从保存数据中取出
            mAid = savedInstanceState.getString("aid");
            mUid = savedInstanceState.getString("uid");
            mName = savedInstanceState.getString("aname");
        }

        // Created before super.onCreate so it already exists when any view callback writes into
        // it.
        mCommentInfo = new CommentInfo(mUid, mAid);

        // mStar and mComment are assigned only in getContentView, so the lines below rely on that
        // method having run during super.onCreate.
        super.onCreate(savedInstanceState);

        mStar.setPower(mCommentInfo.star);
        mStar.setOnPowerChangedListener(new PowerView.OnPowerChangedListener() {
            @Override
            public void onPowerChanged(int power) {
                mCommentInfo.star = power;
            }
        });
        // setText also fires the text watcher, which refreshes the length counter, e.g. to "0/130"
        // for an empty comment.
        mComment.setText(mCommentInfo.content);
    }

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
        text.setText(R.string.submit);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSubmitting) {
                    return;
                }
                mSubmitting = true;
                mUploadManager.addFiles(mPictureListAdapter.getFiles());
                mUploadManager.setUploadListener(NewCommentActivity.this);
                mUploadManager.startUpload();
            }
        });

        text = (TextView) title.findViewById(R.id.title_custom_text_title);
        text.setText(mName);

        return title;
    }

    @Override
    protected View getContentView() {
        View content = LayoutInflater.from(this).inflate(R.layout.activity_newcomment_layout, null);

        mStar = (PowerView) content.findViewById(R.id.newcomment_star);

        mComment = (EditText) content.findViewById(R.id.newcomment_comment);
        mComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_COMMENT_LENGTH)});
        mComment.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "hello" shows "5/130"; the same callback mirrors the text into
                // mCommentInfo.content.
                mLength.setText(s.length() + "/" + MAX_COMMENT_LENGTH);
                mCommentInfo.content = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });

        mLength = (TextView) content.findViewById(R.id.newcomment_length);

        GridView gridview = (GridView) content.findViewById(R.id.newcomment_pics);
        gridview.setNumColumns(3);
        // The adapter starts with the add-photo drawable as its only item, and that tile always
        // stays last.
        mPictureListAdapter = new PictureListAdapter(getApplicationContext(), R.drawable.icon_addphoto);
        gridview.setAdapter(mPictureListAdapter);
        gridview.setOnItemClickListener(this);

        return content;
    }

    @Override
    protected Fragment getContentFragment() {
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("aid", mAid);
        outState.putString("uid", mUid);
        outState.putString("aname", mName);
    }

    private void submitComment() {
        // 添加评论请求
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Zero counts as unset: price and star are sent only when non-zero, so an unrated review
        // carries no star field.
        if (mCommentInfo.price != 0.0) {
            nvps.add(new BasicNameValuePair("price", String.valueOf(mCommentInfo.price)));
        }
        if (mCommentInfo.star != 0) {
            nvps.add(new BasicNameValuePair("star", String.valueOf(mCommentInfo.star)));
        }
        nvps.add(new BasicNameValuePair("aid", mCommentInfo.aid));
        // Null when no upload result was stored, in which case the pic field is left out.
        String pics = mCommentInfo.getPics();
        if (pics != null) {
            nvps.add(new BasicNameValuePair("pic", pics));
        }
        if (mCommentInfo.content != null) {
            nvps.add(new BasicNameValuePair("content", mCommentInfo.content));
        }
        HttpRequest req = new HttpRequest.Builder()
                .setType(HttpRequest.TYPE_POST)
                .setUrl(Constants.HOST + "/review/addReview.json")
                .addEntity(nvps)
                .setCacheTime(HttpRequest.CACHE_NEVER)
                .build();
        // Stored so that the shared callbacks can tell this request's events apart from any
        // others.
        mCommentRequestId =
                ArtisansApplication.getHttpService().execute(req, this);
    }

    @Override
    public void onRequestStart(long id) {
        // The upload dialog is reused: once posting starts, its message switches from upload
        // progress to the posting text.
        if (id == mCommentRequestId) {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getResources().getString(R.string.toast_comment));
            }
        }
    }

    @Override
    public void onRequestFinish(long id, HttpServiceMsg msg) {
        // The dialog is dismissed before the id check, so any finished request closes it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (id == mCommentRequestId) {
            mSubmitting = false;
            // The cast expects finish callbacks to always carry the successful message type.
            JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
            String message = null;
            try {
                // Any code other than 200 falls through to show the server's message. A missing
                // field throws JSONException, which leaves message null so the generic failure
                // text appears.
                if (result.getInt("code") == 200) {
                    Toast.makeText(this, R.string.toast_comment_succeed, Toast.LENGTH_SHORT).show();
                    // Notifies local receivers registered for this action that a review was added.
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent("com.obrilia.app.action.comment_update"));
                    finish();
                    return;
                }
                message = result.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(message)) {
                Toast.makeText(this, R.string.toast_comment_failed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestFailed(long id, HttpServiceMsg msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (id == mCommentRequestId) {
            mSubmitting = false;
            Toast.makeText(this, R.string.toast_comment_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last cell is the add-photo tile, so only a tap on it opens the picker; taps on
        // picked images do nothing.
        if (mPictureListAdapter.getCount() - 1 == position) {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://imagepicker"));
            startActivityForResult(it, REQUEST_CODE_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CODE_GALLERY == requestCode && resultCode == RESULT_OK) {
            // The picker returns its selection as a String array extra named urls; a missing or
            // empty array leaves the grid unchanged.
            String[] urls = data.getStringArrayExtra("urls");
            if (urls != null && urls.length > 0) {
                mPictureListAdapter.addPictures(urls);
            }
        }
    }

    @Override
    public void onUploadStart() {
        // Replaces any dialog still showing, so only one is on screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.toast_start_uploadingpic));
        mProgressDialog.show();
    }

    @Override
    public void onUploadProgress(int current, int total) {
        if (mProgressDialog != null) {
            // The %n placeholder in the string resource becomes current/total, e.g. "2/5" for
            // current 2 and total 5.
            mProgressDialog.setMessage(getResources().getString(R.string.toast_uploadingpic)
                    .replace("%n", current + "/" + total));
        }
    }

    @Override
    public void onUploadFinish(String[] result) {
        // Cleared first so that a repeated upload does not append to earlier results; with results
        // {"a","b"}, pics becomes "a,b".
        mCommentInfo.pics.setLength(0);
        for (String r : result) {
            mCommentInfo.addPic(r);
        }
        submitComment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the transfer and drops the listener so that no upload callback reaches the
        // destroyed activity.
        mUploadManager.abortUpload();
        mUploadManager.removeUploadListener();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private class PictureListAdapter extends BaseAdapter {
        private ArrayList<String> files;
        private DisplayImageOptions options;

        private PictureListAdapter(Context context, int lastIcon) {
            files = new ArrayList<String>();
            files.add("drawable://" + lastIcon);
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        public boolean addPicture(String filepath) {
            return addPictures(new String[] {filepath});
        }

        public boolean addPictures(String[] filepaths) {
            for (String filepath : filepaths) {
                // Each path is inserted at index 0 so the icon stays last; adding {a, b} yields b,
                // a, icon, with the newest pick first.
                files.add(0, filepath);
            }
            notifyDataSetChanged();
            return true;
        }

        public void removePicture(int index) {
            files.remove(index);
            notifyDataSetChanged();
        }

        public List<String> getFiles() {
            List<String> urls = new ArrayList<String>(files.subList(0, files.size() - 1));
            int index = 0;
            for (String url : urls) {
                if (url.startsWith("file://")) {
                    url = url.substring(7);
                    urls.set(index, url);
                }
                ++index;
            }
            return urls;
        }

        public int getCount() {
            return files.size();
        }

        public Object getItem(int position) {
            return files.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.newcomment_pic_item_layout, parent, false);
            String url = (String) getItem(position);
            ImageView pic = (ImageView) view.findViewById(R.id.newcomment_item_pic);
            ImageLoader.getInstance().displayImage(url, pic, options);
            return view;
        }
    }

    /**
     * Form state for one review; pics holds the uploaded picture values as one comma-separated
     * string.
     */
    private static class CommentInfo implements Parcelable {
        public double price;
        public int star;
        public final String aid;
        public final String uid;
        public final StringBuilder pics;
        public String content;

        public CommentInfo(String uid, String aid) {
            this(uid, aid, new StringBuilder());
        }

        public CommentInfo(String uid, String aid, StringBuilder pics) {
            this.uid = uid;
            this.aid = aid;
            this.pics = pics;
        }

        public void addPic(String url) {
            // A comma is written only between entries, never before the first one.
            if (pics.length() != 0) {
                pics.append(",");
            }
            pics.append(url);
        }

        public String getPics() {
            // An empty list is reported as null so that submitComment can leave the field out.
            return pics.length() == 0 ? null : pics.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the read order in createFromParcel.
            dest.writeDouble(price);
            dest.writeInt(star);
            dest.writeString(aid);
            dest.writeString(uid);
            dest.writeSerializable(pics);
            dest.writeString(content);
        }

        public static final Parcelable.Creator<CommentInfo> CREATOR = new Parcelable.Creator<CommentInfo>() {
            public CommentInfo createFromParcel(Parcel source) {
                double price = source.readDouble();
                int star = source.readInt();
                String aid = source.readString();
                String uid = source.readString();
                // StringBuilder is Serializable, which is why pics goes through writeSerializable
                // instead of writeString.
                StringBuilder pics = (StringBuilder) source.readSerializable();
                String content = source.readString();
                CommentInfo c = new CommentInfo(uid, aid, pics);
                c.price = price;
                c.star = star;
                c.content = content;
                return c;
            }

            @Override
            public CommentInfo[] newArray(int size) {
                return null;
            }
        };
    }
}
