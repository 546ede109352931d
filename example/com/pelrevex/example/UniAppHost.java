/*
 * Runs one PrintPdfModule JS method the way a uni-app page would, then stands in for the host
 * through every follow-up the call may trigger. The method is found by name among public methods
 * carrying either JS annotation. It is given the parsed args and a printing callback, or only the
 * callback. After draining the main looper, it handles three things in this order: a started
 * PrinterActivity, the all-files-access screen opened for result with code 121, and the last
 * permission request. Each is read from what the page's ShadowActivity recorded. A final drain
 * lets answers posted by those handlers print.
 */
package com.pelrevex.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.mopria.PrintPdfModule;
import com.pelrevex.plugin.mopria.PrinterActivity;
import com.pelrevex.stubs.ShadowPrintSpooler;
import com.pelrevex.stubs.ShadowRenderingWebView;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The uni-app host's part, run under Robolectric: a page loads PrintPdfModule, calls the JS method
 * -Dmethod with the JSON arguments -Dargs and prints every answer as JSON, one a line. It then does
 * what the host and Android do: runs PrinterActivity and returns to it once printing has ended, and
 * answers the all-files-access screen and the permission dialog as -Dgrant=true|false says.
 * -DdisabledPrintServices sets that device setting; -Dprint.dir is where printed jobs go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrintSpooler.class, ShadowRenderingWebView.class})
public class UniAppHost {

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only for the text "true", ignoring case, so with -Dgrant
        // absent every screen and dialog is refused.
        boolean grant = Boolean.getBoolean("grant");
        ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = page.get();
        // Starts from no all-files access, so only a grant below can give it.
        setAllFilesAccess(activity, AppOpsManager.MODE_DEFAULT);
        if (System.getProperty("disabledPrintServices") != null) {
            Settings.Secure.putString(activity.getContentResolver(), "disabled_print_services", System.getProperty("disabledPrintServices"));
        }
        PrintPdfModule module = new PrintPdfModule();
        module.setUniSDKInstance(new UniSDKInstance(activity));
        UniJSCallback callback = answer -> System.out.println(answer instanceof String ? answer : JSON.toJSONString(answer));
        // getMethods also lists inherited public methods; an unknown or absent -Dmethod ends the
        // run with IllegalArgumentException.
        Method method = Arrays.stream(PrintPdfModule.class.getMethods())
                .filter(m -> m.getName().equals(System.getProperty("method")))
                .filter(m -> m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no JS method " + System.getProperty("method")));
        // Two parameters means JSON arguments then callback; a method with any other count is
        // called with the callback alone.
        if (method.getParameterCount() == 2) {
            method.invoke(module, JSON.parseObject(System.getProperty("args")), callback);
        } else {
            method.invoke(module, callback);
        }
        // Runs posted tasks, so any activity start and early answers exist before the checks
        // below.
        shadowOf(getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity takes the intent off the queue; intents for other activities are
        // dropped unhandled.
        Intent started = shadow.getNextStartedActivity();
        if (started != null && new ComponentName(activity, PrinterActivity.class).equals(started.getComponent())) {
            ActivityController<PrinterActivity> printer = Robolectric.buildActivity(PrinterActivity.class, started).setup();
            shadowOf(getMainLooper()).idle();
            // Pausing and resuming stands for leaving to the print screen and coming back; the
            // printed flag shows whether the activity finished itself then.
            printer.pause().resume();
            System.out.println("PrinterActivity closed: " + printer.get().isFinishing());
        }
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        if (settings != null && settings.requestCode == 121) {
            if (grant) {
                // Access is set before the result is delivered, so the module sees the new mode
                // when it answers.
                setAllFilesAccess(activity, AppOpsManager.MODE_ALLOWED);
            }
            module.onActivityResult(121, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                // Granting in the application as well makes later permission checks agree with the
                // results passed on.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** What the all-files-access screen sets; a new install has MODE_DEFAULT, which is no access. */
    private static void setAllFilesAccess(Activity activity, int mode) {
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }
}
