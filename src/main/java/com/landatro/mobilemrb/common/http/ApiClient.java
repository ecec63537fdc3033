package com.landatro.mobilemrb.common.http;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * Request client of the older version's screens. It rides on HttpHelper: the same loopj client,
 * api-version header (from a "##...##" marker, if any) and network check. Old paths are plain
 * GETs with query parameters; a body goes by POST.
 */
public class ApiClient {

	/** GET of a URL built by UrlBuilder. */
	public static void request(String url, ResponseCallback callback) {
		HttpHelper.get(url, callback);
	}

	/** POST of the form parameters. */
	public static void request(String url, RequestParams params, ResponseCallback callback) {
		HttpHelper.post(url, params, callback);
	}

	public static void get(String url, ResponseCallback callback) {
		HttpHelper.get(url, callback);
	}

	/** POST of a body (JSON) with its content type. */
	public static void post(Context context, String url, HttpEntity entity, String contentType,
			ResponseCallback callback) {
		HttpHelper.post(context, url, entity, contentType, callback);
	}
}
