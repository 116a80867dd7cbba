/*
 * Stand-in for the uni-app runtime's WeChat payment callback activity. The payment service is not
 * rebuilt: like the sign-in callback, the activity only ends itself once created.
 */
package io.dcloud.feature.payment.weixin;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
