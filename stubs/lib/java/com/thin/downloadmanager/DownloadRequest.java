// Replacement for the ThinDownloadManager library, which no registry serves; written from the
// app's calls (base/UpdateManager, demo upgrade/LangGuoHttpFactory), not from the library.
package com.thin.downloadmanager;

import android.net.Uri;

/** One file to fetch: where from, where to (a file: Uri) and who to tell. */
public class DownloadRequest {

    private final Uri uri;
    private Uri destinationUri;
    private DownloadStatusListenerV1 statusListener;

    /**
     * The library throws for a null or non-HTTP(S) Uri; this stub accepts any.
     */
    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }
}
