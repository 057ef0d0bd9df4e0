/*
 * Collects a registration form and posts it to the server as form fields. Spinner choices and
 * checked boxes are turned from list positions into server ids through static index maps. Each
 * spinner keeps its current id in its view tag, and the check boxes add to or remove from two id
 * lists. Choosing a picture opens an image picker; the result is shrunk, written to a cache file
 * and uploaded, and the returned URL reaches the image view's tag through the handler. Submit
 * reads the tags and text fields, checks the required ones in a fixed order, and sends a POST,
 * with progress dialogs shown while requests run.
 */
package com.obrilia.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.util.UploadFileManager;
import com.quasadex.app.activity.CustomTitleActivity;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.quasadex.app.utils.image.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity2 extends CustomTitleActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell the two
     * pickers apart, and the upload listener uses them to choose its messages and target view.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 100;
    private static final int REQUEST_CODE_SELECT_ID = 101;
    /**
     * Each label array below is paired by index with a map of the same order further down.
     * Position i in a spinner or check-box list must map to the server id for that same label, so
     * reordering one side without the other sends the wrong id.
     */
    private static final String[] sexs = {"男", "女"};
    private static final String[] provinces = {
        "黑龙江", "吉林", "山东", "广东",
        "江西", "河南", "海南", "湖南",
        "福建", "贵州", "辽宁", "云南",
        "安徽", "山西", "江苏", "河北",
        "浙江", "湖北", "甘肃", "四川",
        "青海", "陕西", "北京", "上海",
        "重庆", "天津", "香港", "澳门",
        "台湾", "内蒙古", "广西", "西藏",
        "宁夏", "新疆"
    };
    private static final String[] workcities = {"上海", "南京"};
    private static final String[] worktypes = {
        "油漆工", "家电修理", "水电工",
        "木瓦工", "搬家", "开锁",
        "快递", "装修杂工", "二手回收"
    };
    private static final String[] shanghai_areas = {
        "卢湾区", "徐汇区", "静安区", "长宁区",
        "浦东新区", "黄浦区", "普陀区", "闸北区",
        "虹口区", "杨浦区", "闵行区", "宝山区",
        "松江区", "嘉定区", "青浦区", "奉贤区",
        "金山区", "崇明县"
    };
    private static final String[] nanjing_areas = {
        "鼓楼区", "玄武区", "建邺区", "秦淮区",
        "下关区", "江宁区", "栖霞区", "雨花台区",
        "六合区", "浦口区", "溧水区", "高淳区"
    };

    /**
     * Province position to server id. Here the id is always position plus one: position 0 gives
     * "1", and position 33, the last province, gives "34".
     */
    private static final Map<Integer, String> provinces_map = new HashMap<Integer, String>();
    static {
        provinces_map.put(0, "1");
        provinces_map.put(1, "2");
        provinces_map.put(2, "3");
        provinces_map.put(3, "4");
        provinces_map.put(4, "5");
        provinces_map.put(5, "6");
        provinces_map.put(6, "7");
        provinces_map.put(7, "8");
        provinces_map.put(8, "9");
        provinces_map.put(9, "10");
        provinces_map.put(10, "11");
        provinces_map.put(11, "12");
        provinces_map.put(12, "13");
        provinces_map.put(13, "14");
        provinces_map.put(14, "15");
        provinces_map.put(15, "16");
        provinces_map.put(16, "17");
        provinces_map.put(17, "18");
        provinces_map.put(18, "19");
        provinces_map.put(19, "20");
        provinces_map.put(20, "21");
        provinces_map.put(21, "22");
        provinces_map.put(22, "23");
        provinces_map.put(23, "24");
        provinces_map.put(24, "25");
        provinces_map.put(25, "26");
        provinces_map.put(26, "27");
        provinces_map.put(27, "28");
        provinces_map.put(28, "29");
        provinces_map.put(29, "30");
        provinces_map.put(30, "31");
        provinces_map.put(31, "32");
        provinces_map.put(32, "33");
        provinces_map.put(33, "34");
    }
    /**
     * Work-type position to server id, one entry for each of the nine worktypes labels. The ids
     * are not consecutive, so they cannot be computed from the position.
     */
    private static final Map<Integer, String> worktypes_map = new HashMap<Integer, String>();
    static {
        worktypes_map.put(0, "101002");
        worktypes_map.put(1, "101004");
        worktypes_map.put(2, "101005");
        worktypes_map.put(3, "101006");
        worktypes_map.put(4, "102004");
        worktypes_map.put(5, "102005");
        worktypes_map.put(6, "102006");
        worktypes_map.put(7, "104001");
        worktypes_map.put(8, "104002");
    }
    /**
     * Only two cities exist: position 0 gives "1" and position 1 gives "5". The work-city
     * listener's switch uses the same two positions to pick the district list.
     */
    private static final Map<Integer, String> workcities_map = new HashMap<Integer, String>();
    static {
        workcities_map.put(0, "1");
        workcities_map.put(1, "5");
    }
    /**
     * Sex position to id: position 0 gives "1" and position 1 gives "2".
     */
    private static final Map<Integer, String> sexs_map = new HashMap<Integer, String>();
    static {
        sexs_map.put(0, "1");
        sexs_map.put(1, "2");
    }
    /**
     * District ids for the first work city, keyed by position in shanghai_areas. Both arrays have
     * 18 entries, so every check box gets a non-null tag.
     */
    private static final Map<Integer, String> shanghai_areas_map = new HashMap<Integer, String>();
    static {
        shanghai_areas_map.put(0, "1");
        shanghai_areas_map.put(1, "2");
        shanghai_areas_map.put(2, "3");
        shanghai_areas_map.put(3, "4");
        shanghai_areas_map.put(4, "5");
        shanghai_areas_map.put(5, "6");
        shanghai_areas_map.put(6, "7");
        shanghai_areas_map.put(7, "8");
        shanghai_areas_map.put(8, "9");
        shanghai_areas_map.put(9, "10");
        shanghai_areas_map.put(10, "12");
        shanghai_areas_map.put(11, "13");
        shanghai_areas_map.put(12, "5937");
        shanghai_areas_map.put(13, "5938");
        shanghai_areas_map.put(14, "5939");
        shanghai_areas_map.put(15, "8846");
        shanghai_areas_map.put(16, "8847");
        shanghai_areas_map.put(17, "8848");
    }
    /**
     * District ids for the second work city, keyed by position in nanjing_areas, with 12 entries
     * each.
     */
    private static final Map<Integer, String> nanjing_areas_map = new HashMap<Integer, String>();
    static {
        nanjing_areas_map.put(0, "65");
        nanjing_areas_map.put(1, "66");
        nanjing_areas_map.put(2, "67");
        nanjing_areas_map.put(3, "69");
        nanjing_areas_map.put(4, "71");
        nanjing_areas_map.put(5, "619");
        nanjing_areas_map.put(6, "1683");
        nanjing_areas_map.put(7, "1685");
        nanjing_areas_map.put(8, "1686");
        nanjing_areas_map.put(9, "1958");
        nanjing_areas_map.put(10, "277661");
        nanjing_areas_map.put(11, "277662");
    }

    private ImageView mPhoto;
    private EditText mName;
    private EditText mAge;
    private Spinner mSex;
    private Spinner mProvince;
    private EditText mIdCard;
    private EditText mMobile;
    private EditText mWorkAge;
    private Spinner mWorkcity;
    private LinearLayout mWorkarea;
    private LinearLayout mWorktype;
    private ImageView mID;
    private EditText mDesc;

    /**
     * At most one dialog of each kind is kept. Each start callback dismisses any dialog still
     * showing before it creates a new one, and each finish or fail callback nulls the field.
     */
    private ProgressDialog mUploadImageDialog;
    private ProgressDialog mSubmitDialog;

    /**
     * Two managers with the same upload URL, one for each picture kind, so the listener set on one
     * never replaces the listener of the other.
     */
    private UploadFileManager mUploadPhotoManager = new UploadFileManager(Constants.HOST + "/image/uploadPic.json");
    private UploadFileManager mUploadIDManager = new UploadFileManager(Constants.HOST + "/image/uploadPic.json");
    /**
     * Images are neither memory- nor disk-cached, and they are decoded as RGB_565, which uses two
     * bytes per pixel.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(false)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

    /**
     * Server ids of the checked district and work-type boxes, kept in checking order. Submit joins
     * them with commas.
     */
    private ArrayList<String> mWorkareaIds = new ArrayList<String>();
    private ArrayList<String> mWorktypeIds = new ArrayList<String>();

    private static final int MSG_UPDATE_PHOTO = 1;
    private static final int MSG_UPDATE_ID = 2;
    /**
     * Handler created with the activity, so its messages are handled on the thread that built the
     * activity. onActivityResult's upload listener posts here instead of touching the views
     * directly.
     */
    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_UPDATE_PHOTO:
                    // The tag, not the displayed bitmap, is what submit reads. An image view only
                    // counts as filled once an upload has succeeded and this message has run.
                    ImageLoader.getInstance().displayImage((String) msg.obj, mPhoto, options);
                    mPhoto.setTag(msg.obj);
                    break;
                case MSG_UPDATE_ID:
                    ImageLoader.getInstance().displayImage((String) msg.obj, mID, options);
                    mID.setTag(msg.obj);
                    break;
                }
            }
        };

    /**
     * Builds the title bar: the left button closes the activity, and the title text is the
     * register string.
     */
    @Override
    protected View getMainTitle() {
        View title = LayoutInflater.from(this).inflate(R.layout.title_custom_layout, null);
        View back = title.findViewById(R.id.title_custom_leftbutton1);
        back.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        TextView titleView = (TextView) title.findViewById(R.id.title_custom_title);
        titleView.setText(R.string.register);
        return title;
    }

    /**
     * Inflates the form, binds every field, fills the spinners and arranges for the check boxes to
     * be built. The form, not the fragment, supplies the activity's content.
     */
    @Override
    protected View getContentView() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_register_layout, null);

        mPhoto = (ImageView) view.findViewById(R.id.register_photo);
        mName = (EditText) view.findViewById(R.id.register_name);
        mAge = (EditText) view.findViewById(R.id.register_age);
        mIdCard = (EditText) view.findViewById(R.id.register_id);
        mMobile = (EditText) view.findViewById(R.id.register_mobile);
        mWorkAge = (EditText) view.findViewById(R.id.register_workage);

        mSex = (Spinner) view.findViewById(R.id.register_sex);
        // The tag is seeded with the id for position 0, so submit has a value even if no selection
        // callback has arrived yet. The same applies to the province and work-city spinners.
        mSex.setTag(sexs_map.get(0));
        ArrayAdapter<String> sex_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sexs);
        mSex.setAdapter(sex_adapter);
        mSex.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Replaces the tag with the id of the chosen position, for example position 1
                    // gives "2".
                    mSex.setTag(sexs_map.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        mProvince = (Spinner) view.findViewById(R.id.register_province);
        mProvince.setTag(provinces_map.get(0));
        ArrayAdapter<String> province_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinces);
        mProvince.setAdapter(province_adapter);
        mProvince.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mProvince.setTag(provinces_map.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        mWorkcity = (Spinner) view.findViewById(R.id.register_city);
        mWorkcity.setTag(workcities_map.get(0));
        ArrayAdapter<String> workcity_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, workcities);
        mWorkcity.setAdapter(workcity_adapter);
        mWorkcity.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Rebuilds the district check boxes for the chosen city. It reads mWorkarea,
                    // which is assigned further down in this method, so it relies on selection
                    // callbacks arriving only after getContentView has returned.
                    mWorkcity.setTag(workcities_map.get(position));
                    // Checked districts of the previous city are dropped together with their
                    // boxes, so a city change leaves no district ids from the other city.
                    mWorkareaIds.clear();
                    mWorkarea.removeAllViews();
                    LinearLayout currentLine = null;
                    String[] areas;
                    Map<Integer, String> areaid_map;
                    switch (position) {
                    case 0:
                        areas = shanghai_areas;
                        areaid_map = shanghai_areas_map;
                        break;
                    case 1:
                        areas = nanjing_areas;
                        areaid_map = nanjing_areas_map;
                        break;
                    default:
                        // Any position other than the two known cities leaves the district area
                        // empty.
                        return;
                    }
                    // Lay the check boxes out in rows, starting a new row when the current one is full
                    final int totalWidth = mWorkarea.getWidth();
                    // Remaining width of the current row. Each box is placed in the current row if
                    // it still fits; otherwise a new row is started at full width. For example,
                    // with a width of 600 and three boxes of 250, the first row takes two boxes
                    // and leaves 100, and the third box opens a second row. With a width of 0,
                    // every box starts its own row.
                    int line_left_width = totalWidth;
                    for (int i = 0; i < areas.length; i++) {
                        CheckBox cb = new CheckBox(mWorkarea.getContext());
                        cb.setText(areas[i]);
                        cb.setTextColor(Color.BLACK);
                        // Measured with unspecified specs so that getMeasuredWidth below gives the
                        // box's natural width before it is attached.
                        cb.measure(0, 0);
                        // The server id is carried in the box's tag, so the shared listener needs
                        // no index.
                        cb.setTag(areaid_map.get(i));
                        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        mWorkareaIds.add((String) buttonView.getTag());
                                    } else {
                                        // The cast makes this List.remove(Object), which drops the
                                        // first equal id. Without it, remove(int) would be chosen.
                                        mWorkareaIds.remove((String) buttonView.getTag());
                                    }
                                }
                            });
                        int cb_width = cb.getMeasuredWidth();
                        // A null row means this is the first box, so a row is always created
                        // before the first addView.
                        if (currentLine == null || line_left_width < cb_width) {
                            currentLine = new LinearLayout(mWorkarea.getContext());
                            currentLine.setOrientation(LinearLayout.HORIZONTAL);
                            mWorkarea.addView(currentLine);
                            line_left_width = totalWidth;
                        }
                        currentLine.addView(cb);
                        line_left_width -= cb_width;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        mWorkarea = (LinearLayout) view.findViewById(R.id.register_area);

        // Work types do not depend on the city, so their boxes are built once, after the delay
        // given below.
        mWorktype = (LinearLayout) view.findViewById(R.id.register_worktype);
        // Delayed so that the container has been laid out and has a width
        mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout currentLine = null;
                    final int totalWidth = mWorktype.getWidth();
                    int line_left_width = totalWidth;
                    for (int i = 0; i < worktypes.length; i++) {
                        CheckBox cb = new CheckBox(mWorktype.getContext());
                        cb.setText(worktypes[i]);
                        cb.setTextColor(Color.BLACK);
                        cb.measure(0, 0);
                        cb.setTag(worktypes_map.get(i));
                        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        mWorktypeIds.add((String) buttonView.getTag());
                                    } else {
                                        mWorktypeIds.remove((String) buttonView.getTag());
                                    }
                                }
                            });
                        int cb_width = cb.getMeasuredWidth();
                        if (currentLine == null || line_left_width < cb_width) {
                            currentLine = new LinearLayout(mWorktype.getContext());
                            currentLine.setOrientation(LinearLayout.HORIZONTAL);
                            mWorktype.addView(currentLine);
                            line_left_width = totalWidth;
                        }
                        currentLine.addView(cb);
                        line_left_width -= cb_width;
                    }
                }
            }, 300);

        // The ID image view's tag is filled the same way as the photo tag, through MSG_UPDATE_ID.
        mID = (ImageView) view.findViewById(R.id.register_idphoto);
        mDesc = (EditText) view.findViewById(R.id.register_desc);

        View submit = view.findViewById(R.id.register_submit);
        submit.setOnClickListener(this);

        View photoSubmit = view.findViewById(R.id.register_photo_submit);
        photoSubmit.setOnClickListener(this);

        View idphotoSubmit = view.findViewById(R.id.register_idphoto_submit);
        idphotoSubmit.setOnClickListener(this);

        return view;
    }

    /**
     * No fragment is supplied; the content comes from getContentView.
     */
    @Override
    protected Fragment getContentFragment() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles three buttons. Both picture buttons open the same picker, and submit validates the
     * form and posts it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register_photo_submit:
        case R.id.register_idphoto_submit:
            // The picker is reached by an implicit intent on this custom URI, asking for at most
            // one image through the "max" extra.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://imagepicker"));
            intent.putExtra("max", 1);
            // The clicked button decides the request code, which later chooses the upload manager,
            // the dialog text and the view that gets the URL.
            startActivityForResult(intent, v.getId() == R.id.register_photo_submit ? REQUEST_CODE_SELECT_PHOTO : REQUEST_CODE_SELECT_ID);
            break;
        case R.id.register_submit:
            // Spinner and image values come from view tags; instanceof guards against a tag that
            // was never set, which leaves the value null.
            String photo = null;
            if (mPhoto.getTag() instanceof String) {
                photo = (String) mPhoto.getTag();
            }
            String name = mName.getText().toString();
            String age = mAge.getText().toString();
            String sex = null;
            if (mSex.getTag() instanceof String) {
                sex = (String) mSex.getTag();
            }
            String province = null;
            if (mProvince.getTag() instanceof String) {
                province = (String) mProvince.getTag();
            }
            String idCard = mIdCard.getText().toString();
            String mobilephone = mMobile.getText().toString();
            String workage = mWorkAge.getText().toString();

            // Checked work-type ids joined by commas. For example, ["101002", "104001"] becomes
            // "101002,104001". The trailing comma is cut off, and an empty list leaves the value
            // null.
            String worktypeids = null;
            StringBuilder worktypes = new StringBuilder();
            for (String worktype : mWorktypeIds) {
                worktypes.append(worktype).append(",");
            }
            if (worktypes.length() > 0) {
                worktypeids = worktypes.substring(0, worktypes.length() - 1);
            }

            String workcity = null;
            if (mWorkcity.getTag() instanceof String) {
                workcity = (String) mWorkcity.getTag();
            }

            String workareaids = null;
            StringBuilder workareas = new StringBuilder();
            for (String workarea : mWorkareaIds) {
                workareas.append(workarea).append(",");
            }
            if (workareas.length() > 0) {
                workareaids = workareas.substring(0, workareas.length() - 1);
            }

            String idphoto = null;
            if (mID.getTag() instanceof String) {
                idphoto = (String) mID.getTag();
            }
            String desc = mDesc.getText().toString();

            Log.d("RegisterActivity2", "submit:photo url=" + photo +
                  " name=" + name +
                  " age=" + age +
                  " sex=" + sex +
                  " province=" + province +
                  " idcard=" + idCard +
                  " mobilephone=" + mobilephone +
                  " workage=" + workage +
                  " worktypeids=" + worktypeids +
                  " workcity=" + workcity +
                  " workareaids=" + workareaids +
                  " idphoto=" + idphoto +
                  " desc=" + desc);

            // Only the first missing field is reported, checked in this order: photo, name, ID
            // card, mobile, work age, work type. Age, sex, province, districts, the ID image and
            // the description are not required. A value of 0 means no error, since it is never a
            // valid resource id.
            int errorStringId = 0;
            if (photo == null) {
                errorStringId = R.string.toast_empty_photo;
            } else if (name == null || name.length() == 0) {
                errorStringId = R.string.toast_empty_name;
            } else if (idCard == null || idCard.length() == 0) {
                errorStringId = R.string.toast_empty_idcard;
            } else if (mobilephone == null || mobilephone.length() == 0) {
                errorStringId = R.string.toast_empty_mobile;
            } else if (workage == null || workage.length() == 0) {
                errorStringId = R.string.toast_empty_workage;
            } else if (worktypeids == null || worktypeids.length() == 0) {
                errorStringId = R.string.toast_empty_worktype;
            }

            if (errorStringId != 0) {
                Toast.makeText(this, errorStringId, Toast.LENGTH_SHORT).show();
                // Breaks out of the switch, so nothing is sent while a required field is missing.
                break;
            }

            // Field names are the keys the server endpoint reads. Optional values that are null,
            // such as certUrl with no ID image or regionType with no district checked, are still
            // added as pairs.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("name", name));
            nvps.add(new BasicNameValuePair("picUrl", photo));
            nvps.add(new BasicNameValuePair("age", age));
            nvps.add(new BasicNameValuePair("sex", sex));
            nvps.add(new BasicNameValuePair("province", province));
            nvps.add(new BasicNameValuePair("idCard", idCard));
            nvps.add(new BasicNameValuePair("phoneNum", mobilephone));
            nvps.add(new BasicNameValuePair("jobType", worktypeids));
            nvps.add(new BasicNameValuePair("workAge", workage));
            nvps.add(new BasicNameValuePair("regionType", workareaids));
            nvps.add(new BasicNameValuePair("certUrl", idphoto));
            nvps.add(new BasicNameValuePair("desc", desc));

            // Sent as a POST form body with caching disabled, so every submit reaches the server.
            HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
                .setUrl(Constants.HOST + "/artisans/addArtisan.json")
                .addEntity(nvps)
                .setCacheTime(HttpRequest.CACHE_NEVER)
                .build();

            // The three callbacks manage the submit dialog. Start shows a non-cancelable dialog,
            // and finish or fail dismisses it, so the form stays blocked until the request ends.
            ArtisansApplication.getHttpService().execute(request, new HttpResponseHandler() {
                    @Override
                    public void onRequestStart(long reqID) {
                        if (mSubmitDialog != null && mSubmitDialog.isShowing()) {
                            mSubmitDialog.dismiss();
                            mSubmitDialog = null;
                        }
                        mSubmitDialog = new ProgressDialog(RegisterActivity2.this);
                        mSubmitDialog.setMessage(getResources().getString(R.string.toast_registering));
                        mSubmitDialog.setCancelable(false);
                        mSubmitDialog.show();
                    }

                    @Override
                    public void onRequestFinish(long reqID, HttpServiceMsg msg) {
                        if (mSubmitDialog != null && mSubmitDialog.isShowing()) {
                            mSubmitDialog.dismiss();
                            mSubmitDialog = null;
                        }
                        // Only a successful transport message is parsed. Any other message type on
                        // finish closes the dialog without a toast.
                        if (msg instanceof HttpServiceSuccessfulMsg) {
                            JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
                            try {
                                // A code of 200 counts as a registered user. Any other code shows
                                // the server's own "message" text. A body missing these keys
                                // throws JSONException, which is only printed.
                                int resultCode = result.getInt("code");
                                if (resultCode == 200) {
                                    Toast.makeText(RegisterActivity2.this, R.string.toast_register_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(RegisterActivity2.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onRequestFailed(long reqID, HttpServiceMsg msg) {
                        // Transport failure shows a generic failure toast and does not read the
                        // message.
                        if (mSubmitDialog != null && mSubmitDialog.isShowing()) {
                            mSubmitDialog.dismiss();
                            mSubmitDialog = null;
                        }
                        Toast.makeText(RegisterActivity2.this, R.string.toast_register_failed, Toast.LENGTH_SHORT).show();
                    }
                });

            break;
        }
    }

    /**
     * Handles the picker result for either picture: shrinks the first returned image, saves it to
     * a cache file, and uploads it with the matching manager. Cancelled results and other request
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((REQUEST_CODE_SELECT_PHOTO == requestCode || REQUEST_CODE_SELECT_ID == requestCode) && resultCode == Activity.RESULT_OK) {
            // The picker returns URI strings. Only the first is used, since at most one was
            // requested, and an empty or missing array ends here.
            String[] urls = data.getStringArrayExtra("urls");
            if (urls == null || urls.length <= 0) {
                return;
            }

            Bitmap bitmap = BitmapUtils.getShrinkedBitmapFromFile(Uri.parse(urls[0]).getPath());
            // Both picture kinds write the same cache file name, so each pick overwrites the file
            // from the previous one.
            File temp = new File(RegisterActivity2.this.getCacheDir(), "temp_register_photo_icon");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
            } catch (Exception e) {
                // an undecodable picture (null bitmap) or an unwritable cache file: nothing to upload
                Toast.makeText(this, REQUEST_CODE_SELECT_PHOTO == requestCode ? R.string.toast_upload_photo_failed : R.string.toast_upload_idphoto_failed, Toast.LENGTH_SHORT).show();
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

            // The photo request uses the photo manager and every other accepted code uses the ID
            // manager, matching the two request codes let through above.
            UploadFileManager uploadManager = REQUEST_CODE_SELECT_PHOTO == requestCode ? mUploadPhotoManager: mUploadIDManager;
            // The cache file path is queued before the listener is set and the upload is started.
            uploadManager.addFile(temp.toString());
            // requestCode is captured by the listener, so each callback knows which picture it is
            // handling without any extra state.
            uploadManager.setUploadListener(new UploadFileManager.UploadListener() {
                    @Override
                    public void onUploadStart() {
                        // A dialog left from an earlier upload is closed first, so only one upload
                        // dialog is ever showing.
                        if (mUploadImageDialog != null && mUploadImageDialog.isShowing()) {
                            mUploadImageDialog.dismiss();
                            mUploadImageDialog = null;
                        }
                        mUploadImageDialog = new ProgressDialog(RegisterActivity2.this);
                        mUploadImageDialog.setMessage(getResources().getString(REQUEST_CODE_SELECT_PHOTO == requestCode ? R.string.toast_uploading_photo : R.string.toast_uploading_idphoto));
                        mUploadImageDialog.setCancelable(false);
                        mUploadImageDialog.show();
                    }

                    @Override
                    public void onUploadProgress(int bytes, int total) {
                    }

                    @Override
                    public void onUploadFinish(String[] urls) {
                        // Success means at least one URL came back. The first URL is handed to the
                        // handler, which displays it and stores it in the view tag that submit
                        // reads.
                        if (urls != null && urls.length > 0) {
                            Message msg = Message.obtain();
                            msg.what = REQUEST_CODE_SELECT_PHOTO == requestCode ? MSG_UPDATE_PHOTO : MSG_UPDATE_ID;
                            msg.obj = urls[0];
                            mHandler.sendMessage(msg);

                            if (mUploadImageDialog != null) {
                                mUploadImageDialog.dismiss();
                                mUploadImageDialog = null;
                            }
                            Toast.makeText(RegisterActivity2.this, REQUEST_CODE_SELECT_PHOTO == requestCode ? R.string.toast_upload_photo_success : R.string.toast_upload_idphoto_success, Toast.LENGTH_SHORT).show();
                        } else {
                            // An empty or null URL list counts as a failed upload: the dialog
                            // closes and the failure toast for the matching picture is shown, and
                            // the view's previous tag is left as it was.
                            if (mUploadImageDialog != null) {
                                mUploadImageDialog.dismiss();
                                mUploadImageDialog = null;
                            }
                            Toast.makeText(RegisterActivity2.this, REQUEST_CODE_SELECT_PHOTO == requestCode ? R.string.toast_upload_photo_failed : R.string.toast_upload_idphoto_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            // Runs after addFile and setUploadListener, so the queued file and the new listener
            // are both in place when the upload begins.
            uploadManager.startUpload();
        }
    }
}
