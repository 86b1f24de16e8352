/*
 * Runs a WeChat OAuth login and receives its result. wxLogin sends a SendAuth request with the
 * user-info scope through the WeChat SDK. WeChat then starts this activity, and onCreate or
 * onNewIntent passes the intent to the SDK, which calls back onReq or onResp on this handler. On
 * success, onResp exchanges the returned code for an access token and openid by HTTP POST. It then
 * requests the user profile by GET and stores the openid in the static WX_openid, which wxLogin
 * clears at the start of each attempt.
 */
package www.doorway.com.imass.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    /**
     * The same app id is used by both static helpers and by onCreate, so the SDK instance created
     * in each is registered under one id.
     */
    private static String WX_APP_ID = "YOUR_WX_APP_ID"; //换成你自己的APPID
    public static String WX_openid;
    private IWXAPI api;
    private BaseResp resp = null;

    /**
     * Both URL templates hold upper-case placeholder tokens. getCodeRequest and getUserInfo
     * replace these tokens by assigning the filled-in result back to the field itself.
     */
    private String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    private String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";

    private String WX_APP_SECRET = "YOUR_WX_APP_SECRET"; //这里输入自己的APP密钥

    /**
     * Resets WX_openid to empty. It is set again only after the token exchange in onResp parses an
     * openid. Returns true whatever sendReq reports.
     */
    public static boolean wxLogin(Context mContext) {
        WX_openid = "";
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);

        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope is what lets the later userinfo request return the nickname
        // and avatar. The state string is echoed back in the response.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
        return true;
    }

    /*
   下面的方法就是调用SDK查看微信是否安装了，是一个公用的方法
    */
    public static boolean isWXAppInstalled(Context mContext) {
        // Uses its own SDK instance, created without signature checking and not registered, only
        // to ask whether the WeChat app is present.
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, false);
        return msgApi.isWXAppInstalled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
        // Dispatches the launching intent to onReq or onResp, with this activity as the handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void handleIntent(Intent intent) {
        int errCode = new SendAuth.Resp(intent.getExtras()).errCode;
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are only logged, and the activity closes.
        Log.e("onReq", "" + req);
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(final BaseResp resp) {
        Log.e("onResp", resp + "");
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(WXEntryActivity.this,"",Toast.LENGTH_LONG).show();
                // ERR_OK is taken to mean an auth response, so the cast yields the one-time
                // authorization code.
                String urlStr = getCodeRequest(((SendAuth.Resp)resp).code);
                AsyncHttpClient client = new AsyncHttpClient();
                // The token exchange is asynchronous. finish() is called from inside the callback,
                // not here.
                client.post(urlStr, new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
                        super.onSuccess(statusCode, headers, timeline);
                        try {
                            if (!timeline.equals("")) {
                                // getString throws if the key is absent, for example on an error
                                // reply. The catch below then skips the assignment, so WX_openid
                                // stays empty.
                                String access_token = timeline.getString("access_token");
                                String openid = timeline.getString("openid");
                                String urlUserInfo = getUserInfo(access_token, openid);
                                // Starts the profile request without waiting for it. WX_openid is
                                // set straight after.
                                getUserInfo(urlUserInfo);
                                WX_openid = openid;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finish();
                    }
                });
                // Returns rather than breaking, so the activity stays open until the callback
                // finishes it.
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL://发送取消
                Toast.makeText(WXEntryActivity.this,"发送取消",Toast.LENGTH_LONG).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED://发送被拒绝
                Toast.makeText(WXEntryActivity.this,"发送被拒绝",Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                Toast.makeText(WXEntryActivity.this,"发送返回",Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    private void getUserInfo(String urlUserInfo) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Fetches the profile JSON and logs it. The three fields read are held only in local
        // variables.
        client.get(urlUserInfo, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
                super.onSuccess(statusCode, headers, timeline);
                try {
                    Log.e("getUserInfo", "获取用户信息:" + timeline);
                    if (!timeline.equals("")) {
                        String openid = timeline.getString("openid");
                        String nickname = timeline.getString("nickname");
                        String headimgurl = timeline.getString("headimgurl");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent before the SDK
        // dispatches it.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    //生成获取 access_token 的URL
    private String getCodeRequest(String code) {
        // Each value is URL-encoded before it is substituted. For example, a code of "a b" is
        // inserted as "a+b".
        GetCodeRequest = GetCodeRequest.replace("APPID", urlEnodeUTF8(WX_APP_ID));
        GetCodeRequest = GetCodeRequest.replace("SECRET", urlEnodeUTF8(WX_APP_SECRET));
        GetCodeRequest = GetCodeRequest.replace("CODE", urlEnodeUTF8(code));
        return GetCodeRequest;
    }

    //生成获取用户信息的URL
    private String getUserInfo(String access_token,String openid) {
        GetUserInfo = GetUserInfo.replace("ACCESS_TOKEN", urlEnodeUTF8(access_token));
        GetUserInfo = GetUserInfo.replace("OPENID", urlEnodeUTF8(openid));
        return GetUserInfo;
    }

    /**
     * URLEncoder.encode()方法就是以某一种编码格式将字符转换成 %号开头，后面跟由两位16进制组成的字符串
     */
    private String urlEnodeUTF8(String input) {
        // If encoding throws, the input is returned unchanged.
        String result = input;
        try {
            result = URLEncoder.encode(input, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void toast(String inputString) {
        Toast.makeText(this, inputString, Toast.LENGTH_LONG).show();
    }
}
