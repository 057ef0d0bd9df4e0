/*
 * Sets up the app's process-wide services once at startup and hands them out through static
 * getters. onCreate first records the instance and calls Environment.init. It then goes on only in
 * the process whose name equals the package name, where it configures the image loader and creates
 * the account, user info, HTTP, upload, image HTTP, location, city, config and crash services.
 * Location lookup is started only when no last location is known. The first fix then arrives in
 * onReceiveLocation, which stops the lookup.
 */
package com.obrilia.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.obrilia.app.service.AccountService;
import com.obrilia.app.service.BaiduLocationService;
import com.obrilia.app.service.CityService;
import com.obrilia.app.service.ConfigService;
import com.obrilia.app.service.CrashManager;
import com.obrilia.app.service.DefaultHttpService;
import com.obrilia.app.service.DefaultUploadFileService;
import com.obrilia.app.service.UploadFileService;
import com.obrilia.app.service.UserInfoService;
import com.quasadex.app.httpservice.CacheHttpService;
import com.quasadex.app.httpservice.CacheImageHttpService;
import com.quasadex.app.httpservice.DefaultImageHttpService;
import com.quasadex.app.httpservice.HttpService;
import com.quasadex.app.location.LocationService;
import com.quasadex.app.utils.AppUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ArtisansApplication extends Application implements LocationService.LocationReceiver {

    /**
     * Assigned at the start of onCreate, before the process check, so it is set in every process
     * of the app.
     */
    public static ArtisansApplication INSTANCE;

    private static final String TAG = "ArtisansApplication";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * These are assigned only by onCreate in the main process; in any other process they stay
     * null, and so do the getters below.
     */
    private static AccountService mAccountService;
    private static UserInfoService mUserInfoService;
    private static HttpService mHttpService, mImageHttpService;
    private static UploadFileService mUploadService;
    private static LocationService mLocationService;
    private static CityService mCityService;
    private static CrashManager mCrashManager;
    private static ConfigService mConfigService;

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) {
            Log.d(TAG, "ArtisansApplication onCreate " + this);
        }
        INSTANCE = this;
        Environment.init(this);
        String process = AppUtils.getProcessName(INSTANCE.getApplicationContext());
        // Android runs Application.onCreate in every process the app starts. Returning here keeps
        // secondary processes from building a second set of services and a second location client.
        if (!Environment.packageName().equals(process)) {
            Log.w(TAG, "ArtisansApplication not app's application " + process);
            return;
        }
        initImageLoader(getApplicationContext());
        mAccountService = new AccountService();
        mUserInfoService = new UserInfoService();
        // Both HTTP services and the upload service are built from default implementations given a
        // null argument; the image and plain HTTP paths each get their own cache wrapper over the
        // application context.
        mHttpService = new CacheHttpService(getApplicationContext(), new DefaultHttpService(null));
        mUploadService = new DefaultUploadFileService(null);
        mImageHttpService = new CacheImageHttpService(getApplicationContext(), new DefaultImageHttpService(null));

        mLocationService = new BaiduLocationService(getApplicationContext());
        LocationService.Location location = mLocationService.getLastLocation();
        // A known last location skips locating entirely: no listener is registered and start is
        // not called here.
        if (location == null) {
            Log.d(TAG, "can't find last location. Start to locate and add locationChanged listener");
            mLocationService.addLocationChangedListener(this);
            mLocationService.start();
        }

        mCityService = new CityService();
        mConfigService = new ConfigService();
        // The config fetch is triggered once at startup; its result is not awaited here.
        mConfigService.fetchConfigs();

        mCrashManager = CrashManager.getCrashManager(this);
        mCrashManager.reportCrash();
    }

    public static AccountService getAccountService() {
        return mAccountService;
    }

    public static UserInfoService getUserInfoService() {
        return mUserInfoService;
    }

    public static HttpService getHttpService() {
        return mHttpService;
    }

    public static UploadFileService getUploadService() {
        return mUploadService;
    }

    public static LocationService getLocationService() {
        return mLocationService;
    }

    public static CityService getCityService() {
        return mCityService;
    }

    public static HttpService getImageHttpService() {
        return mImageHttpService;
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Thread.NORM_PRIORITY is 5, so image loading threads run at priority 3, below normal work
        // such as the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by an MD5 hash of the image URI, which keeps arbitrary URIs
        // valid as file names.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO serves the most recently queued image requests first, ahead of older ones still
        // waiting.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        if (BuildConfig.DEBUG) {
            config.writeDebugLogs();
        }

        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onReceiveLocation(LocationService.Location location) {
        Log.d(TAG, "stop locate and remove locationChanged listener");
        mLocationService.stop();
        mLocationService.removeLocationChangedListener(this);
        Log.d(TAG, "current location is " + mLocationService.getLastLocation());
    }
}
