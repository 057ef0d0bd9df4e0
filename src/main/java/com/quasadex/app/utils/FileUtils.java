/*
 * Two file helpers: one reads a whole file into a UTF-8 string, the other writes a bitmap into a
 * file as JPEG. Both catch IOException, print it and close the stream in finally. Only getString
 * tells its caller about a failure, by returning null.
 */
package com.quasadex.app.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Reads the whole file as UTF-8 text. Returns null when it cannot be read.
     */
    public static String getString(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of file; otherwise only the count bytes it filled are copied.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only once all bytes are in means a multi-byte character split across two
            // 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in stays null when opening failed, and then there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the bitmap to the file as a JPEG (quality 100), replacing what was there.
     */
    public static void put(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // Opening a FileOutputStream truncates an existing file, so the old contents are gone
            // even if compressing fails later.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            // Failures are only logged, so the caller cannot tell whether the file was written.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
