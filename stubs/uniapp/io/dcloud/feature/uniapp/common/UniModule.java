package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Stand-in for the uni-app SDK: the base of a module. The host hands each module its instance and
 * passes on the page's activity and permission results.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
