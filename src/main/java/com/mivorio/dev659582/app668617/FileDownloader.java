/*
 * Each start request becomes a Download that is recorded by url in a map and queued on a single
 * worker thread; a cancel request finds its Download through that map. A Download writes to path
 * plus ".part", renames the file onto path only on success, and sends its broadcasts under its own
 * lock. When it ends, it posts back to the main thread to leave the map, and the service stops
 * itself once the map is empty.
 */
package com.mivorio.dev659582.app668617;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the file at FROM_URI to TO_PATH, one download at a time, asking for ACCEPT_HEADER
 * and refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. It broadcasts
 * FileDownloader.broadcast.DOWNLOADING when a download starts, then DOWNLOADED (with AUTOPLAY),
 * CANCELLED or ERROR (with ERROR_MESSAGE). The action FileDownloader.action.CANCEL stops the
 * download of FROM_URI at once, whether it is running or still waiting.
 */
public class FileDownloader extends Service {
    /**
     * With one thread, queued downloads run strictly one after another; a later request waits
     * until every earlier one has ended.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The downloads not yet finished, by url; used on the main thread only.
     */
    private final HashMap<String, Download> downloads = new HashMap<String, Download>();

    /**
     * Ended downloads post their map cleanup here, so the map is only touched on the main thread,
     * as in onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
        if("com.mivorio.dev659582.app668617.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(url);
            // A cancel for an unknown url stops the service only when nothing else is pending.
            if(download != null)
                download.cancel();
            else if(downloads.isEmpty())
                stopSelf();
        } else {
            Download download = new Download(intent);
            // A second request for the same url replaces the map entry while the older Download
            // still runs; the identity check in run keeps the older one from removing the newer
            // entry.
            downloads.put(url, download);
            executor.execute(download);
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelled downloads still queued on the executor will run after shutdown, but they see
        // cancelled and send nothing.
        for(Download download : downloads.values())
            download.cancel();
        executor.shutdown();
    }

    private void broadcast(String name, Download download, String errorMessage) {
        Intent intent = new Intent("com.mivorio.dev659582.app668617.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", download.url);
        intent.putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", download.path);
        intent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", download.autoplay);
        if(errorMessage != null)
            intent.putExtra("com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Its broadcasts are sent under its lock, so that after CANCELLED no other one follows.
     */
    private class Download implements Runnable {
        final String url;
        final String path;
        final String accept;
        final boolean autoplay;
        final ArrayList<String> unacceptableTypes;
        String error;
        /**
         * Read on the worker thread outside the lock, in run and in the read loop, while cancel
         * sets it on the main thread.
         */
        volatile boolean cancelled;
        /**
         * Guarded by the lock; once set, a late cancel is ignored, so exactly one final broadcast
         * is sent.
         */
        boolean finished;
        volatile HttpURLConnection connection;

        Download(Intent intent) {
            url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
            path = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.TO_PATH");
            accept = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", false);
            ArrayList<String> types = intent.getStringArrayListExtra("com.mivorio.dev659582.app668617.extra.UNACCEPTABLE_MIME_TYPES");
            unacceptableTypes = types != null ? types : new ArrayList<String>();
        }

        /**
         * Reports CANCELLED at once. Closing the connection ends a read that waits for data; it
         * is closed on its own thread, since a close may wait for that read.
         */
        synchronized void cancel() {
            if(cancelled || finished)
                return;
            cancelled = true;
            broadcast("CANCELLED", this, null);
            // Copied so the closing thread uses the connection seen at cancel time.
            final HttpURLConnection c = connection;
            if(c != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.disconnect();
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            File part = new File(path + ".part");
            // Checking and broadcasting under the lock means a cancel that comes first suppresses
            // DOWNLOADING.
            synchronized(this) {
                if(!cancelled)
                    broadcast("DOWNLOADING", this, null);
            }
            if(!cancelled) {
                try {
                    fetch(part);
                } catch(IOException e) {
                    error = e.toString();
                } finally {
                    if(connection != null)
                        connection.disconnect();
                }
            }
            synchronized(this) {
                // When cancelled, cancel has already sent CANCELLED, so nothing more is broadcast
                // here.
                if(!cancelled) {
                    finished = true;
                    // An error from fetch skips the rename; a failed rename becomes the error
                    // instead.
                    if(error == null && !part.renameTo(new File(path)))
                        error = "Unable to write " + path;
                    broadcast(error == null ? "DOWNLOADED" : "ERROR", this, error);
                }
            }
            // For example, an HTTP 404 sets error to "HTTP 404" plus the server's message, sends
            // ERROR, and deletes any partial file.
            if(cancelled || error != null)
                part.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(downloads.get(url) == Download.this)
                        downloads.remove(url);
                    if(downloads.isEmpty())
                        stopSelf();
                }
            });
        }

        private void fetch(File part) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before the cancelled check, so a cancel from this point on has a connection
            // to close.
            connection = c;
            if(cancelled)
                return;
            // A timeout throws an IOException, and run saves its text as the error.
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            if(accept != null)
                c.setRequestProperty("Accept", accept);
            int code = c.getResponseCode();
            String type = c.getContentType();
            // Parameters are dropped and case folded, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            // Any code other than 200, including other 2xx codes, is reported as an error.
            if(code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + c.getResponseMessage();
            } else if(unacceptableTypes.contains(type)) {
                error = "Unacceptable content type " + type;
            } else {
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancelled check runs before each read; a read that is blocked ends when
                    // cancel disconnects.
                    while(!cancelled && (count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                    in.close();
                }
            }
        }
    }
}
