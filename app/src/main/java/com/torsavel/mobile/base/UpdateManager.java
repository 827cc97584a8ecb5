/*
 * Checks a server for a newer app build and downloads and opens the APK, reporting each outcome as
 * messages through HandlerManager, mostly to the handler keyed by MainActivity's class.
 * checkUpdate sends an asynchronous OkHttp GET, compares the returned version with a fixed local
 * version, and on a newer one stores the download URL in TransmitPrefs. downloadApk must run after
 * that, since it reads the stored URL, then queues the file on a ThinDownloadManager;
 * cancelDownloads cancels that queue. Both clients live in a lazily created singleton.
 */
package com.torsavel.mobile.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.activity.MainActivity;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.mobile.util.UrlValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {

    OkHttpClient httpClient;

    private ThinDownloadManager downloadManager;

    private UpdateManager() {
        httpClient = new OkHttpClient();
        downloadManager = new ThinDownloadManager();
    }

    interface UpdateManagerHolder {
        UpdateManager INSTANCE = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return UpdateManagerHolder.INSTANCE;
    }

    public static int checkNetwork() {
        // 0表示网络正常 1表示服务器无响应 2表示网络无连接
        try {
            // The probe URL can be replaced with the update.probe system property; any exception
            // while opening it maps to 2.
            URL url = new URL(System.getProperty("update.probe", "http://www.baidu.com"));
            InputStream in = url.openStream();
            if (in != null) {
                // 网络正常
                return 0;
            } else {
                // 服务器无响应
                return 1;
            }
        } catch (Exception e) {
            // 网络无连接
            return 2;
        }
    }

    private static boolean isNewerVersion(String serverVersion) {
        if (!serverVersion.isEmpty()) {
            try {
                final String curAppVersion = "2.4.0.21";
                String curAppVersionSplit[] = curAppVersion.split("\\.");
                String serverAppVersionSplit[] = serverVersion.split("\\.");

                // A server version with a different number of parts, such as "2.5", is never
                // reported as newer.
                if (curAppVersionSplit.length == serverAppVersionSplit.length) {
                    for (int i = 0; i < curAppVersionSplit.length; i++) {
                        int curAppVersionSplitInt = Integer.parseInt(curAppVersionSplit[i]);
                        int serverAppVersionSplitInt = Integer.parseInt(serverAppVersionSplit[i]);
                        if (curAppVersionSplitInt != serverAppVersionSplitInt) {
                            if (curAppVersionSplitInt < serverAppVersionSplitInt)
                                return true;
                            else
                                return false;
                        }
                    }
                }
            } catch (Exception e) {
                // A non-numeric part throws NumberFormatException, which lands here and the method
                // returns false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 构建URL参数
     *
     * @param url
     * @param params
     * @return
     */
    private static String buildUrl(String url, ContentValues params) {
        // The first pair is joined with "?" and later pairs with "&", e.g. base?a=1&b=2; pairs
        // follow ContentValues iteration order and values are appended as their text.
        StringBuilder builder = new StringBuilder(url);
        boolean isFirst = true;
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            if (isFirst) {
                builder.append("?").append(entry.getKey()).append("=").append(entry.getValue());
                isFirst = false;
            } else {
                builder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return builder.toString();
    }

    public final void checkUpdate() {
        ContentValues params = new ContentValues();
        params.put("app_version", DeviceManager.appVersionName + "");
        params.put("app_sys_type", "2");
        params.put("oem_type", "2");
        params.put("oem_sub_type", "4");

        // The endpoint can be replaced with the update.url system property.
        String url = buildUrl(System.getProperty("update.url", "http://update.example:8680/MPAPI/System/CheckUpdate"), params);

        Request request = new Request.Builder().url(url).get().build();

        // OkHttp runs these callbacks off the main thread; posting through HandlerManager moves
        // the results onto each handler's thread.
        Callback updateCallback = new Callback() {
            @Override
            public final void onFailure(Call call, IOException e) {
                // 更新失败
                HandlerManager.getInstance().sendEmptyMessage(MainActivity.class.hashCode(), What.NETWORK_CANT_USE);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                try {
                    // A missing app_version or app_download_url field makes getString throw
                    // JSONException, so no message is sent for that response.
                    String resString = response.body().string();

                    JSONObject jsonObject = new JSONObject(resString);
                    String serverAppVersion = jsonObject.getString("app_version");
                    String download_url = jsonObject.getString("app_download_url");

                    // An update is reported only when the version is newer and UrlValidator
                    // accepts the URL; otherwise MainActivity gets APP_UPDATE_NO_TIPS.
                    if (isNewerVersion(serverAppVersion) && UrlValidator.isValid(download_url)) {
                        // 服务器有最新程序版本
                        HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAS_UPDATE);
                        HandlerManager.getInstance().sendEmptyMessage(MainActivity.class.hashCode(),
                                What.APP_HAS_UPDATE_TIPS);
                        // Saved for downloadApk, which reads the URL back from TransmitPrefs under
                        // this same key.
                        TransmitPrefs.putValue("ser_download_url", download_url);
                    } else {
                        HandlerManager.getInstance().sendEmptyMessage(MainActivity.class.hashCode(),
                                What.APP_UPDATE_NO_TIPS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // enqueue returns at once; the result arrives only through the callback.
        httpClient.newCall(request).enqueue(updateCallback);
    }

    public final void cancelDownloads() {
        if (downloadManager != null)
            downloadManager.cancelAll();
    }

    public final void downloadApk(final Context context) {
        // Reads the URL that checkUpdate saved.
        String downUrl = TransmitPrefs.getString("ser_download_url");
        DebugLog.logVerbose("下载地址:" + downUrl);
        // The file name is whatever follows the last slash, e.g. ".../files/app.apk" gives
        // "app.apk"; a URL with no slash downloads nothing.
        int index = downUrl.lastIndexOf("/");
        if (index != -1) {
            String apkName = downUrl.substring(index + 1);
            final File apkFile = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            + "/" + apkName);
            if (apkFile.exists()) {
                // An earlier file with the same name is deleted so the download starts from an
                // empty file.
                apkFile.delete();
            }
            Uri downloadUri = Uri.parse(downUrl);
            final DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setDestinationURI(Uri.fromFile(apkFile));
            downloadRequest.setStatusListener(new DownloadStatusListenerV1() {

                @Override
                public final void onDownloadComplete(DownloadRequest downloadRequest) {
                    HandlerManager.getInstance().sendEmptyMessage(MainActivity.class.hashCode(),
                            What.APP_UPDATE_SUCCESS);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String[] command = {
                                "chmod", "644", apkFile.toString()
                        };
                        // Makes the file world-readable so the package installer, running as
                        // another app, can open it.
                        new ProcessBuilder(command).start();
                        intent.setDataAndType(Uri.fromFile(apkFile),
                                "application/vnd.android.package-archive");
                        // Needed because the given context may not be an Activity, and starting an
                        // activity from one requires a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public final void onDownloadFailed(DownloadRequest downloadRequest, int errorCode,
                        String errorMessage) {
                    HandlerManager.getInstance().sendEmptyMessage(MainActivity.class.hashCode(),
                            What.APP_UPDATE_FAILED);
                }

                @Override
                public final void onProgress(DownloadRequest downloadRequest, long totalBytes,
                        long downloadedBytes, int progress) {
                    // Each progress callback sends one message to MainActivity with the progress
                    // value in arg1.
                    Message msg = Message.obtain();
                    msg.what = What.APP_UPDATE_PROGRESS;
                    msg.arg1 = progress;
                    HandlerManager.getInstance().sendMessage(MainActivity.class.hashCode(), msg);
                }

            });
            downloadManager.add(downloadRequest);
        }

    }

}
