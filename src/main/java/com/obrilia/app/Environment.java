/*
 * Holds static device and app details used to describe the client. Environment.init fills the
 * package name, version and user agent string. Token, uid and city ids are read on each call from
 * the account and city services. Callers must run init first, or the package name and user agent
 * stay null and the version code stays 0.
 */
package com.obrilia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obrilia.app.service.AccountService;
import com.obrilia.app.service.CityService;

public class Environment {

    // post data
    private static final String device = "android";
    /**
     * Null until init runs; init rebuilds it from scratch on each call.
     */
    private static String useragent = null;
    private static String versionName = null;
    private static int versionCode = 0;
    private static String packageName = null;

    public static void init(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Produces "api 1.0(<package>;default;android;<release>;<fingerprint>)", for example "api
        // 1.0(com.obrilia.app;default;android;4.4.2;...)".
        StringBuilder useragentstr = new StringBuilder();
        useragentstr.append("api 1.0");
        useragentstr.append("(");
        useragentstr.append(packageName).append(";");
        useragentstr.append("default").append(";");
        useragentstr.append(device).append(";");
        useragentstr.append(Build.VERSION.RELEASE).append(";");
        useragentstr.append(Build.FINGERPRINT);
        useragentstr.append(")");

        useragent = useragentstr.toString();
    }

    public static String packageName() {
        return packageName;
    }

    public static int versionCode() {
        return versionCode;
    }

    /**
     * Not cached here; each call reads the current value from AccountService.
     */
    public static String token() {
        return AccountService.getToken();
    }

    public static String uid() {
        return AccountService.getUID();
    }

    public static String device() {
        return device;
    }

    public static String useragent() {
        return useragent;
    }

    /**
     * Needs the city service created by ArtisansApplication.onCreate; returns 0 when no city has
     * been located.
     */
    public static int getLocatedCityid() {
        CityService.City city = ArtisansApplication.getCityService().getLocatedCity();
        return city != null ? city.id : 0;
    }

    /**
     * Same rule as the located city: 0 means no city is selected.
     */
    public static int getSelectedCityid() {
        CityService.City city = ArtisansApplication.getCityService().getSelectedCity();
        return city != null ? city.id : 0;
    }

}
