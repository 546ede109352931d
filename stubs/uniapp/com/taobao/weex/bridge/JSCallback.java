package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app SDK: a JS callback, handed an answer by invoke.
 */
public interface JSCallback {
    /**
     * Weex's JSCallback also declares invokeAndKeepAlive; this stub has only invoke.
     */
    void invoke(Object data);
}
