package com.pelrevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's print spooler and a printer, which this machine lacks: a Robolectric
 * shadow of PrintManager.print. Once the caller is done, it runs the adapter as a spooler does and
 * writes the job to a new file in the folder named by the system property "print.dir" (default:
 * the temp folder), waiting for a write that ends later.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    private static final long WAIT_MILLIS = 30000;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // Android's PrintManager.print hands the job to the system print spooler and returns its
        // PrintJob; this stub posts the job to the main looper itself and always returns null.
        new Handler(Looper.getMainLooper()).post(() -> new Job(printJobName, adapter).run(withDefaults(attributes)));
        return null;
    }

    private static PrintAttributes withDefaults(PrintAttributes attributes) {
        PrintAttributes given = attributes != null ? attributes : new PrintAttributes.Builder().build();
        PrintAttributes.MediaSize media = given.getMediaSize();
        if (media == null || media.getId().startsWith("UNKNOWN")) {
            // the printer's own paper, in the orientation asked for
            media = media != null && !media.isPortrait() ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4;
        }
        return new PrintAttributes.Builder()
                .setMediaSize(media)
                .setResolution(given.getResolution() != null ? given.getResolution()
                        : new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setMinMargins(given.getMinMargins() != null ? given.getMinMargins() : PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(given.getColorMode() != 0 ? given.getColorMode() : PrintAttributes.COLOR_MODE_COLOR)
                .build();
    }

    private static class Job {
        final String name;
        final PrintDocumentAdapter adapter;
        final CancellationSignal signal = new CancellationSignal();
        File file;
        ParcelFileDescriptor destination;
        boolean done;

        Job(String name, PrintDocumentAdapter adapter) {
            this.name = name;
            this.adapter = adapter;
        }

        void run(PrintAttributes attributes) {
            adapter.onStart();
            adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    write();
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish("layout failed: " + error);
                }

                @Override
                public void onLayoutCancelled() {
                    finish("layout cancelled");
                }
            }, new Bundle());
            // A real print call does not wait; here the posted task blocks, idling the main
            // looper, until the job ends or 30 seconds pass.
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        void write() {
            String folder = System.getProperty("print.dir", System.getProperty("java.io.tmpdir"));
            file = new File(folder, name.replaceAll("[^\\w.-]", "_") + "-" + System.nanoTime() + ".pdf");
            try {
                destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (IOException e) {
                finish("write failed: " + e);
                return;
            }
            // Always asks for all pages, where a real spooler asks for the ranges chosen in its
            // dialog.
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    finish("printed " + file + " (" + file.length() + " bytes)");
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    finish("write failed: " + error);
                }

                @Override
                public void onWriteCancelled() {
                    finish("write cancelled");
                }
            });
        }

        void finish(String outcome) {
            try {
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException ignored) {
                // the adapter closed it already
            }
            System.out.println("print job \"" + name + "\": " + outcome);
            done = true;
            adapter.onFinish();
        }
    }
}
