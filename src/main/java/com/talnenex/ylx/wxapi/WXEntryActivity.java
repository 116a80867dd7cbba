/*
 * Inherits all of its callback handling from AbsWXCallbackActivity and adds no code of its own.
 */
package com.talnenex.ylx.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
