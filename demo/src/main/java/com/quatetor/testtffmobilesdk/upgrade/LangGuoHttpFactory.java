/*
 * Checks a remote OTA endpoint for a newer build of this app, then downloads the package it points
 * to and launches installation. checkUpdate sends an asynchronous GET through OkHttp, parses the
 * JSON reply and compares version fields with compareAppVersion. It reports the outcome to the
 * caller's Handler as a Constant message, and when a newer version is found it stores the download
 * URL in the singleton. download then reads that stored URL and saves the file to the public
 * Downloads directory with ThinDownloadManager. On completion it checks the signature with
 * hasSameSignature before starting the package installer, so checkUpdate must find an update
 * before download does anything.
 */
package com.quatetor.testtffmobilesdk.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quatetor.testtffmobilesdk.MyApplication;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【文件作用】：代理 请求/下载 相关的业务类
 */

public class LangGuoHttpFactory {

    static final String TAG = LangGuoHttpFactory.class.getSimpleName();

    private static LangGuoHttpFactory instance;

    /**
     * Set only by a checkUpdate reply that finds a newer version; download returns without doing
     * anything while this is null or empty.
     */
    private String downloadUrl = null;
    /**
     * Created once in the constructor and shared by download and cancelDownload, so cancelDownload
     * stops whatever download has queued.
     */
    private ThinDownloadManager downloadManager;
    private OkHttpClient httpClient;


    /**
     * 懒汉式 静态内部类单例模式
     *
     * @return
     */
    public static LangGuoHttpFactory getInstance() {
        // HttpFactoryHolder is initialized on its first access here, so the instance is built
        // lazily on the first getInstance call; JVM class initialization makes that happen once
        // even when several threads call at the same time.
        return HttpFactoryHolder.instance;
    }

    /**
     * Fields declared in an interface are implicitly public static final, so instance behaves as a
     * holder constant.
     */
    private interface HttpFactoryHolder {
        LangGuoHttpFactory instance = new LangGuoHttpFactory();
    }

    private LangGuoHttpFactory() {
        downloadManager = new ThinDownloadManager();

    }

    /**
     * @return the http client
     */
    public OkHttpClient getHttpClient() {
        // Returns the client built by the most recent enqueueRequest call, or null before any
        // request has been made.
        return httpClient;
    }

    /**
     * 【函数作用】：取消下载
     */
    public void cancelDownload() {
        if (downloadManager != null) {
            // cancelAll stops every request queued on this manager, including a package download
            // started by download.
            downloadManager.cancelAll();
        }
    }


    /**
     * 【函数作用】：产出httpClient，并发出网络请求。
     *
     * @param request  ：请求参数对象
     * @param callback ：请求结果的回调
     */
    private void enqueueRequest(Request request, Callback callback) {
        Log.e(TAG, "enqueueRequest(), request=" + request.toString());
        // Each call builds a fresh client and stores it in httpClient, replacing the previous one.
        httpClient = new OkHttpClient();
        // enqueue returns at once and OkHttp runs the callback on its own background thread, which
        // is why results travel back to the caller through a Handler.
        httpClient.newCall(request).enqueue(callback);
    }


    /**
     * 【函数作用】：检查更新
     *
     * @param handler :用户网络请求成功后，返回的handler。
     */
    public void checkUpdate(Handler handler) {
        // 【此处修改】：获取服务器的软件版本信息
        final Handler uiHandler = handler;
        // The endpoint can be overridden with the demo.ota system property; the package name and
        // fileType=3 are appended as query parameters.
        String BASE_URL = System.getProperty("demo.ota", "http://api.vendor.example/apistore-web/a/softwareRelated/ota");
        BASE_URL=BASE_URL+"?modelName="+"com.quatetor.testtffmobilesdk"+"&fileType=3";
        Log.e(TAG, "checkUpdate() BASE_URL=" + BASE_URL);
        Request request = new Request.Builder()
                .url(BASE_URL)
                .get()
                .build();
        enqueueRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure() e=" + e.getMessage());
                e.printStackTrace();
                // A network failure is the only case reported as MSG_CHECK_UPDATE_FAILED; every
                // other outcome that does not lead to an update is sent as
                // MSG_CHECK_UPDATE_IS_LATEST.
                uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_FAILED);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body; an IOException here lands in the catch below
                    // and is reported as latest version.
                    String str = response.body().string();
                    Log.e(TAG, "onResponse() str=" + str);

                    // MSG_CHECK_UPDATE_IS_LATEST：当前已是最新版本（或无法获取新版本信息）
                    if(str == null) {
                        uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                        return;
                    }

