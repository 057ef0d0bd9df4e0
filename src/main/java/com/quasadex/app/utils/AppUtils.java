package com.quasadex.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class AppUtils {

    /**
     * Returns the name of the process this code runs in (the package name for the main process,
     * "package:suffix" for a process declared with android:process), or null when the running
     * processes do not list it.
     */
    public static String getProcessName(Context context) {
        // The process is found by the caller's pid.
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // No list means the name cannot be found.
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
