package yi.APP8888.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信开放平台对接类
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
