/*
 * Feeds an existing file on disk to the Android print framework as a finished document. Layout
 * only checks that the file exists and reports one document without a page count. Write copies the
 * file's bytes unchanged into the descriptor the print system supplies. Finish reports completion
 * to the script callback given at construction. The file is reopened on every write, so it must
 * still exist when the print system asks for content.
 */
package com.pelrevex.plugin.mopria;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.pelrevex.plugin.mopria.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyPrintPdfAdapter extends PrintDocumentAdapter {

    /**
     * Path of the file whose bytes are printed; read by both onLayout and onWrite.
     */
    private final String mFilePath;
    /**
     * Script-side callback for the end of the print session; may be null, which onFinish checks.
     */
    private final UniJSCallback callback;

    MyPrintPdfAdapter(String path, UniJSCallback callback) {
        this.mFilePath = path;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        File file = new File(mFilePath);
        if (file.exists()) {
            // Passing true marks the layout as changed, so the print system requests a fresh
            // write. No page count is set, so it stays unknown to the framework.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("name").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
        } else {
            // A missing file fails the layout here, before any write is attempted.
            callback.onLayoutFailed("文档页数为0");
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        //打印PDF
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
        } else {
            InputStream input = null;
            OutputStream output = null;

            try {
                input = new FileInputStream(mFilePath);
                output = new FileOutputStream(destination.getFileDescriptor());

                byte[] buf = new byte[1024];
                int bytesRead;

                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }

                // Reports all pages as written whatever ranges were requested, since the whole
                // file is copied.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a file removed after layout, is reported with the
                // exception's message, which can be null.
                callback.onWriteFailed(e.getMessage());
            } finally {
                // Both streams are closed in finally, so the file and the destination descriptor
                // are released even after a failed copy; a failed close is only logged.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // The success result is sent whenever the print system ends the session.
        if (callback != null) {
            callback.invoke(new Result<>(true, "打印完成"));
        }
    }
}
