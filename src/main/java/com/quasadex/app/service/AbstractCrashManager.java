/*
 * Records uncaught exceptions in a "crashlog" file in the app's files directory, then passes them
 * on to the default handler that was installed before. Subclasses supply reportCrash;
 * getCrashDetail reads the accumulated log and cleanup deletes it.
 */
package com.quasadex.app.service;

import android.content.Context;
import android.util.Log;

import com.quasadex.app.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class AbstractCrashManager {
	
	private final static String TAG = AbstractCrashManager.class.getSimpleName();
	private final static boolean DEBUG = true;
	
	private File mCrashFile = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	
	public abstract void reportCrash();
	
	public AbstractCrashManager(Context context) {
		mCrashFile = new File(context.getFilesDir(), "crashlog");
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The process-wide handler is replaced as soon as an instance is built; the log is written
		// before delegating, since the previous handler may end the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				catchCrash(thread, ex);
				
				mDefaultHandler.uncaughtException(thread, ex);
			}
		});
		
	}
	
	public void catchCrash(Thread thread, Throwable ex) {
		Log.e(TAG, "catch a crash");
		ex.printStackTrace();
		
		PrintStream errStream = null;
		PrintStream oldErr = System.err;
		try {
			// A new file is opened without append and an existing one in append mode, so each
			// crash adds a "=====" separated trace after the earlier ones.
			boolean hasCrash = true;
			if (!mCrashFile.exists()) {
				mCrashFile.createNewFile();
				hasCrash = false;
			} 
			
			// temporarily redirect System.err so the stack trace is appended to the crash file
			errStream  = new PrintStream(new FileOutputStream(mCrashFile, hasCrash));
			errStream.append("=====\n");
			System.setErr(errStream);
			ex.printStackTrace();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Restoring the saved stream in finally keeps later error output off the closed file
			// stream, even when writing failed.
			System.setErr(oldErr);
			if (errStream != null) {
				errStream.close();
			}
			
		}
	}
	
	public String getCrashDetail() {
		if (mCrashFile == null || !mCrashFile.exists()) {
			return null;
		} else {
			return FileUtils.getString(mCrashFile);
		}
	}
	
	public void cleanup() {
		if (mCrashFile != null && mCrashFile.exists()) {
			mCrashFile.delete();
		}
	}
	
}
