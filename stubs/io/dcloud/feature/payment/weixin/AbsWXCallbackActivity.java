/*
 * Stand-in for the uni-app runtime's WeChat sign-in and share callback activity. The WeChat
 * service is not rebuilt: the activity only ends itself once created.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
