/*
 * Static helpers for Android system tasks: reading a system property through the getprop command,
 * checking file names for office and media extensions, and splitting query parameters out of a
 * URL. Others open the Wi-Fi settings or the permission screen, hide the soft keyboard, and
 * measure a leading start code in a byte sample. The methods share no state, and two IP address
 * patterns are compiled once when the class loads.
 */
package com.torsavel.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torsavel.mobile.ui.activity.UserPermissionActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class SystemUtils {
    /**
     * IPv4地址验证正则表达式
     */
    private static Pattern IPV4_PATTERN = null;

    /**
     * IPv6地址验证正则表达式
     */
    private static Pattern IPV6_PATTERN = null;

    static {
        // If compilation throws, the exception is ignored and the pattern fields stay null.
        // Neither pattern is anchored, so whether a whole string must match depends on whether
        // callers use matches or find.
        try {
            IPV4_PATTERN = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])",
                    Pattern.CASE_INSENSITIVE);
            IPV6_PATTERN = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}", Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            // 忽略
        }
    }

    /**
     * 获取系统属性
     *
     * @param propName 属性名
     * @return 对应的属性值
     */
    public static String getSystemProperty(String propName) {

        String line;

        BufferedReader input = null;

        try {
            // Runs getprop with the name appended and returns the first line it prints. An
            // IOException gives null, and output with no line at all also gives null from
            // readLine.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static boolean isOfficeDocument(String fileName) {
        // The check ignores case, so "Plan.PDF" passes. The .txt extension is not accepted, and a
        // null name throws at toLowerCase.
        String lowerName = fileName.toLowerCase();
        if ( lowerName.endsWith(".doc") || lowerName.endsWith(".docx")
                || lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")
                || lowerName.endsWith(".ppt")  || lowerName.endsWith(".pptx")
                || lowerName.endsWith(".pdf")) {
            return true;
        }
        return false;
    }

    /**
     * 解析传输协议URL中的参数
     *
     * @param url 传输协议URL
     * @return 对应的参数集合
     */
    public static Map<String, String> parseUrlParams(String url) {
        Map<String, String> paramsMap = new HashMap<String, String>();

        // Only the text after the first '?' is parsed, and anything after a second '?' is dropped.
        // With the example above this yields lang=sc, password mapped to its value, and otp mapped
        // to an empty string, because split drops the trailing empty piece. A later duplicate key
        // replaces an earlier one, and values are not URL-decoded.
        url = url.trim();

        /*分割URL获取其中的参数部分，示例如下：
        * http://203.0.113.2:18011/?lang=sc&password=<password>&otp=
        * */
        String[] urls = url.split("[?]");
        String params;

        /*有两种情况：
        * 1、urls长度大于1，参数部分在索引1的位置；
        * 2、urls长度等于1，代表url中无参数。
        * */
        if (url.length() <= 1 || urls.length <= 1 || urls[1] == null) {
            params = null;
        } else {
            params = urls[1];
        }

        /*获取到参数后，将参数部分分割成独立的参名称和参数值，并添加到paramsMap*/
        if (params != null) {
            /*参数部分同样也存在两种情形：1、存在多个参数；2、只有一个参数。*/
            urls = params.split("[&]");
            for (String tmp : urls) {
                // Only the first two pieces of a pair are used, so "k=v=w" stores k=v. A bare "k"
                // maps to an empty value, and an empty pair or a lone "=" is dropped.
                String[] items = tmp.split("[=]");
                /*有两种情形：
                * 1、参数是有效的，长度大于1；
                * 2、或者异常，长度只有1，甚至是空的。
                * */
                if (items.length > 1) {
                    paramsMap.put(items[0], items[1]);
                } else if (items.length > 0 && !items[0].isEmpty()) {
                    paramsMap.put(items[0], "");
                }
            }
        }

        return paramsMap;
    }

    public static void openWifiSettings(Context context) {
        // No new-task flag is added, so the context should be an Activity.
        context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    public static void openPermissionPage(Context context, int targetActivity, int requestCode) {
        // The request code travels only as an extra, because this calls startActivity rather than
        // startActivityForResult.
        context.startActivity(new Intent( context, UserPermissionActivity.class ).putExtra("target_activity", targetActivity).putExtra("request_code", requestCode ));
    }

    public static void hideKeyboard(Context context, View view) {

        if(context == null || view == null) {

            return;

        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Flags of 0 hide the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    public static int getStartCodeLength(byte[] sampleData) {
        // The length checks are strict: the 4-byte test needs at least 5 bytes and the 3-byte test
        // at least 4. So {0,0,0,1,x} gives 4, {0,0,1,x} gives 3, and the bare array {0,0,0,1}
        // gives 0.
        if (4 < sampleData.length) {
            if (sampleData[0] == 0
                    && sampleData[1] == 0
                    && sampleData[2] == 0
                    && sampleData[3] == 1) { // start code = 0x00000001
                return 4;
            }
        }

        if (3 < sampleData.length) {
            if (sampleData[0] == 0
                    && sampleData[1] == 0
                    && sampleData[2] == 1) { // start code = 0x000001
                return 3;
            }
        }

        // no start code
        return 0;
    }

    public static boolean isVideoOrAudio(String fullPath) {

        if(fullPath == null) {

            return false;

        }

        int index = fullPath.lastIndexOf(".");

        if(index == -1) {

            return false;

        }

        // The extension is lower-cased and tested with endsWith, so "clip.MP4" gives true. A dot
        // in a directory name, as in "/a.b/c", gives "b/c" and false.
        String ext = fullPath.substring(index + 1).toLowerCase();

        return ext.endsWith("avi") || ext.endsWith("mp4") || ext.endsWith("mov") || ext.endsWith("mkv")
                || ext.endsWith("3gp") || ext.endsWith("mp3");

    }
}
