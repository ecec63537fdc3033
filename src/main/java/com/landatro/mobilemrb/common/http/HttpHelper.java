/*
 * Static helpers that send HTTP requests through the loopj client. Each request method first
 * checks that the device reports a network type; without one it returns after a toast and never
 * calls the handler. Otherwise it splits a ##code## marker out of the url into an api-version
 * header and builds a new client for the call. The methods taking BaseEntryResponse or
 * BaseBinaryResponse also store the url, method and body on the handler, which reads them to
 * resend the request after a token refresh. The token methods skip this step, so the stored
 * request survives.
 */
package com.landatro.mobilemrb.common.http;

import android.content.Context;
import android.text.TextUtils;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.NetUtils;

import cz.msebera.android.httpclient.HttpEntity;

/**  
 * ClassName: HttpHelper <br/>  
 * 网络请求工具 <br/>
 */
public class HttpHelper {
	/**
	 * Header that carries the version code split out of the url.
	 */
	private static final String HEAD_API_VERSION = "api-version";

	/**
	 * Description: 获取从服务器返回的字节数组.
	 * 调用该工具进行常规的Get请求
	 * <p>
	 * @param requestUrl
	 * @param handler
	 */
	public static void get(String requestUrl, AsyncHttpResponseHandler handler) {
		if (!checkNetState()) {
			return ;
		}
		if (!requestUrl.startsWith("http") && !requestUrl.startsWith("https")) {
			return ;
		}
		
		// This overload stores nothing on the handler, so a request sent through it cannot be
		// resent after a token refresh.
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		HttpHelper.getHttpClient(array[1]).get(array[0], handler); 
	}

	/**
	 * Description: 获取从服务器返回的字节数组
	 * 由于使用BaseEntryResponse，所以一般用于返回Json数据
	 * <p>
	 * @param requestUrl
	 * @param response
	 */
	public static void get(String requestUrl, BaseEntryResponse response) {
		if (!checkNetState()) {
			return ;
		}
		if (!requestUrl.startsWith("http") && !requestUrl.startsWith("https")) {
			return ;
		}
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		// The full url, marker included, is stored so that a resend through this method is split
		// again the same way.
		response.setUrl(requestUrl);
		Logger.i("===request-url: " + array[0] + " versionCode: " + array[1]);
		response.setMethod(BaseEntryResponse.GET);
		HttpHelper.getHttpClient(array[1]).get(array[0], response); 
	}

	public static void getSync(String requestUrl, BaseEntryResponse response) {
		if (!checkNetState()) {
			return ;
		}
		if (!requestUrl.startsWith("http") && !requestUrl.startsWith("https")) {
			return ;
		}
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		response.setUrl(requestUrl);
		Logger.i("===request-url: " + array[0] + " versionCode: " + array[1]);
		response.setMethod(BaseEntryResponse.GET);
		// SyncHttpClient runs the request on the calling thread, blocking it until the request
		// completes.
		HttpHelper.getSyncHttpClient(array[1]).get(array[0], response);
	}

	/**
	 * Description: 获取从服务器返回的字节数组
	 * 获取服务器Token值持久化时使用BaseEntryResponse．
	 * <p>
	 * @param requestUrl
	 * @param response
	 */
	public static void getToken(String requestUrl, BaseEntryResponse response) {
		if (!checkNetState()) {
			return ;
		}
		// There is no scheme check and no setUrl or setMethod here, because the handler must keep
		// the url and method of the request whose token is being refreshed.
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		HttpHelper.getHttpClient(array[1]).get(array[0], response);
	}

	/**
	 * Description: 获取从服务器返回的字节数组
	 * 由于使用BinaryHttpResponseHandler，所以一般用于下载文件 
	 * 具体应该由BaseBinaryResponse的success(byte[] data)回调方法进行实现
	 * <p>
	 * @param requestUrl
	 * @param responseHandler
	 */
	public static void getBinary(String requestUrl, BaseBinaryResponse responseHandler) {
		Logger.i("===request-url: " + requestUrl);
		if (!checkNetState()) {
			return ;
		}
		if (!requestUrl.startsWith("http") && !requestUrl.startsWith("https")) {
			return ;
		}
		responseHandler.setUrl(requestUrl);
		responseHandler.setMethod(BaseBinaryResponse.GET);
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		HttpHelper.getHttpClient(array[1]).get(array[0], responseHandler);
	}

	/**
	 * Description: 获取从服务器返回的字节数组
	 * 获取服务器Token值持久化时使用BaseBinaryResponse．
	 * <p>
	 * @param requestUrl
	 * @param responseHandler
	 */
	public static void getBinaryToken(String requestUrl, BaseBinaryResponse responseHandler) {
		if (!checkNetState()) {
			return;
		}
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		// Like getToken, this leaves the handler's stored request untouched so the binary download
		// can be resent.
		HttpHelper.getHttpClient(array[1]).get(array[0], responseHandler);
	}

