/*
 * Tests PrintPdfModule under Robolectric with the print spooler and WebView shadows in place.
 * Before each test a blank Activity page gets a fresh module, and a single callback gathers every
 * answer as a JSONObject, so a test checks the messages in order. Printed jobs land in the
 * per-test temporary folder through print.dir and are found by job-name prefix. Print flows idle
 * the main looper or run PrinterActivity before asserting, since both shadows work from posted
 * main-looper tasks.
 */
package com.pelrevex.plugin.mopria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.stubs.ShadowPrintSpooler;
import com.pelrevex.stubs.ShadowRenderingWebView;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrintSpooler.class, ShadowRenderingWebView.class})
public class PrintPdfModuleTest {
    // A fresh folder per test, deleted afterwards, holding both the input files and the spooler's
    // output.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<JSONObject> answers = new ArrayList<>();
    // Answers may arrive as JSON text or as objects; both become JSONObject so messages() can read
    // them, and text that is not a JSON object makes parseObject throw.
    private final UniJSCallback callback = answer -> answers.add(answer instanceof String
            ? JSON.parseObject((String) answer) : (JSONObject) JSON.toJSON(answer));
    private Activity activity;
    private PrintPdfModule module;

    @Before
    public void openPage() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Set before anything prints so the spooler writes into this test's folder; the property
        // outlives the test, but each @Before sets it again.
        System.setProperty("print.dir", folder.getRoot().getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new PrintPdfModule();
        module.setUniSDKInstance(new UniSDKInstance(activity));
    }

    // Messages in the order the answers arrived; an answer without one yields null.
    private List<String> messages() {
        return answers.stream().map(answer -> answer.getString("message")).collect(Collectors.toList());
    }

    private static JSONObject args(String json) {
        return JSON.parseObject(json);
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    // The spooler names a file by job name, a dash, a nanosecond stamp and .pdf, so "invoice"
    // matches invoice-123.pdf but not invoice2-5.pdf or the input files.
    private List<File> printed(String jobName) {
        return Arrays.stream(folder.getRoot().listFiles()).filter(f -> f.getName().startsWith(jobName + "-")).collect(Collectors.toList());
    }

    /** Runs the PrinterActivity that managerPrint started, as the host does. */
    private ActivityController<PrinterActivity> runPrinterActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // managerPrint leaves the callback in the static PrintPdfModule.callback for
        // PrinterActivity to answer through, so it must be this very instance.
        assertSame(callback, PrintPdfModule.callback);
        // Built with the started intent so PrinterActivity gets what managerPrint put in it; the
        // idle then lets the posted print job run to its end.
        ActivityController<PrinterActivity> printer = Robolectric.buildActivity(PrinterActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return printer;
    }

    private void setAllFilesAccess(int mode) {
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    @Test
    public void managerPrintAnswersEachBadArgument() throws Exception {
        // A folder named x.pdf passes the extension check, so it reaches the folder case; the path
        // below it has its only dot before the last slash.
        new File(folder.getRoot(), "x.pdf").mkdir();
        String root = folder.getRoot().getPath();
        module.managerPrint(new JSONObject(), callback);
        module.managerPrint(args("{\"jobName\":\"a\"}"), callback);
        module.managerPrint(args("{\"filePath\":\"" + file("a.Pdf", new byte[]{1}) + "\"}"), callback);
        module.managerPrint(args("{\"filePath\":\"" + root + "/x.pdf/file\"}"), callback);
        module.managerPrint(args("{\"filePath\":\"" + root + "/missing.pdf\"}"), callback);
        module.managerPrint(args("{\"filePath\":\"" + root + "/x.pdf\"}"), callback);

        // In call order: no arguments, no file path, an upper-case .Pdf, no extension after the
        // last slash, a missing file, a folder.
        assertEquals(Arrays.asList("json参数不能为空！", "文件地址不能为空！",
                "文件格式不正确,请选择[jpg,jpeg,png,pdf]其中的格式!", "文件格式不正确,请选择[jpg,jpeg,png,pdf]其中的格式!",
                "文件不存在！", "文件格式不对，你传入的是文件夹！"), messages());
        // None of the bad calls got as far as starting PrinterActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void managerPrintPrintsAPdfByteForByteAndClosesOnReturn() throws Exception {
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
        module.managerPrint(args("{\"filePath\":\"" + file("doc.pdf", pdf) + "\",\"jobName\":\"invoice\"}"), callback);
        ActivityController<PrinterActivity> printer = runPrinterActivity();

        // A PDF gets a start answer and then a done answer.
        assertEquals(Arrays.asList("启动打印服务成功！", "打印完成"), messages());
        // The spooler's file matches the input byte for byte.
        assertArrayEquals(pdf, Files.readAllBytes(printed("invoice").get(0).toPath()));
        // PrinterActivity stays open after printing and finishes only when resumed again, as on
        // return from the print screen.
        assertFalse(printer.get().isFinishing());
        printer.pause().resume();
        assertTrue(printer.get().isFinishing());
    }

    @Test
    public void managerPrintPrintsAnImageThroughPrintHelper() throws Exception {
        // a 1x1 PNG
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        module.managerPrint(args("{\"filePath\":\"" + file("photo.png", png) + "\"}"), callback);
        runPrinterActivity();

        // An image answers only once, with the done message, unlike a PDF.
        assertEquals(Arrays.asList("打印完成"), messages());
        // Images print under the job name test.jpg, whatever the file is called.
        assertEquals(1, printed("test.jpg").size());
    }

    @Test
    public void pdfAdapterFailsAMissingFileAndHonoursCancel() {
        List<String> results = new ArrayList<>();
        // Records each failure or cancel; onLayoutFinished keeps the empty default, so a layout
        // that succeeded would leave no entry.
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFailed(CharSequence error) {
                results.add("failed " + error);
            }

            @Override
            public void onLayoutCancelled() {
                results.add("layout cancelled");
            }
        };
        MyPrintPdfAdapter adapter = new MyPrintPdfAdapter(folder.getRoot() + "/gone.pdf", callback);
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        // A missing file makes layout fail with the zero-page-count message.
        adapter.onLayout(null, attributes, new CancellationSignal(), layout, null);
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // With the signal already cancelled the answer is a cancel, even though the file is still
        // missing.
        adapter.onLayout(null, attributes, cancelled, layout, null);
        PrintDocumentAdapter.WriteResultCallback write = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFailed(CharSequence error) {
                results.add("write failed");
            }

            @Override
            public void onWriteCancelled() {
                results.add("write cancelled");
            }
        };
        // Writing behaves the same way: cancelled first, then a plain failure for the missing
        // file; the null pages and destination are not dereferenced on these paths.
        adapter.onWrite(null, null, cancelled, write);
        adapter.onWrite(null, null, new CancellationSignal(), write);

        assertEquals(Arrays.asList("failed 文档页数为0", "layout cancelled", "write cancelled", "write failed"), results);
    }

