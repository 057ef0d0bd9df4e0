/*
 * An ImageView that shows either a resource or an image file decoded to the view's size.
 * setImageFilepath stores the path and clears the image; the file is read only once onSizeChanged
 * has recorded a non-zero width and height. setImageFromFile then starts a thread that decodes
 * with a sample size from ImageSizeUtils, scales to the view size and posts the bitmap back to the
 * UI thread. setImageResource clears the path so a later size change does not load the file over
 * the resource.
 */
package com.quasadex.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.quasadex.app.utils.image.ImageSize;
import com.quasadex.app.utils.image.ImageSizeUtils;
import com.quasadex.app.utils.image.ViewScaleType;

/**
 * 这个图片控件用于加载资源图片和sd卡图片
 */
public class LiteImageView extends ImageView {
    private static final String TAG = "LiteImageView";
    private static final boolean DEBUG = true;

    private String filepath;
    /**
     * Last non-zero size from onSizeChanged; 0 until then, which holds back file loading.
     */
    private int width;
    private int height;

    public LiteImageView(Context context) {
        super(context);
    }
    public LiteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public LiteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(int resId) {
        if(DEBUG){
            Log.d(TAG,"setImageResource resId="+resId);
        }
        filepath = null;
        super.setImageResource(resId);
    }

    public void setImageFilepath(String filepath){
        if(DEBUG){
            Log.d(TAG,"setImageFilepath filepath="+filepath);
        }
        this.filepath = filepath;
        // Clears the old image at once; the file is decoded now if the view has a size, else when
        // onSizeChanged gives a non-zero size.
        setImageBitmap(null);
        setImageFromFile();
    }

    private void setImageFromFile(){
        if(DEBUG){
            Log.d(TAG,"setImageFromFile filepath="+filepath);
        }
        if(width == 0 || height == 0 || TextUtils.isEmpty(filepath)){
            return ;
        }
        // Each call starts its own thread.
        new Thread(){
            public void run(){
                Bitmap litebitmap = getLiteImage(filepath);
                setLiteImage(litebitmap);
            }
        }.start();

    }




    private Bitmap getLiteImage(String file){
        // These locals read the live view size rather than the cached fields.
        int width = getWidth();
        int height = getHeight();
        if(DEBUG){
            Log.d(TAG,"getLiteImage width="+width+" height="+height);
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file,opts);

        opts.inJustDecodeBounds = false;
        // Passes the file's size, the view's size and its scale type to pick how much to subsample
        // the real decode.
        opts.inSampleSize = ImageSizeUtils.computeImageSampleSize(new ImageSize(opts.outWidth,opts.outHeight),
                new ImageSize(width,height),ViewScaleType.fromImageView(this),true);

        Bitmap decodedBitmap = BitmapFactory.decodeFile(file,opts);
        if(decodedBitmap == null){
            return null;
        }
        // Scales to exactly the view's width and height, so the aspect ratio follows the view,
        // with filtering off.
        Bitmap litebitmap = Bitmap.createScaledBitmap(decodedBitmap,width,height,false);
        decodedBitmap.recycle();
        return litebitmap;
    }

    /**
     * post runs the update on the UI thread; a null bitmap clears the image.
     */
    private void setLiteImage(final Bitmap litebitmap){
        post(new Runnable() {
            public void run() {
                setImageBitmap(litebitmap);
            }
        });

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size is ignored, keeping the previous cached size.
        if(w==0 || h == 0){
            return ;
        }
        this.width = w;
        this.height = h;
        if(filepath != null){
            setImageFromFile();
        }
    }
}
