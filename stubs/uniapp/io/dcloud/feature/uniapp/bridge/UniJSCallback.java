package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app SDK: the JS function a module answers through.
 */
public interface UniJSCallback extends JSCallback {
}