	/**
	 * Description: 对服务器发送post请求
	 * <p>
	 * @param requestUrl
	 * @param requestParams
	 * @param response
	 */
	public static void post(String requestUrl, RequestParams requestParams, BaseEntryResponse response) {
		Logger.i("===request-url: " + requestUrl);
		if (!checkNetState() ) {
			return ;
		}
		if (!requestUrl.startsWith("http") && !requestUrl.startsWith("https")) {
			return ;
		}

		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		// POST1 marks a form-params request; the params object is kept so the same values are sent
		// again on resend.
		response.setMethod(BaseEntryResponse.POST1);
		response.setUrl(requestUrl);
		response.setParams(requestParams);
		HttpHelper.getHttpClient(array[1]).post(array[0], requestParams, response); 
	}

	/**
	 * Description: 对服务器发送post请求
	 * <p>
	 * @param context
	 * @param requestUrl
	 * @param entry
	 * @param contentType
	 * @param response
	 */
	public static void post(
			Context context, String requestUrl, HttpEntity entry, String contentType,
			BaseEntryResponse response) {
		if (!checkNetState() ) {
			return ;
		}
		if (!requestUrl.startsWith("http") && !requestUrl.startsWith("https")) {
			return ;
		}
		// POST2 marks a raw-entity request; context, entity and content type are all kept because
		// the resend needs each of them.
		response.setMethod(BaseEntryResponse.POST2);
		response.setContext(context);
		response.setUrl(requestUrl);
		response.setEntity(entry);
		response.setContentType(contentType);
		String[] array = HttpHelper.serparateUrlAndVersion(requestUrl);
		
		HttpHelper.getHttpClient(array[1]).
			post(context, array[0], entry, contentType, response);
	}

	/**
	 * Description: 检测网络状态
	 * <p>
	 * @return
	 */
	public static boolean checkNetState() {
		boolean netstate = false;
		String netType = NetUtils.GetNetworkType(MainApplication.getContext());
		// An empty network type is taken as offline: a toast is shown and callers return without
		// sending.
		if (TextUtils.isEmpty(netType)) {
			netstate = false;
			ToastUtils.showToast(R.string.tip_no_internet);
		} else {
			netstate = true;
		}
		return netstate;
	}

	/**
	 * Description: 分离请求Url和请求版本控制参数<br/>
	 * 拆分规则: ##version_control##<br/>
	 * <p>
	 * @param original
	 * @return  String[]{oldUrl, versionCode}
	 */
	public static String[] serparateUrlAndVersion (String original) {
		String[] resUrl = new String[]{"",""};
		int beginIndex = original.indexOf("##");
		if (beginIndex == -1) {
			resUrl[0] = original;
		} else {
			int overIndex = original.indexOf("##",beginIndex + "##".length());
			String tempVersion = original.substring(beginIndex, overIndex  + "##".length());
			// replace removes every copy of the marker text from the url, not just the first.
			String lastUrl = original.replace(tempVersion, "");
			String lastVersionCode = tempVersion.replaceAll("##","");
			if(!TextUtils.isEmpty(lastVersionCode)){
				Logger.i("================versionCode: "+lastVersionCode);
			}
			resUrl[0] = lastUrl;
			resUrl[1] = lastVersionCode;
		}
		return resUrl;
	}

	/**
	 * Description: 获取HttpClient
	 * <p>
	 * @return
	 */
	public static AsyncHttpClient getHttpClient(String versionCode) {
		// A new client is built for each call, so headers and timeouts never carry over between
		// requests; the response timeout is 300000 ms and the connect timeout is 5000 ms.
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(300000);//超时时间
		httpClient.setConnectTimeout(5000);
		// 接口版本(参照 api-version)
		httpClient.addHeader(HEAD_API_VERSION, versionCode);
		return httpClient;
	}

	/**
	 * Description: 获取同步HttpClient
	 * <p>
	 */
	public static SyncHttpClient getSyncHttpClient(String versionCode){
		SyncHttpClient httpClient = new SyncHttpClient();
		httpClient.setTimeout(300000);//超时时间
		httpClient.setConnectTimeout(5000);
		httpClient.addHeader(HEAD_API_VERSION, versionCode);
		return httpClient;
	}

	/**
	 * Description: 获取HttpClient
	 * <p>
	 * @return
	 */
	public static AsyncHttpClient getHttpClient() {
		// This overload adds no api-version header and uses a shorter 50000 ms response timeout.
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(50000); // 超时时间
		httpClient.setConnectTimeout(5000);
		return httpClient;
	}
}
