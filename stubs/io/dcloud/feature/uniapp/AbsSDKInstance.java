/*
 * Stand-in for the uni-app runtime: the SDK instance that a module reaches through
 * mUniSDKInstance. Its context is the activity that the host handed to UTSAndroid.setUniActivity.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.uts.UTSAndroid;

public class AbsSDKInstance {
    public Context getContext() {
        return UTSAndroid.getUniActivity();
    }
}
