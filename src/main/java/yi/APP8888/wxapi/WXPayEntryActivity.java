package yi.APP8888.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信开放平台对接类
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
