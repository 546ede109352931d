/*
 * Adapts the PrintHelper finish callback to the script side, sending a success result to the
 * stored callback when bitmap printing ends.
 */
package com.pelrevex.plugin.mopria;

import androidx.print.PrintHelper;

import com.pelrevex.plugin.mopria.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 *打印完成监听的回调
 */
class PrintFinishListener implements PrintHelper.OnPrintFinishCallback {

    final PrintPdfModule printModule;
    final UniJSCallback callback;

    PrintFinishListener(PrintPdfModule printModule, UniJSCallback callback) {
        this.printModule = printModule;
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        callback.invoke(new Result<>(true,"打印完成"));
    }
}