    @Test
    public void printHtmlPrintsADocumentUnderItsJobNameOrTitle() {
        String page = "<html><head><title>Receipt</title></head><body>Total 42</body></html>";
        // With jobName the job is named by it; without it, by the page's title, which the WebView
        // shadow reads from the title tag.
        module.printHTML(args("{\"htmlDocument\":\"" + page + "\",\"jobName\":\"order\"}"), callback);
        // Lets the shadow finish the load and the spooler print before the next call.
        shadowOf(getMainLooper()).idle();
        module.printHTML(args("{\"htmlDocument\":\"" + page + "\"}"), callback);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("打开打印页成功！", "打开打印页成功！"), messages());
        assertEquals(1, printed("order").size());
        assertEquals(1, printed("Receipt").size());
    }

    @Test
    public void printHtmlAnswersALoadErrorAndBadArguments() {
        // A file URL that does not exist makes the WebView shadow report a load error whose
        // description carries the path.
        module.printHTML(args("{\"htmlUrl\":\"file:///no/such/page.html\"}"), callback);
        shadowOf(getMainLooper()).idle();
        // baseUrl with neither htmlDocument nor htmlUrl is a wrong argument; the empty object
        // after it is answered as missing arguments.
        module.printHTML(args("{\"baseUrl\":\"file:///\"}"), callback);
        module.printHTML(new JSONObject(), callback);

        assertEquals("打开网页发生了错误！", messages().get(0));
        assertTrue(answers.get(0).getJSONObject("data").getString("description").contains("/no/such/page.html"));
        // Only the first answer and the last two are checked, leaving any further answers from the
        // failed load unasserted.
        assertEquals(Arrays.asList("参数错误！", "json参数不能为空！"), messages().subList(messages().size() - 2, messages().size()));
    }

    @Test
    public void isPrinterEnableFollowsTheDisabledServicesSetting() {
        module.isPrinterEnable(callback);
        // Naming a service in the secure setting disabled_print_services turns the second answer
        // to disabled.
        Settings.Secure.putString(activity.getContentResolver(), "disabled_print_services", "com.example/.PrintService");
        module.isPrinterEnable(callback);

        assertEquals(Arrays.asList("打印服务可用", "打印服务已被禁用！"), messages());
        assertFalse(answers.get(1).getBooleanValue("success"));
    }

    @Test
    public void isExternalStorageManagerAnswersGrantedOrRefused() {
        // The answer follows the app-op mode: allowed counts as granted, default as refused.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        module.isExternalStorageManager(callback);
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        module.isExternalStorageManager(callback);

        assertEquals(Arrays.asList("已获得权限", "读取所有文件权限被拒绝"), messages());
    }

    @Test
    public void requestStorageManagerPermissionOpensSettingsAndAnswersTheResult() {
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        module.requestStorageManagerPermission(callback);
        // The settings screen is opened for result with request code 121 and a package: URI for
        // this app.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(121, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());

        // A cancel while access is off answers refused; an OK after access is allowed answers
        // granted.
        module.onActivityResult(121, Activity.RESULT_CANCELED, null);
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        module.onActivityResult(121, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("读取所有文件权限被拒绝", "已获得权限"), messages());
    }

    @Test
    public void requestStoragePermissionAsksOnceAndAnswersOnce() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        module.requestStoragePermission(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1255, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);

        // A foreign request code is ignored, a denial is answered, and a later result for the same
        // request adds nothing.
        module.onRequestPermissionsResult(7, permissions, denied);
        module.onRequestPermissionsResult(1255, permissions, denied);
        module.onRequestPermissionsResult(1255, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("未获得权限"), messages());

        // A fresh request is answered by its grant result, and once the app really holds the
        // permission a request answers granted at once, with no result call.
        module.requestStoragePermission(callback);
        module.onRequestPermissionsResult(1255, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        module.requestStoragePermission(callback);
        assertEquals(Arrays.asList("未获得权限", "已获得权限", "已获得权限"), messages());
    }
}
