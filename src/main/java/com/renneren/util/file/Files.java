/*
 * Caches remote files in a fixed folder on external storage, naming each local copy after the last
 * path segment of its URL. getFilePath returns the local path when a finished copy exists.
 * Otherwise it starts a background download through saveFile and returns the URL itself.
 * getImageFilePath downloads on the calling thread instead. Both lookups share downloadingUrls, so
 * a file still being written is not handed out as complete.
 */
package com.renneren.util.file;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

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

public class Files {

    /**
     * Built once, at class load, from the external storage directory.
     */
    public static final String INTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory()+"/entertainmentResources";
    private static final File SDCardRoot = new File(INTERNAL_STORAGE_PATH);

    // URLs whose background download is still in progress
    private static final List<String> downloadingUrls = Collections.synchronizedList(new ArrayList<String>());

    public static String saveFile(URL url, String fileName) {
        String fullName = null;
        File file = null;
        FileOutputStream fileOutput = null;
        try {

            Log.i("files", "downloading: " + url);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.connect();
            if (!SDCardRoot.exists()) {
                SDCardRoot.mkdirs();
            }
            // Two URLs ending in the same name share one local file, and a later download
            // overwrites the earlier one.
            file = new File(SDCardRoot, getPath(fileName));
            fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            // getContentLength returns -1 when the server sends no length, so progress logs may
            // read like "2048/-1".
            int totalSize = urlConnection.getContentLength();
            int downloadedSize = 0;
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // read returns -1 at end of stream, and any non-positive count ends the loop.
            while ((bufferLength = inputStream.read(buffer)) > 0) {

                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                updateProgress(downloadedSize, totalSize, fileName);

            }
            fileOutput.close();
            Log.i("files", "saved: " + file);
            // Only set after a complete write, so callers get null on any failure.
            fullName = file.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed download leaves no partial file behind, so that a later lookup fetches it
            // again.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException closing) {
                    closing.printStackTrace();
                }
                // file is always non-null here, because fileOutput is only created from it.
                file.delete();
            }
        }
        return fullName;
    }


    public static String getFilePath(final String imageUrl) {

        File image = new File(SDCardRoot, getPath(imageUrl));
        String path;
        if (image.exists() && !downloadingUrls.contains(imageUrl)) {
            path = image.toString();
        } else {
            // Returning the URL lets the caller use the remote copy while the local one downloads.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        downloadingUrls.add(params[0]);
                        // URL does not escape spaces, so they become %20 here, while the raw
                        // string stays the key for the list and the file name.
                        URL alink = new URL(params[0].replace(" ", "%20"));
                        saveFile(alink, params[0]);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return params[0];
                }

                @Override
                protected void onPostExecute(String url) {
                    // Runs on the main thread after saveFile returns, whether the download
                    // succeeded or not.
                    downloadingUrls.remove(url);
                }
            }.execute(imageUrl);
            path = imageUrl;
        }
        return path;
    }

    public static String getWebFilePath(String imageUrl) {
        return null;
    }

    /**
     * Blocks until the download ends; returns "" if an exception escapes and null if saveFile
     * fails.
     */
    public static String getImageFilePath(final String imageUrl) throws MalformedURLException {
        String path = "";
        try {
            File image = new File(SDCardRoot, getPath(imageUrl));
            if (image.exists() && !downloadingUrls.contains(imageUrl)) {
                path = image.toString();
            } else {
                Log.e("files", "imageUrl" + imageUrl);
                path = saveFile(new URL(imageUrl.replace(" ", "%20")), imageUrl);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("files","exception getImageFilePath");
        }
        return path;
    }
    private static String getPath(final String imageUrl) {
        String path = "NULL_FILE";
        try {
            String[] segments = imageUrl.split("/");
            Log.e("files","path"+segments[segments.length - 1]);
            path = segments[segments.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private static void updateProgress(int downloadedSize, int totalSize, String filename) {
        Log.i("FilesDownloadProgress",downloadedSize+"/"+totalSize+" - "+filename);
    }

    public static void deleteFiles() {
        try {
            // listFiles returns null if the folder is missing, and the resulting exception is
            // caught. Only the folder's direct entries are removed, and File.delete fails on
            // non-empty subfolders.
            File SDCardRoot = new File(Environment.getExternalStorageDirectory()+"/entertainmentResources");
            File[] dirs = SDCardRoot.listFiles();
            for (File f:dirs) {
                f.delete();
                Log.i("filedeleted",""+f);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
