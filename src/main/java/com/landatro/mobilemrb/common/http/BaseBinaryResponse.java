package com.landatro.mobilemrb.common.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.home.vo.TokenVo;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

/**
 * Handler for binary downloads. On HTTP 441 it fetches a fresh token once, then repeats the request
 * with that token put into the URL. Subclasses get the body through success(byte[]).
 */
public class BaseBinaryResponse extends BinaryHttpResponseHandler {

	/**
	 * Only responses with one of these Content-Type values reach onSuccess.
	 * BinaryHttpResponseHandler reports any other type as a failure.
	 */
	private static String[] mAllowedContentTypes = new String[] {
			"application/octet-stream", "application/octet-stream;charset=UTF-8",
			"image/jpeg", "image/png", "image/gif"
	};

	public BaseBinaryResponse() {
		this(mAllowedContentTypes);
	}

	public BaseBinaryResponse(String[] allowedContentTypes) {
		super(allowedContentTypes);
	}

	/**
	 * REQUEST_TIME and REQUEST_TOKEN_FLAG allow at most one token refresh per handler instance.
	 * REQUEST_TIME is never reset, so a reused handler will not refresh again.
	 */
	private int REQUEST_TIME = 0;
	private boolean REQUEST_TOKEN_FLAG = false; // 重新请求Token令牌标记
	private static int TOKEN_NOT_VALID_STATUS_CODE = 441;
	private Context context;
	public static final String GET = "GET";
	public static final String POST1 = "POST1";
	public static final String POST2 = "POST2";
	private String method;
	private String url;
	private RequestParams params;
	private HttpEntity entity;
	private String contentType;
	
	public void success(byte[] data) {
		// 由子类实现
	}

	/**
	 * Called when a valid response to a binary resource is
	 * received.
	 *
	 * @param statusCode http response status line
	 * @param headers    response headers if any
	 * @param binary     raw binary response data
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binary) {
		Logger.i("==========onSuccess.statusCode: " + statusCode);
		// While the flag is set, this body is the token reply rather than the requested data, so
		// it is parsed as TokenVo JSON.
		if(REQUEST_TOKEN_FLAG){  //如果是重新请求Token后的操作
			REQUEST_TOKEN_FLAG = false;
			String json = new String(binary);
			TokenVo tokenVo = JSON.parseObject(json, TokenVo.class);
			handleToken(tokenVo.getToken());
			String newUrl = getNewUrl(url, tokenVo.getToken());
			Logger.i("===重新获取token令牌后的：newUrl: ==="+newUrl);
			if(GET.equals(method)){
				// The same handler makes the retry. The flag is already cleared, so the next
				// successful body goes to success().
				HttpHelper.getBinary(newUrl, this);
			}else{
				// A POST is sent again with the params or body it carried.
				String[] array = HttpHelper.serparateUrlAndVersion(newUrl);
				if(POST1.equals(method)){
					HttpHelper.getHttpClient(array[1]).post(array[0], params, this);
				}else if(POST2.equals(method)){
					HttpHelper.getHttpClient(array[1]).post(context, array[0], entity, contentType, this);
				}
			}
		}else{
			this.success(binary);
		}
	}

	/**
	 * Called when response doesn't have status 2xx
	 *
	 * @param statusCode http response status line
	 * @param headers    response headers if any
	 * @param binaryData raw binary data of response
	 * @param error      error instance
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		Logger.i("==========onFailure.statusCode: " + statusCode);
		if(null != headers){
			for (int i=0;i<headers.length;i++){
				Logger.i("=="+headers[i].getName() + " : " + headers[i].getValue());
			}
		}
		if (TOKEN_NOT_VALID_STATUS_CODE == statusCode) {
			// A second 441, or one that arrives while the token request is in flight, ends with a
			// toast and no further request.
			if (REQUEST_TIME != 1 && !REQUEST_TOKEN_FLAG){ // 如果未发生请求 并且 不是从请求Token的操作跳转过来
				REQUEST_TIME = REQUEST_TIME +1;
				REQUEST_TOKEN_FLAG = true;
				String request = UrlWrapper.getRequestUrl("/app/token",new String[0],new String[0]);
				HttpHelper.getBinaryToken(request,this);
			}else{ // REQUEST_TIME == 1 || REQUEST_TOKEN_FLAG
				ToastUtils.showToast("服务器异常");
			}
		}
	}
	
	/**
	 * Description: 获取新的url  （用新的token覆盖传来的token）
	 * <p>
	 */
	private String getNewUrl(String url, String token){
		// Only the token= value is swapped, e.g. "a?token=abc&x=1" with "xyz" gives "a?token=xyz&x=1".
		int beginIndex = url.indexOf("token=") + "token=".length();
		int overIndex = url.indexOf("&", beginIndex);
		if (overIndex == -1) {
			overIndex = url.length();
		}
		String newUrl = url.substring(0, beginIndex) + token + url.substring(overIndex);
		return newUrl;
	}
	
	/**
	 * Saved under the key "TOKEN".
	 */
	private void handleToken(String token) {
		// 持久化Token
		CacheUtils.setToken(token);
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

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
}
