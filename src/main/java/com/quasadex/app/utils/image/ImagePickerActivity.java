/*
 * Lets the user pick JPEG and PNG images from the device media store, grouped by parent folder, or
 * take a new photo, and returns the chosen file URLs to the caller. The activity reads a path and
 * a pick limit from its intent or saved state, then builds an inner grid adapter that queries
 * MediaStore and holds the visible list, the per-folder lists, their summaries and the selection.
 * A popup list switches which folder the grid shows. Tapping a cell's mark toggles selection,
 * tapping its image opens the preview browser, and the first cell of the All view launches the
 * camera. The finish button, or a RESULT_OK from the browser (including after a camera shot), ends
 * in exit, which returns the URLs under "urls".
 */
package com.quasadex.app.utils.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasadex.app.R;
import com.quasadex.app.utils.FileUtils;
import com.quasadex.app.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class ImagePickerActivity extends Activity implements OnItemClickListener,OnClickListener{
    private TextView mCategory;
    private Button mFinish;
    private View mPreview;
    private View mCategoryLayout;
    private ImageViewerAdapter mImageViewerAdapter;
    private String mRoot;
    
    /**
     * Upper bound on the selection: imageSelectedListener ignores new picks once selected.size()
     * equals it, and updateTitle shows it as the denominator. It is overwritten by the "max" extra
     * whenever an extras bundle is present.
     */
    private int MAX_PICK_COUNT = 9;
    
    /**
     * Position in the popup's category list, which follows the adapter's summaries order, where 0
     * is the All entry; it drives the checkmark and the label text.
     */
    private int mCurrentCategoryIndex = 0;
    
    private PopupWindow mPopupWindow;
    
    /**
     * Request codes that let onActivityResult tell the preview browser's result apart from the
     * camera's.
     */
    private static final int REQUEST_CODE_IMAGE_BROWSER = 100;
    private static final int REQUEST_CODE_CAMERA = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the path, the category index and "max" come back from the saved state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mRoot = intent.getExtras().getString("path");
                MAX_PICK_COUNT = intent.getExtras().getInt("max");
            }
        } else {
            mRoot = savedInstanceState.getString("path");
            mCurrentCategoryIndex = savedInstanceState.getInt("categoryIndex");
            MAX_PICK_COUNT = savedInstanceState.getInt("max");
        }
        setContentView(R.layout.imagepicker_layout);
        View back = findViewById(R.id.imagepicker_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mPreview = findViewById(R.id.imagepicker_preview);
        mPreview.setOnClickListener(this);
        mFinish = (Button)findViewById(R.id.imagepicker_finish);
        mFinish.setOnClickListener(this);
        // Starts disabled because the selection is empty, including after recreation; updateTitle
        // enables it on the first pick.
        mFinish.setEnabled(false);
        GridView gridView = (GridView)findViewById(R.id.imagepicker_gridview);
        // The constructor runs the whole media store query synchronously, so it completes inside
        // onCreate before the grid is filled.
        mImageViewerAdapter = new ImageViewerAdapter(getApplicationContext(), mRoot);
        gridView.setAdapter(mImageViewerAdapter);
        gridView.setOnItemClickListener(this);
        mCategory = (TextView)findViewById(R.id.imagepicker_category);
        mCategory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the label while the popup is showing closes it instead of
                // stacking a new one.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                    return;
                }
                ListView listview = new ListView(ImagePickerActivity.this);
                listview.setBackgroundResource(R.color.white);
                listview.setDividerHeight(1);
                listview.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
                // Rebuilt from the adapter's summaries on every open, so list positions line up
                // with getCategoryTitle and mCurrentCategoryIndex.
                listview.setAdapter(new CategoryAdapter(mImageViewerAdapter.getCategory()));
                listview.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mCurrentCategoryIndex = position;
                        // The tag is the category name that CategoryAdapter.getView stored on the
                        // row, used as the key into the adapter's per-folder lists.
                        mImageViewerAdapter.setCategory((String)view.getTag());
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                        updateCategory(position);
                    }
                });
                // The popup takes four fifths of the screen height; e.g. a 2000 px screen gives
                // 1600, and with the bar's top at y=1850 the popup is placed at y=250.
                int height = ScreenUtils.getScreenHeight(ImagePickerActivity.this) * 4 / 5;
                mPopupWindow = new PopupWindow(listview, LayoutParams.MATCH_PARENT, height, true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setOutsideTouchable(false);
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
                int location[] = new int[2];
                // mCategoryLayout is assigned later in onCreate, which works because this handler
                // only runs on a click after onCreate has returned.
                mCategoryLayout.getLocationOnScreen(location);
                // Show the popup directly above the category bar
                mPopupWindow.showAtLocation(mCategoryLayout, Gravity.NO_GRAVITY, location[0], location[1] - height);
            }
        
            /**
              * The category list adapter
              */
            final class CategoryAdapter extends BaseAdapter {
                /**
                 * Snapshot of the summaries taken when the popup opens; it does not follow later
                 * changes in the adapter.
                 */
                private ImageCatetorySummary[] summary;
                /**
                 * Folder covers are cached in memory only and decoded as RGB_565, which uses 2
                 * bytes per pixel instead of 4.
                 */
                private DisplayImageOptions options;

                public CategoryAdapter(ImageCatetorySummary[] summary) {
                    this.summary = summary;
                    options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
                }
        
                @Override
                public int getCount() {
                    return summary.length;
                }
        
                @Override
                public Object getItem(int position) {
                    return summary[position];
                }
        
                @Override
                public long getItemId(int position) {
                    return position;
                }
        
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagepicker_category_item_layout, parent, false);
                    }
                    
                    ImageCatetorySummary s = (ImageCatetorySummary)getItem(position);

                    ImageView img = (ImageView)view.findViewById(R.id.imagepicker_category_image);
                    // The cover is the first URL of the folder, which is its most recently
                    // modified image because of the query's sort order.
                    ImageLoader.getInstance().displayImage(s.pic, img, options);

                    TextView name = (TextView)view.findViewById(R.id.imagepicker_category_name);
                    name.setText(s.categoryname);

                    TextView count = (TextView)view.findViewById(R.id.imagepicker_category_count);
                    count.setText(String.valueOf(s.count));
                    
                    View checkmark = view.findViewById(R.id.imagepicker_category_checkmark);
                    // Only the row matching the current category index shows the checkmark;
                    // recycled rows are reset here either way.
                    checkmark.setVisibility(mCurrentCategoryIndex == position ? View.VISIBLE : View.GONE);
                    view.setTag(s.categoryname);

                    return view;
                }
            }            
        });

        mCategoryLayout = findViewById(R.id.imagepicker_category_layout);
        // Restores the grid to the category at the saved index. getCategoryTitle returns null when
        // that index is past the end, and setCategory then ignores it, leaving the All list built
        // by the constructor.
        mImageViewerAdapter.setCategory(mImageViewerAdapter.getCategoryTitle(mCurrentCategoryIndex));
        updateCategory(mCurrentCategoryIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selected images are not saved; only the root, the current category index and the max
        // survive recreation.
        outState.putString("path", mRoot);
        outState.putInt("categoryIndex", mCurrentCategoryIndex);
        outState.putInt("max", MAX_PICK_COUNT);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
    }

    /**
     * Zero picks disables both finish and preview; otherwise the button reads the finish text
     * followed by the count, e.g. 3 of 9 gives "(3/9)" appended.
     */
    private void updateTitle(int selectCount) {
        if (selectCount == 0) {
            mFinish.setEnabled(false);
            mFinish.setText(R.string.finish);
        } else {
            mFinish.setEnabled(true);
            String title = getResources().getString(R.string.finish);
            StringBuilder sb = new StringBuilder(title).append("(").append(selectCount).append("/").append(MAX_PICK_COUNT).append(")");
            mFinish.setText(sb.toString());
        }
        mPreview.setEnabled(selectCount != 0);
    }
    
    /**
     * Index 0 is the All summary, so the label shows the localized R.string.all instead of the
     * internal "All" key.
     */
    void updateCategory(int index)  {
        if (index == 0) {
            mCategory.setText(R.string.all);
        } else {
            mCategory.setText(mImageViewerAdapter.getCategoryTitle(index));
        }
    }
    
    @Override
    public void onClick(View v) {
        // Matched by reference, since the activity is the click listener for both the preview and
        // finish buttons.
        if (v == mPreview) {
            gotoPreview();
        } else if (v == mFinish) {
            String[] urls = mImageViewerAdapter.getSelectedImageUrls();
            exit(urls);
        }
    }
     
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The browser reports the user's final choice under "selected", and that array becomes
        // this activity's result unchanged.
        if (requestCode == REQUEST_CODE_IMAGE_BROWSER) {
            if (resultCode == RESULT_OK) {
                String[] urls = data.getStringArrayExtra("selected");
                exit(urls);                      
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                // With no EXTRA_OUTPUT on the capture intent, the camera app returns only a small
                // thumbnail Bitmap in the "data" extra.
                Bitmap bitmap = (Bitmap)data.getExtras().get("data");
                // Named by the current time in milliseconds inside the app's cache directory, so
                // successive shots get distinct files.
                File dest = new File(getCacheDir(), String.valueOf(System.currentTimeMillis()) + ".jpg");
                FileUtils.put(dest, bitmap);
                // Opens the browser with this single image preselected, so confirming there comes
                // back through the REQUEST_CODE_IMAGE_BROWSER branch and exits with it.
                gotoPreviewFromCamera("file://" + dest.getAbsolutePath());
            }
        }
    }
    
    /**
     * Sends the visible images without the camera cell, the current selection, and
     * lastSelectedIndex as the starting index into "urls".
     */
    private void gotoPreview() {
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        intent.putExtra("urls", mImageViewerAdapter.getImageUrls());
        intent.putExtra("selected", mImageViewerAdapter.getSelectedImageUrls());
        intent.putExtra("current", mImageViewerAdapter.getLastSelectedIndex());
        startActivityForResult(intent, REQUEST_CODE_IMAGE_BROWSER);
    }
    
    private void gotoPreviewFromCamera(final String filepath) {
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        intent.putExtra("urls", new String[]{filepath});
        intent.putExtra("selected", new String[]{filepath});
        intent.putExtra("current", 0);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_BROWSER);
    }
    
    /**
     * Returns the given URL array to the caller under "urls" and closes the picker.
     */
    private void exit(String[] urls) {
        Intent intent = new Intent();
        intent.putExtra("urls", urls);       
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Per-cell record stored as a view tag, so the shared click listeners can find the URL,
     * position and image view of the cell that was tapped.
     */
    private static class ItemInfo {
        public String url;
        public ImageView selectedView;
        public ImageView imageView;
        public View parent;
        public int position;
    }

    /**
     * Grid adapter that owns all picker state: it builds the folder lists once in its constructor,
     * swaps the visible list in setCategory, and tracks selection and the last previewed index for
     * the activity's browser and finish actions.
     */
    private class ImageViewerAdapter extends BaseAdapter {
        private static final String TAG = "ImageViewerAdapter";
        private static final String CATEGORY_ALL = "All";
    
        /**
         * Current grid contents; in the All view index 0 is the camera entry and real images start
         * at 1.
         */
        private ArrayList<String> urls = new ArrayList<String>();
        private String root;
        /**
         * Folder name to its image URLs, in the order folders were first met while reading the
         * cursor, with the "All" key put last.
         */
        private LinkedHashMap<String, ArrayList<String>> categories = new LinkedHashMap<String, ArrayList<String>>();
        /**
         * Same keys, but "All" is put first, so it is index 0 for getCategory and
         * getCategoryTitle.
         */
        private LinkedHashMap<String, ImageCatetorySummary> summaries = new LinkedHashMap<String, ImageCatetorySummary>();
        /**
         * Selected URLs in pick order; cells are matched by URL, so picks survive category
         * switches.
         */
        private ArrayList<String> selected = new ArrayList<String>();
        
        /**
         * True while the All list is shown, which is the only case where position 0 is the camera
         * cell and positions are offset by one.
         */
        private boolean isAll = true;
        /**
         * Index into the array from getImageUrls, not a grid position.
         */
        private int lastSelectedIndex = 0;
        
        /**
         * The camera icon is decoded as ARGB_8888, while photo thumbnails below use RGB_565 to
         * halve memory, with placeholder drawables while loading, on empty URI and on failure.
         */
        private DisplayImageOptions cameraOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(false)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .build();
        
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnLoading(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory(true)
        .cacheOnDisk(false)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        
        private int imageHeight;
    
        private static final boolean DEBUG = true;
      
        public ImageViewerAdapter(Context context, String root) {
            int width = ScreenUtils.getScreenWidth(context);
            // Cell height is a third of the width left after subtracting twice 2dp; e.g. a 1080 px
            // screen where dp2px returns 6 gives (1080 - 12) / 3 = 356.
            int size = width - ScreenUtils.dp2px(context, 2) * 2;
            imageHeight = size / 3;
            setRootpath(context, root);
        }
        
        private void setRootpath(Context context, String root) {
            if (DEBUG) {
                Log.d(TAG, "setRootpath " + root + " start");
            }
            this.root = root;
    
            urls.clear();
            // The first cell of the "All" category is the camera entry
            urls.add("drawable://" + String.valueOf(R.drawable.icon_camera));
          
            // Asks the media scanner to refresh external storage before the query; sendBroadcast
            // is asynchronous, so the query sees whatever the store holds at that moment.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));            
            }
            
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns.DATA
            };
            // Only JPEG and PNG rows are returned.
            String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";
            String[] selectionArgs = {"image/jpeg", "image/png"};
            // Newest first, so the first URL of each folder list is its newest image and serves as
            // that folder's cover.
            String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc";
            
            Cursor cursor = cr.query(uri, projection, selection, selectionArgs,sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    urls.add("file://" + image_path);
    
                    File file = new File(image_path);
                    // Groups each image under the name of the folder that contains it.
                    String category = file.getParentFile().getName();
                    int pos = category.lastIndexOf(File.separatorChar);
                    if (pos != -1) {
                        category = category.substring(pos + 1);
                    }
                    ArrayList<String> category_urls = categories.get(category);
                    if(category_urls == null){
                        category_urls = new ArrayList<String>();
                        categories.put(category, category_urls);
                    }
                    category_urls.add("file://" + image_path);                
                }
            
                cursor.close();
            }    
            // The All list is a copy of urls that keeps the camera entry, so setCategory("All")
            // puts it back at position 0.
            categories.put(CATEGORY_ALL, new ArrayList<String>(urls));       
            // The camera entry is left out of the cover and count: with 5 images urls has 6
            // entries, the cover is urls.get(1) and the count is 5; with no images the cover is
            // null and the count is 0.
            summaries.put(CATEGORY_ALL, new ImageCatetorySummary(urls.size() > 1 ? urls.get(1) : null, CATEGORY_ALL, urls.size() - 1));
    
            // Folder lists are created only when an image is added, so values.get(0) has an
            // element for every key except "All", which is skipped.
            Iterator<String> iterator_keys = categories.keySet().iterator();  
            while(iterator_keys.hasNext()){  
                String key = iterator_keys.next();
                if (CATEGORY_ALL.equals(key)) {
                    continue;
                }
                ArrayList<String> values = categories.get(key);
                summaries.put(key, new ImageCatetorySummary(values.get(0), key, values.size()));
            }
    
            if (DEBUG) {
                Log.d(TAG, "setRootpath " + root + " finish");
                for(Entry<String, ImageCatetorySummary> entry : summaries.entrySet()) { 
                    Log.d(TAG, "entry=" + String.valueOf(entry.getValue()));
                } 
            }
        }
      
        @Override
        public int getCount() {
            return urls.size();
        }
       
        @Override
        public Object getItem(int position) {
            return urls.get(position);
        }
     
        @Override
        public long getItemId(int position) {
            return position;
        }
      
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (DEBUG) {
                Log.d(TAG, "ImageViewerAdapter getView position=" + position);
            }
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagepicker_image_item_layout, parent, false);
            }
            String url = (String)getItem(position);
            ImageView imageView = (ImageView)view.findViewById(R.id.imagepicker_item_image);
            // The height is set on every bind, giving each cell the size computed in the
            // constructor.
            imageView.getLayoutParams().height = imageHeight;
    
            ImageView selectedView = (ImageView)view.findViewById(R.id.imagepicker_item_select);
    
            // A fresh record is tagged on every bind, so a recycled view's listeners see the URL
            // and position it now shows.
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.url = url;
            itemInfo.parent = view;
            itemInfo.selectedView = selectedView;
            itemInfo.imageView = imageView;
            itemInfo.position = position;
            
            imageView.setTag(itemInfo);
            // The camera cell exists only at position 0 of the All view; it has no selection mark
            // and tapping it starts a capture.
            if (position == 0 && isAll) {
                ImageLoader.getInstance().displayImage(url, imageView, cameraOptions);
                selectedView.setVisibility(View.GONE);
                imageView.setOnClickListener(cameraSelectedListener);
            } else {
                ImageLoader.getInstance().displayImage(url, imageView, options);
                selectedView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(previewListener);
                selectedView.setTag(itemInfo);
                selectedView.setOnClickListener(imageSelectedListener);
            }    
            
            // Selection look is recomputed from the URL on every bind because a recycled view
            // still shows its previous cell's state.
            boolean isSelected = selected.contains(url);
            if (isSelected) {
                selectedView.setImageResource(R.drawable.icon_selected);
                // ImageView.setAlpha(int) takes 0 to 255, so selected images are dimmed to about
                // half opacity.
                imageView.setAlpha(128);
            } else {
                selectedView.setImageResource(R.drawable.icon_unselected);
                imageView.setAlpha(255);
            }
            return view;
        }
       
        private View.OnClickListener previewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof ItemInfo) {
                    ItemInfo itemInfo = (ItemInfo)tag;
                    // In the All view grid positions are one ahead of getImageUrls, since that
                    // array drops the camera entry; e.g. tapping position 3 previews index 2.
                    lastSelectedIndex = isAll ? itemInfo.position - 1 : itemInfo.position;
                    gotoPreview();
                }
            }
        };  
      
        private View.OnClickListener imageSelectedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof ItemInfo && v instanceof ImageView) {
                    ItemInfo itemInfo = (ItemInfo)tag;
                    ImageView view = (ImageView)v;
                    boolean isSelected = selected.contains(itemInfo.url);
                    if (isSelected) {
                        view.setImageResource(R.drawable.icon_unselected);
                        itemInfo.imageView.setAlpha(255);
                        selected.remove(itemInfo.url);
                    } else {
                        // At the limit a new pick is ignored with no feedback; removing a pick is
                        // still allowed.
                        if (selected.size() == MAX_PICK_COUNT) {
                            return;
                        }
                        view.setImageResource(R.drawable.icon_selected);
                        itemInfo.imageView.setAlpha(128);
                        selected.add(itemInfo.url);
                    }
                    // Keeps the finish and preview buttons in step with the selection count.
                    updateTitle(selected.size());
                }
            }
        };  
             
        private View.OnClickListener cameraSelectedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handled in onActivityResult under REQUEST_CODE_CAMERA.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
       };
    
       /**
        * Drops the camera entry in the All view so indices match lastSelectedIndex.
        */
       public String[] getImageUrls() {
           return urls.subList(isAll ? 1 : 0, urls.size()).toArray(new String[0]);
       }
       
       public String[] getSelectedImageUrls() {
           return selected.toArray(new String[0]);
       }
       
       public int getLastSelectedIndex() {
           return lastSelectedIndex;
       }
       
       /**
        * Returns summaries in map order, All first then folders, which is the order the popup
        * lists and the order mCurrentCategoryIndex refers to.
        */
       public ImageCatetorySummary[] getCategory() {
            Set<Entry<String, ImageCatetorySummary>> entries = summaries.entrySet();
            ImageCatetorySummary[] resultArray = new ImageCatetorySummary[entries.size()];  
    
            int index = 0;
            for(Entry<String, ImageCatetorySummary> entry : entries) { 
                resultArray[index++] = entry.getValue();
            } 
            return resultArray;
       }
    
       /**
        * Replaces the visible list with a copy of the category's URLs and redraws; a null name
        * leaves everything unchanged.
        */
       public void setCategory(String category) {
            if (category != null) {
                ArrayList<String> urls = categories.get(category);
                this.urls.clear();
                this.urls.addAll(urls);
                isAll = CATEGORY_ALL.equals(category);
                // Reset because the previous index pointed into the old list.
                lastSelectedIndex = 0;
                notifyDataSetChanged();
            }
       }
    
       /**
        * Walks the summaries in order to find the key at the given index; indices past the end
        * yield null.
        */
       public String getCategoryTitle(int index) {
           Set<Entry<String, ImageCatetorySummary>> entries = summaries.entrySet();
           int i = 0;
           for(Entry<String, ImageCatetorySummary> entry : entries) { 
                if (i++ == index) {
                    return entry.getKey();
                }
           }
           return null;
       }
    }

    /**
     * Cover URL, name and image count of one category, shown as a row in the popup.
     */
    public static class ImageCatetorySummary {
        public String pic;
        public String categoryname;
        public int count;

        public ImageCatetorySummary(final String pic, final String categoryname, int count) {
            this.pic = pic;
            this.categoryname = categoryname;
            this.count = count;
        }

        /**
         * Used only by the adapter's debug logging of the summaries.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("categoryname=").append(categoryname).append(" count=").append(count);
            return sb.toString();
        }
    }
}
