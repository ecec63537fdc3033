package com.landatro.mobilemrb.common.service;

import com.igexin.sdk.PushService;

/**
 * The service the GeTui push client runs in (handed to PushManager.initialize by GeTuiPushUtils).
 */
public class GeTuiPushService extends PushService {
}
