/*
 * Lets the user view their name and avatar above three tabs (profile, favorites, comments) and
 * replace the avatar. Tapping the avatar opens an image picker. The chosen file is cropped to a
 * square bitmap, written to the cache directory and uploaded through the upload manager. The first
 * returned URL is then sent to the server as the new picture. One progress dialog stays open from
 * upload start until that server request finishes or fails, and a single stored request id ties
 * the HTTP callbacks back to this update.
 */
package com.obrilia.app.main.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.model.UserInfo;
import com.obrilia.util.UploadFileManager;
import com.obrilia.widget.RoundedImageView;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class MyMainFragment extends Fragment implements UploadFileManager.UploadListener, HttpResponseHandler {

    /**
     * Each index is a tab position; it matches the order in which onCreateView adds the tabs, so
     * reordering the addTab calls changes what these constants select.
     */
    public static final String TAG = "MyMainFragment";
    public static final int INDEX_PROFILE = 0;
    public static final int INDEX_MYFAVORITES = 1;
    public static final int INDEX_MYCOMMENTS = 2;

    private FragmentTabHost     mTabhost;
    /**
     * Tab to select, kept here so a value set before the view exists is applied once the tab host
     * is built.
     */
    private int                 mIndex;

    /** 选择头像 */
    private static final int    REQUEST_CODE_SELECT_IMAGE   = 100;
    /** 截取头像 */
    private static final int    REQUEST_CODE_MODIFY_IMAGE   = 101;

    private RoundedImageView    mHeadView;
    private TextView            mNameView;
    private ProgressDialog      mProgressDialog;

    /**
     * Created with the fragment and reused for every avatar change; the listener is attached just
     * before each upload starts.
     */
    private UploadFileManager   mUploadManager = new UploadFileManager(Constants.HOST + "/image/uploadPic.json");
    /**
     * INVALID_REQUESTID means no picture update request is pending. Callbacks with any other id
     * are ignored.
     */
    private long                mUpdatepicRequestId = HttpRequest.INVALID_REQUESTID;

    /**
     * Empty or failed avatar URLs both fall back to the default avatar drawable. RGB_565 stores
     * two bytes per pixel instead of four, because the avatar needs no alpha.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.icon_defaultavater)
            .showImageOnFail(R.drawable.icon_defaultavater)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public MyMainFragment() {
        super();

        mIndex = INDEX_PROFILE;
    }

    /**
     * Before onCreateView, mTabhost is null, so the index is only stored; onCreateView then calls
     * this again to switch to it.
     */
    public void setIndex(int index) {
        mIndex = index;

        if (mTabhost != null) {
            mTabhost.setCurrentTab(mIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mymain_layout, container, false);
        mHeadView = (RoundedImageView)view.findViewById(R.id.mymain_pic);
        // The picker reply comes back to onActivityResult under REQUEST_CODE_SELECT_IMAGE.
        mHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://imagepicker"));
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
            }
        });
        mNameView = (TextView)view.findViewById(R.id.mymain_name);
        // With no logged-in user the name text stays as the layout sets it, and the null URI below
        // makes the image loader show the default avatar.
        UserInfo userinfo = ArtisansApplication.getUserInfoService().getUserInfo();
        if (userinfo != null) {
            mNameView.setText(userinfo.name);
            ImageLoader.getInstance().displayImage(userinfo.pic, mHeadView, options);
        } else {
            ImageLoader.getInstance().displayImage(null, mHeadView, options);
        }
        mTabhost = (FragmentTabHost)view.findViewById(R.id.mymain_tabhost);
        // Child tabs are managed by this fragment's child fragment manager, so they are created
        // and destroyed along with this fragment's view.
        mTabhost.setup(inflater.getContext(), getChildFragmentManager(), R.id.realtabcontent);

        // Each tab uses its own copy of the same indicator layout, with only the title text
        // changing.
        TabHost.TabSpec tab0 = mTabhost.newTabSpec("MyProfileFragment");
        View tabLayout0 = inflater.inflate(R.layout.tabview_mymain_layout, null, false);
        ((TextView)tabLayout0.findViewById(R.id.tabview_mymain_title)).setText(R.string.myprofile);
        tab0.setIndicator(tabLayout0);

        TabHost.TabSpec tab1 = mTabhost.newTabSpec("MyFavoritesFragment");
        View tabLayout1 = inflater.inflate(R.layout.tabview_mymain_layout, null, false);
        ((TextView)tabLayout1.findViewById(R.id.tabview_mymain_title)).setText(R.string.myfavorite);
        tab1.setIndicator(tabLayout1);

        TabHost.TabSpec tab2 = mTabhost.newTabSpec("MyCommentsFragment");
        View tabLayout2 = inflater.inflate(R.layout.tabview_mymain_layout, null, false);
        ((TextView)tabLayout2.findViewById(R.id.tabview_mymain_title)).setText(R.string.mycomment);
        tab2.setIndicator(tabLayout2);

        // The add order fixes the tab indices: 0 profile, 1 favorites, 2 comments, matching the
        // INDEX_ constants.
        mTabhost.addTab(tab0, MyProfileFragment.class, null);
        mTabhost.addTab(tab1, MyFavoritesFragment.class, null);
        mTabhost.addTab(tab2, MyCommentsFragment.class, null);

        // Applies an index stored earlier by setIndex, or INDEX_PROFILE from the constructor.
        setIndex(mIndex);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns URL strings; only the first one is used, and an empty or
                // missing array ends the flow silently.
                String[] urls = data.getStringArrayExtra("urls");

                if (urls != null && urls.length > 0) {
                    String url = urls[0];
                    String path = Uri.parse(url).getPath();
                    File file = new File(path);
                    // Asks a crop activity for a 1:1 crop scaled to 128 by 128. With return-data
                    // set to true, the cropped bitmap comes back in the result extras under "data"
                    // rather than as a file.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 128);
                    intent.putExtra("outputY", 128);
                    intent.putExtra("return-data", true);

                    startActivityForResult(intent, REQUEST_CODE_MODIFY_IMAGE);
                }
            }
        } else if (requestCode == REQUEST_CODE_MODIFY_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bitmap showBitmap = data.getParcelableExtra("data");
                    // A fixed file name in the cache directory, so each new avatar overwrites the
                    // previous temporary one.
                    File temp = new File(getActivity().getCacheDir(), "temp_head_icon");
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(temp);
                        // compress returns false when it cannot encode; that is turned into an
                        // IOException so it reaches the same toast-and-return path as a write
                        // error.
                        if (!showBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            throw new IOException("avatar not written");
                        }
                        out.flush();
                    } catch (Exception e) {
                        // No picture or no complete file: nothing is uploaded.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.toast_upload_photo_failed, Toast.LENGTH_SHORT).show();
                        return;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Runs only after the file has been fully written and closed by the finally
                    // block above.
                    mUploadManager.addFile(temp.toString());
                    mUploadManager.setUploadListener(this);
                    mUploadManager.startUpload();
                }
            }
        }
    }

    /**
     * Any dialog still showing from an earlier upload is dismissed first, so only one stays on
     * screen; this dialog stays open through the later updatepic request.
     */
    @Override
    public void onUploadStart() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.toast_uploadingheadicon));
        mProgressDialog.show();
    }

    @Override
    public void onUploadProgress(int current, int total) {

    }

    /**
     * A non-empty result keeps the progress dialog open, because the server update still has to
     * finish; an empty result ends the flow here and closes the dialog.
     */
    @Override
    public void onUploadFinish(String[] result) {
        if (result != null && result.length > 0) {
            // The first uploaded URL is appended unencoded as the pic query parameter. CACHE_NEVER
            // makes each update reach the server.
            String url = Constants.HOST + "/user/updatepic.json?pic=" + result[0];
            HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(url).setCacheTime(HttpRequest.CACHE_NEVER).build();
            mUpdatepicRequestId = ArtisansApplication.getHttpService().execute(request, this);

            // The local user record and the avatar view are updated right away, without waiting
            // for the server's answer to the updatepic request.
            UserInfo userinfo = ArtisansApplication.getUserInfoService().getUserInfo();
            if (userinfo != null) {
                userinfo.update("pic", result[0]);
            }
            ImageLoader.getInstance().displayImage(result[0], mHeadView, options);
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onRequestStart(long id) {

    }

    @Override
    public void onRequestFinish(long id, HttpServiceMsg msg) {
        // The id is matched against the pending request and then reset to INVALID_REQUESTID, so a
        // repeated or unrelated callback does nothing.
        if (id == mUpdatepicRequestId) {
            mUpdatepicRequestId = HttpRequest.INVALID_REQUESTID;

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // The message is assumed to be a successful message with a JSON result. If reading
            // "message" throws, the error is only printed and no toast appears.
            HttpServiceSuccessfulMsg successmsg = (HttpServiceSuccessfulMsg)msg;
            JSONObject result = successmsg.result;

            try {
                Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same id matching and reset as onRequestFinish, so the dialog closes whether the
     * update succeeds or fails.
     */
    @Override
    public void onRequestFailed(long id, HttpServiceMsg msg) {
        if (id == mUpdatepicRequestId) {
            mUpdatepicRequestId = HttpRequest.INVALID_REQUESTID;

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            try {
                // A toast appears only if both the cast and the "message" lookup succeed; any
                // exception is printed and the failure passes without user feedback.
                HttpServiceSuccessfulMsg failedmsg = (HttpServiceSuccessfulMsg) msg;
                JSONObject result = failedmsg.result;
                Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