                    // A body that is not a JSON object, or one without a "list" array, throws
                    // JSONException, which the catch below also reports as latest version.
                    JSONObject jsonObject = new JSONObject(str);
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    if(jsonArray == null){
                        uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                        return;
                    }

                    // Only the first entry is used; an empty array makes getJSONObject(0) throw
                    // JSONException.
                    JSONObject jo = jsonArray.getJSONObject(0);
                    if(jo == null){
                        uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                        return;
                    }

                    // 【此处修改】：根据软件版本命名规则，获取具体的信息
                    String serverAppVersionName = jo.getString("versionName");// PL.0.0.190911.P
                    // The local version is a fixed string; only its second and third dot-separated
                    // fields, 1 and 1, take part in the comparison.
                    String localAppVersionName = "PL.1.1.240.190928.R";

                    // getString throws JSONException when downUrl or buildDate is missing, so
                    // either absent field yields the latest-version message.
                    String downUrl = jo.getString("downUrl");
                    String buildDate = jo.getString("buildDate");//[20190911]

                    if(serverAppVersionName == null) {
                        uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                        return;
                    }

                    // Only result 0 means the server is newer. Example: server "PL.0.0.190911.P"
                    // gives 0.0 against local 1.1, so the result is 3 and the app is reported as
                    // up to date.
                    int compareAppVersion = compareAppVersion(localAppVersionName, serverAppVersionName);
                    if(compareAppVersion != 0) {
                        uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                        return;
                    }

                    if(TextUtils.isEmpty(downUrl)){
                        uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                        return;
                    }

