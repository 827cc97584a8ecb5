// Replacement for the ThinDownloadManager library, which no registry serves; written from the
// app's calls (base/UpdateManager, demo upgrade/LangGuoHttpFactory), not from the library.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads each added request over HTTP on its own background thread into the request's
 * destination file, and reports progress, completion or failure on the main thread.
 */
public class ThinDownloadManager {

    /** errorCode of onDownloadFailed when no HTTP status applies (bad request, I/O error). */
    public static final int ERROR_IO = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<Task>();
    private int nextId = 1;

    /** Starts the download and returns its id. */
    public int add(DownloadRequest request) {
        Task task;
        synchronized (tasks) {
            // This stub gives each request its own new thread, started at once, with no retry. The
            // library instead queues requests for a fixed pool of dispatcher threads and retries
            // according to a per-request retry policy.
            task = new Task(nextId++, request);
            tasks.add(task);
        }
        task.start();
        return task.id;
    }

    /** Stops every running download; the stopped ones report nothing more. */
    public void cancelAll() {
        synchronized (tasks) {
            for (Task task : tasks) {
                task.cancelled = true;
                task.interrupt();
            }
            tasks.clear();
        }
    }

    private final class Task extends Thread {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;
        private int lastProgress = -2;

        Task(int id, DownloadRequest request) {
            super("ThinDownloadManager-" + id);
            this.id = id;
            this.request = request;
        }

        @Override
        public void run() {
            File file = null;
            HttpURLConnection connection = null;
            try {
                if (request.getDestinationURI() == null || request.getDestinationURI().getPath() == null) {
                    fail(ERROR_IO, "no destination file");
                    return;
                }
                file = new File(request.getDestinationURI().getPath());
                connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    fail(code, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                long total = connection.getContentLength();
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                long done = 0;
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress(total, done);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    file.delete();
                    return;
                }
                if (total >= 0 && done != total) {
                    fail(ERROR_IO, "incomplete download: " + done + " of " + total + " bytes");
                    return;
                }
                final DownloadStatusListenerV1 listener = request.getStatusListener();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadComplete(request);
                        }
                    }
                });
            } catch (IOException | RuntimeException e) {
                fail(ERROR_IO, String.valueOf(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                synchronized (tasks) {
                    tasks.remove(this);
                }
            }
        }

        private void progress(final long total, final long done) {
            final int percent = total > 0 ? (int) (done * 100 / total) : -1;
            if (percent == lastProgress) {
                return;
            }
            lastProgress = percent;
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(request, total, done, percent);
                    }
                }
            });
        }

        private void fail(final int code, final String message) {
            if (request.getDestinationURI() != null && request.getDestinationURI().getPath() != null) {
                new File(request.getDestinationURI().getPath()).delete();
            }
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadFailed(request, code, message);
                    }
                }
            });
        }

        /** Runs r on the main thread unless this download was cancelled meanwhile. */
        private void post(final Runnable r) {
            if (cancelled) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        r.run();
                    }
                }
            });
        }
    }
}
