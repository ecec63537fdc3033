/*
 * Handles JSON replies parsed into a BaseEntry and dispatches on its errCode: 0 goes to the
 * subclass hook success(BaseEntry), 3 starts a token refresh, and most other codes show a toast.
 * HttpHelper stores the url, method and body of each request on this handler before sending it.
 * After a refresh, the same handler object can then resend the request with the new token written
 * into the url. REQUEST_TIME and REQUEST_TOKEN_FLAG are per-instance state, so one handler starts
 * at most one refresh in its lifetime.
 */
package com.landatro.mobilemrb.common.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.home.vo.TokenVo;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import org.greenrobot.eventbus.EventBus;

public class BaseEntryResponse extends BaseJsonHttpResponseHandler<BaseEntry> {
	
	/**
	 * Counts token refreshes started by this handler and is never reset, so once it is 1 a further
	 * errCode 3 shows an error toast instead of refreshing.
	 */
	private int REQUEST_TIME = 0;
	/**
	 * True between sending the token request and receiving its reply. The reply arrives at this
	 * same handler, so onSuccess uses the flag to read the body as a TokenVo instead of calling
	 * success.
	 */
	private boolean REQUEST_TOKEN_FLAG = false; // 重新请求Token令牌标记
	/**
	 * Set only by the raw-entity post path; it is needed to resend a POST2 request.
	 */
	private Context context;
	public static final String GET = "GET";
	public static final String POST1 = "POST1";
	public static final String POST2 = "POST2";
	/**
	 * One of GET, POST1 or POST2, set by the HttpHelper method that sent the request; it selects
	 * which call resends it after a refresh.
	 */
	private String method;
	private String url;
	private RequestParams params;
	private HttpEntity entity;
	private String contentType;
	private String versionCode = "";
	
	public BaseEntryResponse() {
		super();
	}
	
	public BaseEntryResponse(String encoding) {
		super(encoding);
	}

