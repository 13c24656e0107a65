/*
 * Fetches a URL's body as text on its own background-priority thread and hands the text to a
 * callback on that same thread. Each failure before or during the read yields an empty string
 * instead of an exception, so callers see an error and an empty body the same way.
 */
package com.meldatra.cut.remote.util;

import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReadRemoteTextThread extends Thread {

    public interface CallBack {
        void onTaskDone(String text);
    }

    private final Context mContext;
    private final String mUrl;
    private final CallBack mCallBack;

    public ReadRemoteTextThread(Context context, String url, CallBack callBack) {
        mContext = context;
        mUrl = url;
        mCallBack = callBack;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Without a callback there is nothing to receive the result, so no request is made.
        if (mCallBack == null) {
            return;
        }

        URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mCallBack.onTaskDone("");
            return;
        }

        // 获取连接
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            mCallBack.onTaskDone("");
            return;
        }

        // 建立长连接
        urlConnection.setRequestProperty("Keep-Alive", "300");
        urlConnection.setRequestProperty("Connection", "keep-alive");
        // The connect phase and the read phase can each wait up to 20 seconds before failing.
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(20000);
        BufferedReader reader = null;
        try {
            urlConnection.connect();
        }
        catch (Exception e) {
            mCallBack.onTaskDone("");
            return;
        }

        String result = "";
        try {
            // For HTTP error statuses, getInputStream throws, the empty catch takes over and
            // result stays empty.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back, and a non-empty
                // result always ends with one.
                builder.append(line).append('\n');
            }
            // result is set only after the loop completes, so an error partway through discards
            // the text already read.
            result = builder.toString();
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        // The callback runs on this worker thread, not the caller's.
        mCallBack.onTaskDone(result);
    }

}
