package com.landatro.mobilemrb.common.http;

import android.content.Context;

import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;

/**
 * URLs of the older version's requests. They ride on UrlWrapper: server base, app, plat,
 * partner, format, token and ticket, then the encoded parameters.
 */
public class UrlBuilder {

	public static String build(String path, String[] paramNames, String[] paramValues) {
		return UrlWrapper.getRequestUrl(path, paramNames, paramValues);
	}

	public static String buildUrl(String path, String[] paramNames, String[] paramValues) {
		return build(path, paramNames, paramValues);
	}

	/** The recipe page of one visit, "" when get_url gave no recipe page. */
	public static String buildRecipeUrl(Context context, String visitId, String patientId, String hospitalNo) {
		return UrlWrapper.getRecipeShowUrl(context, visitId, patientId, hospitalNo);
	}

	/** The image stream of one document page, "" when the document lacks a key. */
	public static String getDocImageUrl(DocIndex docIndex) {
		Integer resourceFlag = docIndex.getResourceFlag();
		return UrlWrapper.getDocStreamUrl(docIndex.getHospitalNo(),
				resourceFlag == null ? null : resourceFlag.toString(), docIndex.getDocRowkey());
	}

	/**
	 * The H5 page of one report: the H5 address that get_url (type 0) gave, with the report's
	 * keys as UrlWrapper passes them to a report page; "" while no address is kept.
	 */
	public static String getReportPageUrl(Context context, String visitId, String patientId,
			String hospitalNo, String reportNo) {
		DocIndex docIndex = new DocIndex();
		docIndex.setReportUrl((String) SPUtils.get(context, PrefKeys.H5_URL, ""));
		docIndex.setVisitId(visitId);
		docIndex.setPatientId(patientId);
		docIndex.setHospitalNo(hospitalNo);
		docIndex.setReportNo(reportNo);
		return UrlWrapper.getSingleH5ReportUrl(docIndex);
	}
}
