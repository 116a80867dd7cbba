/*
 * Inherits all of its payment callback handling from AbsWXPayCallbackActivity and adds no code of
 * its own.
 */
package com.talnenex.ylx.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
