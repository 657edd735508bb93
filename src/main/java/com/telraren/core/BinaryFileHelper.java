/*
 * Static helpers for binary files: named files in the current activity's internal files directory,
 * files in the public Download directory, bitmap encoding and scaling, and a shared stream copy.
 * Internal paths are resolved through ActivityBroker at each call, so an activity must be
 * registered. Write and download failures are logged rather than thrown; readFromFile passes its
 * IOException on.
 */
package com.telraren.core;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Binary files: by default in the app-internal files directory, downloads in the public Download directory.
 */
public class BinaryFileHelper
{
    /**
     * Asks the current activity each time; the directory is not cached.
     */
    private static File getFilesDir()
    {
        return ActivityBroker.getInstance().current().getFilesDir();
    }

    public static File getFile(String name)
    {
        return new File(getFilesDir(), name);
    }

    public static boolean exists(String name)
    {
        return getFile(name).exists();
    }

    public static boolean delete(String name)
    {
        return getFile(name).delete();
    }

    /**
     * @return the first internal file whose name starts with prefix, or null
     */
    public static File findFile(String prefix)
    {
        // The order comes from listFiles, which is not sorted, so with several matches any of them
        // may be returned.
        for (File file : getFilesDir().listFiles())
            if (file.isFile() && file.getName().startsWith(prefix))
                return file;

        return null;
    }

    public static void deleteOlderThan(String regex, int days)
    {
        deleteOlderThan(regex, days, getFilesDir());
    }

    /**
     * deletes the files of dir whose name matches regex and that are older than the given days
     */
    public static void deleteOlderThan(String regex, int days, File dir)
    {
        Pattern pattern = Pattern.compile(regex);
        // 24L makes the product long: 30 days are 2,592,000,000 ms, more than an int can hold.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : dir.listFiles())
        {
            // find matches the pattern anywhere in the name, not the whole name.
            if (file.isFile() && pattern.matcher(file.getName()).find() && file.lastModified() < limit)
                file.delete();
        }
    }

    public static void writeToFile(String name, byte[] data)
    {
        try
        {
            // An existing file of the same name is overwritten.
            OutputStream out = new FileOutputStream(getFile(name));
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            Log.e("BinaryFileHelper", "cannot write " + name, ex);
        }
    }

    public static byte[] readFromFile(File file) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy closes the input stream; the in-memory output needs no closing.
        copy(new FileInputStream(file), out);
        return out.toByteArray();
    }

    public static File getPublicDownloadLocation()
    {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the directory when it is missing.
        dir.mkdirs();
        return dir;
    }

    public static File getPublicFile(String name)
    {
        return new File(getPublicDownloadLocation(), name);
    }

    /**
     * downloads url into the public file fileName; on failure no file is left behind
     */
    public static void downloadFile(String url, String fileName)
    {
        File target = getPublicFile(fileName);
        try
        {
            InputStream in = new URL(url).openStream();
            OutputStream out;
            try
            {
                out = new FileOutputStream(target);
            }
            catch (IOException ex)
            {
                // The input stream is closed here because copy, which would close it, is never
                // reached.
                in.close();
                throw ex;
            }
            try
            {
                copy(in, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            Log.e("BinaryFileHelper", "cannot download " + fileName, ex);
            // Removes a partly written file, so an interrupted download leaves nothing behind.
            target.delete();
        }
    }

    public static byte[] getBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
    {
        // Takes height before width and swaps them into createScaledBitmap's width-then-height
        // order; true filters while scaling.
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * copies in to out and closes in
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Reads in 8 KiB blocks; read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        finally
        {
            // Only the input is closed; callers close the output themselves.
            in.close();
        }
    }
}
