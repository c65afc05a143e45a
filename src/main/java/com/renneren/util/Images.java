/*
 * Downloads images by URL into a res folder under external storage, names each file after the last
 * path segment of its URL, and shows the images in ImageViews. loadDrawable runs getDrawable on a
 * background thread, and getDrawable goes through getImageFilePath, which uses a file that is
 * already present or otherwise downloads it right there with saveFile. getFilePath instead starts
 * a background download and returns at once. The shared synchronized list downloadingUrls marks
 * URLs that getFilePath is still fetching, so both lookups treat their partial files as missing.
 */
package com.renneren.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Images {

    public static final String INTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory() + "/res";
    private static final File SDCardRoot = new File(INTERNAL_STORAGE_PATH);
    /**
     * Entries are added in getFilePath's doInBackground and removed in its onPostExecute.
     */
    private static final List<String> downloadingUrls = Collections.synchronizedList(new ArrayList<String>());

    public static void loadDrawable(final String imageUrl, final ImageView imageView, final int defaultResId) {

        new AsyncTask<Void, Void, Drawable>() {

            @Override
            protected Drawable doInBackground(Void... params) {
                return getDrawable(imageUrl);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                super.onPostExecute(drawable);
                if (drawable != null) {
                    try {
                        imageView.setImageDrawable(drawable);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setResId(imageView, defaultResId);
            }
        }.execute();
    }

    @Nullable
    public static Drawable getDrawable(String resourceUrl) {
        Drawable drawable = null;
        try {
            final String filePath = getImageFilePath(resourceUrl);
            // If no drawable results here, loadDrawable shows the default resource instead.
            drawable = Drawable.createFromPath(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static void setResId(ImageView imageView, int defaultResId) {
        try {
            // CENTER_INSIDE is set only on this fallback path, and it stays on the view for images
            // set later.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(defaultResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String saveFile(final URL uri, final String imageUrl) {
        File file = null;
        FileOutputStream fileOutput = null;
        try {
            Log.i("files", "downloading: " + uri);
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.connect();
            int totalSize;
            int downloadedSize = 0;

            if (!SDCardRoot.exists()) {
                SDCardRoot.mkdirs();
            }

            // Two URLs ending in the same segment, such as a/x.png and b/x.png, share one file,
            // and the later download overwrites the earlier one.
            file = new File(SDCardRoot, getPath(imageUrl));
            fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            // getContentLength is -1 when the server sends no length, so progress lines then read
            // like 1024/-1.
            totalSize = urlConnection.getContentLength();

            byte[] buffer = new byte[1024];
            int bufferLength;                                                    //used to store a temporary size of the buffer

            // Copies up to 1024 bytes at a time until read signals the end of the stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                updateProgress(downloadedSize, totalSize, imageUrl);
            }
            fileOutput.close();
            Log.i("files", "saved: " + file);
            return file.toString();

        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            // A failed download leaves no file behind, so that a later lookup fetches it again.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException closing) {
                    closing.printStackTrace();
                }
                file.delete();
            }
        }
        return null;
    }

    public static String getFilePath(String imageUrl) {

        // Uses the same name mapping as saveFile, so it finds the files that saveFile writes.
        File file = new File(SDCardRoot, getPath(imageUrl));

        if (file.exists() && !downloadingUrls.contains(imageUrl)) { // + if image was not fully downloaded
            // A ready file gives its local path; otherwise the URL itself is returned while the
            // download runs.
            imageUrl = file.toString();
        } else {
            new AsyncTask<String, Void, String>() {

                protected String doInBackground(String... requestUrls) {
                    try {
                        downloadingUrls.add(requestUrls[0]);
                        // Only spaces are encoded as %20; every other character is passed to URL
                        // unchanged.
                        saveFile(new URL(requestUrls[0].replace(" ", "%20")), requestUrls[0]);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return requestUrls[0];
                }

                @Override
                protected void onPostExecute(String result) {
                    // Removal runs after saveFile has finished, whether or not it succeeded, and a
                    // failed download leaves no file, so the next lookup fetches it again.
                    downloadingUrls.remove(result);
                }
            }.execute(imageUrl);
        }
        return imageUrl;
    }


    public static String getImageFilePath(String imageUrl) throws MalformedURLException {
        try {
            File file = new File(SDCardRoot, getPath(imageUrl));
            if (file.exists() && !downloadingUrls.contains(imageUrl)) { // + if image was not fully downloaded
                return file.toString();
            } else {
                Log.e("files", "imageUrl" + imageUrl);
                // Downloads on the calling thread, which on Android must not be the UI thread;
                // returns null if the download fails.
                return saveFile(new URL(imageUrl.replace(" ", "%20")), imageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("files", "exception getImageFilePath");
        }
        // The empty string is returned only when an exception escapes above; a failed download
        // returns null from saveFile instead.
        return "";
    }

    private static String getPath(String imageUrl) {
        try {
            String[] segments = imageUrl.split("/");
            Log.e("files", "path" + segments[segments.length - 1]);
            return segments[segments.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null URL lands here, and every such failure shares this single file name.
        return "NULL_FILE";
    }

    /**
     * Logs progress only; it does not update any UI.
     */
    private static void updateProgress(int downloadedSize, int totalSize, String filename) {
        Log.i("FilesDownloadProgress", downloadedSize + "/" + totalSize + " - " + filename);
    }
}
