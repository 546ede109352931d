/*
 * Exposes printing and storage-permission checks to script code through the uni-app module bridge.
 * managerPrint validates a file path and starts PrinterActivity by intent, leaving the result
 * callback in a static field that the activity reads. printHTML loads a URL or an HTML string into
 * an off-screen WebView and starts printing once loading ends. Permission requests keep their
 * callback in an instance field and answer it later from onActivityResult or
 * onRequestPermissionsResult. A second request made before the first is answered replaces the
 * stored callback.
 */
package com.pelrevex.plugin.mopria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.pelrevex.plugin.mopria.model.Result;
import com.pelrevex.plugin.mopria.utils.FilenameUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PrintPdfModule extends UniModule {
    /**
     * Request code matched in onRequestPermissionsResult; the all-files request uses the literal
     * 121 instead.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1255;
    /**
     * Shared with PrinterActivity and MyPrintPdfAdapter; set by managerPrint and set to null by
     * both invoke2Web overloads, so only the latest print call receives results.
     */
    public static UniJSCallback callback;
    public static PrintAttributes attributes;
    /**
     * Holds the callback of the pending permission request until the system returns an answer.
     */
    protected UniJSCallback callback_requestPermission;

    @JSMethod(uiThread = true)
    public void managerPrint(JSONObject arguments, UniJSCallback callback) {
        // Without a callback nothing can be reported, so the call is ignored silently.
        if (callback == null) {
            return;
        }
        if (arguments == null || arguments.isEmpty()) {
            callback.invoke(new Result<>(false, "json参数不能为空！"));
            return;
        }
        String filePath = arguments.getString("filePath");
        if (TextUtils.isEmpty(filePath)) {
            callback.invoke(new Result<>(false, "文件地址不能为空！"));
            return;
        }
        // Matching is exact and case-sensitive, so only the all-lower and all-upper spellings
        // listed here pass.
        List<String> list = Arrays.asList("jpg", "JPG", "jpeg", "JPEG", "png", "PNG", "pdf", "PDF");
        String extension = FilenameUtils.getExtension(filePath);
        if (!list.contains(extension)) {
            callback.invoke(new Result<>(false, "文件格式不正确,请选择[jpg,jpeg,png,pdf]其中的格式!"));
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            callback.invoke(new Result<>(false, "文件不存在！"));
            return;
        }
        if (!file.isFile()) {
            callback.invoke(new Result<>(false, "文件格式不对，你传入的是文件夹！"));
            return;
        }
        String jobName = arguments.getString("jobName");
        // Stored before the activity starts so PrinterActivity can report through it; a later
        // managerPrint call overwrites it.
        PrintPdfModule.callback = callback;
        // No result is sent from here; PrinterActivity chooses PDF or bitmap printing from the
        // path suffix and reports the outcome.
        Intent intent = new Intent(mUniSDKInstance.getContext(), PrinterActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("jobName", jobName);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    /**
     * 打印HTML
     */
    @UniJSMethod()
    public void printHTML(JSONObject arguments, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (arguments == null || arguments.isEmpty()) {
            callback.invoke(new Result<>(false, "json参数不能为空！"));
            return;
        }
        String jobName = arguments.getString("jobName");

        // A new WebView is created for each call, and printing starts only from onPageFinished,
        // once the content has loaded.
        WebView webView = new WebView(mUniSDKInstance.getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //Create a print manager instance
                PrintManager printManager = (PrintManager) mUniSDKInstance.getContext().getSystemService(Context.PRINT_SERVICE);

                //Create a print adapter instance
                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();

                //Create a print job with name and adapter instance
                printManager.print(TextUtils.isEmpty(jobName) ? view.getTitle() : jobName, printAdapter,
                        new PrintAttributes.Builder().build());
                // Success here only means the system print dialog was opened, not that anything
                // was printed.
                callback.invoke(new Result<>(true, "打开打印页成功！"));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed page is reported, not a missing image or stylesheet. onPageFinished
                // still runs afterwards, so the callback gets the failure first, then a success.
                if (request.isForMainFrame()) {
                    callback.invoke(new Result<>(false, "打开网页发生了错误！", error));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false makes the WebView follow links and redirects itself instead of
                // passing them to another app.
                return false;
            }
        });
        // htmlUrl takes priority when both it and htmlDocument are given; with neither, a failure
        // is reported and nothing loads.
        String htmlUrl = arguments.getString("htmlUrl");
        if (!TextUtils.isEmpty(htmlUrl)) {
            webView.loadUrl(htmlUrl);
        } else {
            String htmlDocument = arguments.getString("htmlDocument");
            if (!TextUtils.isEmpty(htmlDocument)) {
                String baseUrl = arguments.getString("baseUrl");
                // baseUrl is used to resolve relative links inside the HTML string.
                webView.loadDataWithBaseURL(baseUrl, htmlDocument, "text/HTML", "UTF-8", null);
            } else {
                callback.invoke(new Result<>(false, "参数错误！"));
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void isPrinterEnable(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // Any non-empty value of this secure setting is treated as the print service being
        // disabled.
        if (!TextUtils.isEmpty(android.provider.Settings.Secure.getString(mUniSDKInstance.getContext().getContentResolver(), "disabled_print_services"))) {
            // This failure is sent as a Result object, while the success path goes through
            // invoke2Web as a JSON string, so script code receives two shapes.
            callback.invoke(new Result(false, "打印服务已被禁用！"));
            return;
        }
        invoke2Web(callback, true, "打印服务可用");
    }

    /**
     * 获取管理所有文件权限
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void isExternalStorageManager(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // The all-files permission exists only from Android 11 (API 30), so older versions report
        // it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            invoke2Web(callback, false, "读取所有文件权限被拒绝");
            return;
        }
        invoke2Web(callback, true, "已获得权限");
    }


    @UniJSMethod(uiThread = true)
    public void requestStorageManagerPermission(UniJSCallback callback_requestPermission) {
        if (callback_requestPermission == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Kept for onActivityResult, which answers it once the settings screen returns.
            this.callback_requestPermission = callback_requestPermission;
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // Opens this app's all-files access settings page; the cast below requires the module
            // context to be an Activity.
            intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 121);
            return;
        }
        callback_requestPermission.invoke(new Result(true, "已获得权限"));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored and the permission is checked again directly, since the
        // settings screen returns no grant result.
        if (121 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                invoke2Web(callback_requestPermission, true, "已获得权限");
            } else {
                invoke2Web(callback_requestPermission, false, "读取所有文件权限被拒绝");
            }
        }
    }

    /**
     * 获取文件存储权限
     *
     * @param callback_requestPermission
     */
    @UniJSMethod()
    public void requestStoragePermission(UniJSCallback callback_requestPermission) {
        if (callback_requestPermission == null) {
            return;
        }
        // The answer to this runtime request arrives in onRequestPermissionsResult under request
        // code 1255.
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.callback_requestPermission = callback_requestPermission;
            ActivityCompat.requestPermissions(((Activity) mUniSDKInstance.getContext()), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            callback_requestPermission.invoke(new Result(true, "已获得权限"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored. An empty result array, which the system gives for an
        // interrupted request, leaves the stored callback pending.
        if (requestCode != WRITE_EXTERNAL_STORAGE_REQUEST_CODE || grantResults == null || grantResults.length <= 0) {
            return;
        }
        // One denial fails the whole request; for example, results {GRANTED, DENIED} send the
        // failure while checking the second entry.
        for (int grantResult : grantResults) {
            if (PackageManager.PERMISSION_GRANTED != grantResult) {
                if (callback_requestPermission != null) {
                    callback_requestPermission.invoke(new Result(false, "未获得权限"));
                    // Cleared after answering, so a late or repeated result cannot invoke it a
                    // second time.
                    callback_requestPermission = null;
                }
                return;
            }
        }
        if (callback_requestPermission != null) {
            callback_requestPermission.invoke(new Result(true, "已获得权限"));
            callback_requestPermission = null;
        }
    }

    /**
     * Serializes the result to a JSON string with fastjson, while the overload below passes the
     * Result object itself.
     */
    protected void invoke2Web(JSCallback callback, boolean success, String message) {
        if (callback != null) {
            //fastjson
            callback.invoke(JSON.toJSONString(new Result(success, message)));
            // Also clears the shared print callback, even when the callback just answered is a
            // different one.
            PrintPdfModule.callback = null;
        }
    }

    protected void invoke2Web(JSCallback callback, boolean success, String message, Object data) {
        if (callback != null) {
            callback.invoke(new Result(success, message, data));
            PrintPdfModule.callback = null;
        }
    }

    /**
     * Maps "2" to short-edge duplex, "1" to long-edge duplex, and any other value, null included,
     * to no duplex.
     */
    private static int getDuplexMode(String duplex) {
        if ("2".equals(duplex)) {
            return PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
        }
        if ("1".equals(duplex)) {
            return PrintAttributes.DUPLEX_MODE_LONG_EDGE;
        }
        return PrintAttributes.DUPLEX_MODE_NONE;
    }
}
