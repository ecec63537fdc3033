package com.landatro.mobilemrb.common.enums;

/**
 * The dictionaries the app keeps locally. dictCode names the dictionary's update date in the
 * server's /app/dict/get_update_info answer (and "<dictCode>SYNC_DATA" in SharedPreferences);
 * type is the classCode of its rows.
 */
public enum DictType {
	HOSPITAL("hospital", "hospital"),
	DEPT("dept", "dept"),
	DISEASE("disease", "disease"),
	ALLERGIC_TAG("allergic_tag", "allergic_tag"),
	MAIN_DISEASE_TAG("main_disease_tag", "main_disease_tag"),
	AD_UPDATE_FLAGE("ad_update_date", "ad_update_date");

	private String dictCode;
	private String type;

	private DictType(String dictCode, String type) {
		this.dictCode = dictCode;
		this.type = type;
	}

	public String getDictCode() {
		return dictCode;
	}

	public String getType() {
		return type;
	}

	public static DictType getDictCode(String dictCode) {
		for (DictType dt : DictType.values()) {
			if (dt.dictCode.equals(dictCode)) {
				return dt;
			}
		}
		return null;
	}
}
