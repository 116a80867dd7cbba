/*
 * Stand-in for the uni-app runtime: a JavaScript callback that the runtime hands to a module
 * method.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
