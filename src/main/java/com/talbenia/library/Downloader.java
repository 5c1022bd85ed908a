package com.talbenia.library;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on a background AsyncTask and reports the outcome to a Callback on the
 * main thread.
 */
public class Downloader {

    /**
     * Copy {@link InputStream} to {@link OutputStream}. Source and Destination of copy is available method parameters
     * of this function. Both streams will automatically closed.
     *
     * @param in used to read from source
     * @param out used write into destination
     * @throws IOException if there is any unexpected error on saving file
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 4 KiB chunks until read returns -1. Both streams are closed after the last
        // chunk is written.
        byte[] buffer = new byte[4 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.close();
        in.close();
    }

    /**
     * Http GET file to file
     *
     * @param url is destination of source file
     * @param file is destination or target of download
     * @param callback used to request status of operation Success or Error
     * and used operation status or differed it to other part of application
     */
    public static void get(String url, File file, Callback callback) {
        // AsyncTask.execute must be called from the main thread, and the callbacks also run there.
        new DownloadTask(url, file, callback).execute();
    }

    /**
     * Used differed request state and response back data status between parts of application.
     *
     */
    public interface Callback {

        void onError(Exception ex);

        void onSuccess(File result);
    }

    /**
     * Asynchronous task that downloads the response data using {@link HttpURLConnection}
     * and reports success or failure to the callback.
     */
    private static class DownloadTask extends AsyncTask<Void, Exception, File> {

        private Callback callback;
        private File destination;
        private String url;

        private DownloadTask(String url, File destination, Callback callback) {
            this.url = url;
            this.destination = destination;
            this.callback = callback;
        }

        protected File download(Void... params) {
            File result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Parent directories are created before connecting so that FileOutputStream can
                // open the destination.
                if (!destination.getParentFile().exists()) {
                    destination.getParentFile().mkdirs();
                }
                connection.connect();
                copy(connection.getInputStream(), new FileOutputStream(destination));
                connection.disconnect();
                result = destination;
            } catch (IOException ex) {
                // The error is routed through publishProgress so that onError runs on the main
                // thread. A null result then suppresses onSuccess.
                publishProgress(ex);
                result = null;
            }
            return result;
        }

        protected void deliverResult(File result) {
            super.onPostExecute(result);
            // A null result means the download failed and onError has already been delivered.
            if (result != null) {
                callback.onSuccess(result);
            }
        }

        /**
         * Passes the first reported exception to the callback.
         *
         * @param values exceptions published by the download
         */
        protected void reportError(Exception... values) {
            super.onProgressUpdate(values);
            // The download publishes at most one exception, so values[0] is that exception.
            callback.onError(values[0]);
        }

        @Override
        protected File doInBackground(Void... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(File result) {
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            reportError(values);
        }
    }
}