                    // 【此处走到这里，说明：服务器存在新版本，而且已经查到了下载地址】
                    downloadUrl = downUrl;
                    // obj carries the server's second and third version fields plus the build
                    // date; for versionName "PL.2.3.x.P" it is "2.3@" followed by buildDate.
                    Message msgOpenDownLoadDialog = Message.obtain();
                    msgOpenDownLoadDialog.what = Constant.MSG_FIND_NEW_VERSION;
                    // The handlers rebuild the full name from "<first>.<second>@<date>".
                    msgOpenDownLoadDialog.obj = serverAppVersionName.split("\\.")[1]+"."+serverAppVersionName.split("\\.")[2]+"@"+buildDate;
                    uiHandler.sendMessage(msgOpenDownLoadDialog);
                } catch (JSONException e) {
                    uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                    e.printStackTrace();
                }  catch (IOException e) {
                    uiHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_IS_LATEST);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 【函数作用】：下载文件（处理进度及异常时的状态等）
     * @param handler :用户网络请求成功后，返回的handler。
     */
    public void download(Handler handler) {
        // 【此处修改】：zip安装包的路径
        Log.e(TAG, "donwload() url=" + downloadUrl);
        // Returns silently when checkUpdate has stored no URL, so the caller's Handler receives no
        // message in that case.
        if(downloadUrl == null || downloadUrl.length()<1){
            return;
        }

        // The file name is the text after the last slash, e.g. "files/app.apk" gives "app.apk"; a
        // URL without any slash is ignored.
        int mark = downloadUrl.lastIndexOf("/");
        if(mark<0){
            return;
        }

        final Handler uiHandler = handler;
        String fileName = downloadUrl.substring(mark+1);// xxx.zip

        final File dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

        // Any earlier file of that name is removed first, so the download writes to an empty
        // destination.
        if(dstFile.exists()){
            dstFile.delete();
        }

        //start download.
        final DownloadRequest request = new DownloadRequest(Uri.parse(downloadUrl));
        request.setDestinationURI(Uri.fromFile(dstFile));
        // 【此处补充解析】：添加回调
        request.setStatusListener(new DownloadStatusListenerV1() {
            @Override
            public void onDownloadComplete(DownloadRequest downloadRequest) {
                // 【此处补充解析】：succeed
                Log.e(TAG, "onDownloadComplete="+downloadRequest.getDestinationURI());
                // On completion the package is checked, made readable and then handed to the
                // installer; the IOException caught below comes from starting the chmod process.
                try{
                    // 【此处补充解析】：开始安装
                    Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
                    installAPKIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 给下载的文件添加644权限，以便安装程序可以读取该文件
                    File file =  dstFile;
                    // The application context is used because this callback has no Activity, which
                    // is also why the intent carries FLAG_ACTIVITY_NEW_TASK.
                    Context appContext = MyApplication.getInstance().getApplicationContext();
                    // A package whose signatures differ from the installed app's is never chmod-ed
                    // or installed; the UI gets MSG_INSTALL_APP_FAILED instead.
                    if (!hasSameSignature(appContext, file)) {
                        Log.e(TAG, "onDownloadComplete() signature of downloaded package does not match");
                        uiHandler.sendEmptyMessage(Constant.MSG_INSTALL_APP_FAILED);
                        return;
                    }
                    String[] command = {"chmod", "644", file.toString()};
                    ProcessBuilder builder = new ProcessBuilder(command);
                    builder.start();
                    installAPKIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // MSG_DOWNLOAD_APP_COMPLETE is sent right after the installer activity is
                    // started, not after installation finishes.
                    appContext.startActivity(installAPKIntent);

                    // 【此处补充解析】：显示下载成功
                    uiHandler.sendEmptyMessage(Constant.MSG_DOWNLOAD_APP_COMPLETE);
                }
                catch(IOException exception) {
                    exception.printStackTrace();
                    uiHandler.sendEmptyMessage(Constant.MSG_INSTALL_APP_FAILED);
                }

            }

            @Override
            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode,
                                         String errorMessage) {
                // 【此处补充解析】：下载失败后，界面提示信息
                Log.e(TAG, "onDownloadFailed() errorCode="+errorCode+"; errorMessage="+errorMessage);
                // The UI only learns that the download failed; errorCode and errorMessage go to
                // the log alone.
                uiHandler.sendEmptyMessage(Constant.MSG_DOWNLOAD_APP_FAILED);
            }

            @Override
            public void onProgress(DownloadRequest downloadRequest, long totalBytes,
                                   long downloadedBytes, int progress) {
                // 【此处补充解析】：下载中，动态更新进度
                Message msgProgress = Message.obtain();
                // arg1 carries the progress value passed in by ThinDownloadManager, one message
                // per progress callback.
                msgProgress.what = Constant.APP_UPDATE_PROGRESS;
                msgProgress.arg1 = progress;
                uiHandler.sendMessage(msgProgress);
            }
        });
        // add queues the request and returns; all results arrive later through the listener above.
        downloadManager.add(request);

    }

    /**
     * 【函数作用】：检查下载的安装包是否与当前应用使用相同的签名。
     */
    private static boolean hasSameSignature(Context context, File apkFile) {
        // getPackageArchiveInfo parses the downloaded file itself; a null result or no signatures
        // means it is not a readable signed package, so the answer is false.
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the Signature arrays element by element and in order, so both
            // must list the same signatures in the same order.
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find this app's own installed package also counts as a mismatch.
            return false;
        }
    }

    /**
     * 【函数作用】：检测App版本号，并返回对应的编码值。
     * 【服务器最新版本】：PL.0.0.190911.P
     *
     * @param localAppVersionName：本地版本号
     * @param serverAppVersionName：服务器最新版本号
     * @return
     * 0:server is neweset.
     * 1:text version is null
     * 2:test version is unecepted
     * 3:local is newest , no need to upgrade.
     */
    private int compareAppVersion(String localAppVersionName, String serverAppVersionName) {

        // rstCode stays 0 when the server's first field is higher, or when the first fields match
        // and the server's second field is higher.
        int rstCode = 0;
        if(serverAppVersionName == null || localAppVersionName == null){
            rstCode = 1;
            Log.e(TAG, "compareAppVersion() no need to update, rstCode="+rstCode);
            return rstCode;
        }

        if(localAppVersionName.indexOf(".")<0 || serverAppVersionName.indexOf(".")<0){
            rstCode = 2;
            Log.e(TAG, "compareAppVersion() no need to update, rstCode="+rstCode);
            return rstCode;
        }

        // Fields 1 and 2 after splitting on dots are parsed as ints, so both names need at least
        // three fields with integer second and third parts, or parseInt or the array index throws.
        String[] local_ver_info = localAppVersionName.split("\\.");// 本地版本号，例如：PL.0.0.190911.P
        String[] server_ver_info = serverAppVersionName.split("\\.");// 服务器端版本号
        int local_first_ver = Integer.parseInt(local_ver_info[1]);
        int local_second_ver = Integer.parseInt(local_ver_info[2]);
        int server_first_ver = Integer.parseInt(server_ver_info[1]);
        int server_second_ver = Integer.parseInt(server_ver_info[2]);
        // Example with local 1.1: server 1.2 gives 0 (update); server 1.1 or 0.9 gives 3; server
        // 2.0 skips this block and returns 0.
        if(local_first_ver >= server_first_ver){
            if(local_first_ver > server_first_ver || local_second_ver >= server_second_ver){
                rstCode = 3;
                Log.e(TAG, "compareAppVersion() no need to update, rstCode="+rstCode);
            } else {
                rstCode = 0;// 服务器版本较高。
            }
        }
        return rstCode;
    }

}