    /* 
     * Called when a request succeeds with a valid JSON response. Parsed response is given as {@link BaseEntry}
     * @param statusCode status code of response
     * @param headers response headers, if any
     * @param rawJsonResponse string response of request as string
     * @param response parsed response {@link BaseEntry}
     */  
	@Override
	public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
		Logger.i("onSuccess:<errCode>" + response.getErrCode() + "<errMsg>" + response.getErrMsg() + "<data>" + response.getData());
		if(response.getErrCode() != 0){
			Logger.i("!!!!!!!!!! errCode = " + response.getErrCode() + "  url = " + url);
		}
		int resultCode = response.getErrCode();
		switch(resultCode) {
		case 0:
			// The token request goes through HttpHelper.getToken, which does not overwrite url or
			// method, so they still describe the original request here. Resending through
			// HttpHelper.get or post records the new url again.
			if(REQUEST_TOKEN_FLAG){  //如果是重新请求Token后的操作
				REQUEST_TOKEN_FLAG = false;
				// The data field of the envelope is parsed as JSON into a TokenVo.
				TokenVo tokenVo = JSON.parseObject(response.getData(), TokenVo.class);
				handleToken(tokenVo.getToken());
				String newUrl = getNewUrl(url, tokenVo.getToken());
				Logger.i("===重新获取token令牌后的：newUrl: ==="+newUrl);
				if(GET.equals(method)){
					HttpHelper.get(newUrl, this);
				}else if(POST1.equals(method)){
					HttpHelper.post(newUrl, params, this);
				}else if(POST2.equals(method)){
					HttpHelper.post(context,newUrl, entity, contentType, this);
				}
			}else{
				// Only a non-token errCode 0 reaches the subclass hook; every other code ends
				// without calling it.
				this.success(response);
			}
			break;
		case 3:
			// A 3 that arrives while the flag is set means the token request itself was refused,
			// and it lands in the else branch.
			if (REQUEST_TIME != 1 && !REQUEST_TOKEN_FLAG){ // 如果未发生请求 并且 不是从请求Token的操作跳转过来
				REQUEST_TIME = REQUEST_TIME + 1;
				REQUEST_TOKEN_FLAG = true;
				String request = UrlWrapper.getRequestUrl("/app/token",new String[0],new String[0]);
				HttpHelper.getToken(request,this);
			}else{ // REQUEST_TIME == 1 || REQUEST_TOKEN_FLAG
				Logger.e("=========================Token值的二次获取失败，请检查服务器===============================");
				ToastUtils.showToast("服务器异常");
			}
			break;
		// 56 ends silently, with no toast and no success call.
		case 56:
			break;
		case 1:
		case 2:
		case 4:
		case 6:
		case 13:
		case 33:
		case 47:
			ToastUtils.showToast("请求数据失败，请重试(" + resultCode+")") ;
			break;
		case 44:
		case 45:
			ToastUtils.showToast("登录已失效，请重新登录");
			break;
		// 以下错误码不做提示
		case -2:
		case -1:
		case 17:
		case 21:
		case 26:
		case 27:
		case 28:
		case 29:
		case 31:
		case 32:
		case 34:
		case 39:
		case 43:
			break;
		case 998:
			ToastUtils.showToast("未知错误");
			break;
		case 11:
			ToastUtils.showToast("该手机号已经注册");
			break;
		case 12:
			ToastUtils.showToast("用户名已注册");
			break;
		case 30:
			ToastUtils.showToast("绑定失败，请稍候重试");
			break;
		case 20:
			ToastUtils.showToast("请填写正确的手机号码");
			break;
		case 35:// 身份证号码错误
			ToastUtils.showToast("身份证号码错误，请核对后重试");
			break;
		case 10:// 手机号或密码错误
			ToastUtils.showToast("手机号或密码错误");
			break;
		case 18:// 操作失败
			ToastUtils.showToast("操作失败，请重试");
			break;
		case 23:
			ToastUtils.showToast("该病历不能被删除");
			break;
		case 40:
			ToastUtils.showToast("注册失败，该手机已经被注册");
			break;
		case 52:
			ToastUtils.showToast("操作失败，无法获取到成员信息，请重试");
			break;
		case 53:
		case 54:
		case 55:
			ToastUtils.showToast("验证码错误");
			break;
		case 25:
		case 15: 
		   ToastUtils.showToast("绑定失败。请检查您填写的信息；如果您是首次在本院就诊，请在次日进行绑定。");
			break;
		case 16:
			ToastUtils.showToast("无效就诊卡") ;
			break;
		case 19:
			ToastUtils.showToast("旧密码错误");
			break;
		case 22:
			ToastUtils.showToast("绑定信息有误，请核对后重试");
			break;
		case 24:
			ToastUtils.showToast("该手机号还未注册");
			break;
		case 58:
			// 通过EventBus转发错误信息
			EventBusMessage message5 = new EventBusMessage();
			// Subscribers receive what 15, with the server's errMsg as the payload.
			message5.setWhat(15);
			message5.setJsonData(response.getErrMsg());
			EventBus.getDefault().post(message5);
			break;
		case 14:
			ToastUtils.showToast("就诊卡已绑定");
			break;
		case 46:
			ToastUtils.showToast("该成员不可修改");
			break;
		case 5:
			ToastUtils.showToast("短信发送失败，请重试");
			break;
		case 8:
		case 9:
			ToastUtils.showToast(response.getErrMsg());
			break;
		// Unlisted codes show the server text with the code appended; e.g. errMsg "busy" with code
		// 7 gives "busy(7)".
		default:
			ToastUtils.showToast(response.getErrMsg()+"("+ resultCode+")") ;
			break;
		}
	}

    /* 
     * Called when request fails
     * @param statusCode http response status line
     * @param headers response headers if any
     * @param throwable host throwable returned while processing request
     * @param rawJsonData string response of given charset
     * @param errorResponse parsed response if any
     */  
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
		Logger.e("=========================statusCode:"+statusCode);
		// Any RuntimeException raised while showing the toast is logged and not passed back into
		// the library callback.
		try {
			ToastUtils.showToast("服务器异常");
		} catch (RuntimeException e) {
			Logger.e(e.getMessage());
		}
	}

    /*
     * Deserializes the raw JSON response into a {@link BaseEntry}
     * @param rawJsonData raw response body
     * @param isFailure whether the response is a failure response
     * @return parsed {@link BaseEntry}
     * @throws Throwable throws if deserialization fails
     */
	@Override
	protected BaseEntry parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
		// If parsing throws, the library reports the request through onFailure instead of
		// onSuccess.
		return JSON.parseObject(rawJsonData, BaseEntry.class);
	}
	
	/**
	 * Subclasses override this to receive a successful envelope; the default does nothing.
	 */
	public void success(BaseEntry baseEntry) {
		// 由子类实现
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	
	private void handleToken(String token) {
		CacheUtils.setToken(token);
	}
	
	/**
	 * Replaces only the value after the first token=, ending at the next & or the end of the url;
	 * e.g. "h/a?token=abc&x=1" with "xyz" gives "h/a?token=xyz&x=1". The url is expected to
	 * contain token=.
	 */
	private String getNewUrl(String url, String token){
		int beginIndex = url.indexOf("token=") + "token=".length();
		int overIndex = url.indexOf("&", beginIndex);
		if (overIndex == -1) {
			overIndex = url.length();
		}
		String newUrl = url.substring(0, beginIndex) + token + url.substring(overIndex);
		return newUrl;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public RequestParams getParams() {
		return params;
	}

	public void setParams(RequestParams params) {
		this.params = params;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
