/*
 * Activity started by managerPrint. onCreate picks a print path from the file suffix, starts it,
 * and reports through the static PrintPdfModule.callback. PDF files go to PrintManager with
 * MyPrintPdfAdapter; any other path is decoded as a bitmap and printed with PrintHelper, scaled to
 * fit the page. onResume closes the activity when the user comes back from the print screen.
 */
package com.pelrevex.plugin.mopria;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.TextUtils;

import androidx.print.PrintHelper;

import com.pelrevex.plugin.mopria.model.Result;

public class PrinterActivity extends Activity {
    /**
     * Base context captured in attachBaseContext, which runs before onCreate; it is preferred over
     * the activity itself for looking up the print service.
     */
    protected Context primaryBaseActivity;
    /**
     * True until the first onResume after onCreate; any later resume means the user has come back
     * from the print screen.
     */
    protected boolean first = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        primaryBaseActivity = newBase;
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String filePath = getIntent().getStringExtra("filePath");
            String jobName = getIntent().getStringExtra("jobName");
            if (!TextUtils.isEmpty(filePath)) {
                // Only a lowercase or uppercase .pdf suffix takes the PDF path; the jpg, jpeg and
                // png files that managerPrint accepts go to the bitmap branch.
                if (filePath.endsWith(".pdf") || filePath.endsWith(".PDF")) {
                    PrintManager printManager = null;
                    if (primaryBaseActivity != null) {
                        printManager = (PrintManager) primaryBaseActivity.getSystemService(Context.PRINT_SERVICE);
                    } else {
                        printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    }
                    if (printManager == null && PrintPdfModule.callback != null) {
                        PrintPdfModule.callback.invoke(new Result<>(false, "服务不可用，请检查是否安装mopria-print-service！"));
                        return;
                    }
                    //We have a Pdf file to print!
                    MyPrintPdfAdapter myPrintPdfAdapter = new MyPrintPdfAdapter(filePath,PrintPdfModule.callback);
                    // The adapter shares the same callback, so a success result is sent here when
                    // printing starts and again when the print session finishes.
                    try {
                        // Null attributes leave the print settings to the system dialog; a missing
                        // jobName falls back to a fixed name.
                        printManager.print(TextUtils.isEmpty(jobName) ? "test" : jobName, myPrintPdfAdapter, null);
                        if (PrintPdfModule.callback != null) {
                            PrintPdfModule.callback.invoke(new Result<>(true, "启动打印服务成功！"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (PrintPdfModule.callback != null) {
                            PrintPdfModule.callback.invoke(new Result<>(false, "启动打印服务异常！",e.getMessage()));
                        }
                    }
                } else {
                    PrintHelper printHelper = new PrintHelper(this);
                    // SCALE_MODE_FIT scales the whole image to fit inside the page without
                    // cropping it.
                    printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                    try {
                        // decodeFile returns null when the file cannot be decoded as an image; an
                        // exception thrown while starting the job is reported as a failure.
                        printHelper.printBitmap(TextUtils.isEmpty(jobName) ? "test.jpg" : jobName, BitmapFactory.decodeFile(filePath),
                                new PrintHelper.OnPrintFinishCallback() {
                                    @Override
                                    public void onFinish() {
                                        if (PrintPdfModule.callback != null) {
                                            PrintPdfModule.callback.invoke(new Result<>(true,"打印完成"));
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (PrintPdfModule.callback != null) {
                            PrintPdfModule.callback.invoke(new Result<>(false, "启动打印服务异常！",e.getMessage()));
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (first) {//1.第一次进入，由于是从DC进入，所以不能关闭界面。
            first = false;
        } else {//由于是从打印操作后返回DC原来的容器，则关闭该界面
            finish();
        }
    }
}
