package com.landatro.mobilemrb.common.http;

import cz.msebera.android.httpclient.Header;

/**
 * Callback of the older version's requests. It rides on BaseEntryResponse, which parses the
 * {errCode, errMsg, data} envelope, shows the message of a failed errCode and refreshes the token
 * on errCode 3 before replaying the request.
 * <ul>
 * <li>errCode 0: onSuccess(BaseEntry).</li>
 * <li>any other errCode but 3: onFailure(int, Header[], String, BaseEntry), after the message.</li>
 * <li>HTTP failure or unparsable body: onFailure(int, Header[], Throwable, String, BaseEntry).</li>
 * </ul>
 * Some old screens name the hooks otherwise: onResponse(...) and handleResponse(BaseEntry) get
 * every answer whatever its errCode; onRequestStart, onRequestFinish and onRequestFailure are
 * onStart, onFinish and the HTTP onFailure.
 */
public class ResponseCallback extends BaseEntryResponse {

	/** Set when BaseEntryResponse handed this answer on as a success (not a token reply). */
	private boolean delivered;

	public ResponseCallback() {
		super();
	}

	public ResponseCallback(String encoding) {
		super(encoding);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
		delivered = false;
		super.onSuccess(statusCode, headers, rawJsonResponse, response);
		int errCode = response.getErrCode();
		// errCode 3 and the token reply belong to the token refresh, which replays this request.
		if (delivered || (errCode != 0 && errCode != 3)) {
			onResponse(statusCode, headers, rawJsonResponse, response);
		}
	}

	@Override
	public void success(BaseEntry baseEntry) {
		delivered = true;
		onSuccess(baseEntry);
	}

	/** errCode 0. */
	public void onSuccess(BaseEntry baseEntry) {
	}

	/** Every answer; one with errCode other than 0 goes on to onFailure. */
	public void onResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
		onResponse(response);
		if (response.getErrCode() != 0) {
			onFailure(statusCode, headers, rawJsonResponse, response);
		}
	}

	public void onResponse(BaseEntry baseEntry) {
		handleResponse(baseEntry);
	}

	public void handleResponse(BaseEntry baseEntry) {
	}

	/** An answer with errCode other than 0 (and 3). */
	public void onFailure(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
			BaseEntry errorResponse) {
		onRequestFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
	}

	public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
			BaseEntry errorResponse) {
		super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
	}

	@Override
	public void onStart() {
		onRequestStart();
	}

	public void onRequestStart() {
	}

	@Override
	public void onFinish() {
		onRequestFinish();
	}

	public void onRequestFinish() {
	}
}
