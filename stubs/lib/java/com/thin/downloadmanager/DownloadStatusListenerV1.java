// Replacement for the ThinDownloadManager library, which no registry serves; written from the
// app's calls (base/UpdateManager, demo upgrade/LangGuoHttpFactory), not from the library.
package com.thin.downloadmanager;

/** Told on the main thread how a {@link DownloadRequest} goes. */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    /** progress is the percentage done (0-100), or -1 when the server sends no length. */
    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
