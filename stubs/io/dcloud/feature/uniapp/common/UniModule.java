/*
 * Stand-in for the uni-app runtime: the base class of a native module called from JavaScript.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    public AbsSDKInstance mUniSDKInstance = new AbsSDKInstance();
}
