/*
 * Groups clinic visit records into chart axis coordinates, one for each distinct pair of start
 * time and single disease name. parseVisitRecordCoordinate splits each record's comma-separated
 * disease field and either appends the record to the coordinate that already holds that time and
 * name or creates a new one. A record naming two diseases therefore lands in two coordinates.
 * Coordinates keep the order in which their pair first appears, and each coordinate's records keep
 * input order.
 */
package com.landatro.mobilemrb.medical.vo;

import android.text.TextUtils;

import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 轴坐标VO
 */
public class VisitRecordCoordinate implements Serializable {

	private Date visitDateTime;// 就诊时间
	private String disease;// 疾病名称
	/**
	 * Created lazily by getVisitRecordList, so the getter never returns null, even after
	 * setVisitRecordList(null).
	 */
	private List<ClinicVisitRecord> visitRecordList;// 相同就诊时间与疾病名称的统计

	public Date getVisitDateTime() {
		return visitDateTime;
	}

	public void setVisitDateTime(Date visitDateTime) {
		this.visitDateTime = visitDateTime;
	}

	public String getDisease() {
		return disease;
	}

	public void setDisease(String disease) {
		this.disease = disease;
	}

	public List<ClinicVisitRecord> getVisitRecordList() {
		if (visitRecordList == null) {
			visitRecordList = new ArrayList<ClinicVisitRecord>();
		}
		return visitRecordList;
	}

	public void setVisitRecordList(List<ClinicVisitRecord> visitRecordList) {
		this.visitRecordList = visitRecordList;
	}

	/**
	 * The year is derived from visitDateTime, which can be null when the source record had no
	 * start time.
	 */
	public String getVisitYear() {
		return DateUtils.getYear(this.visitDateTime);
	}

	/**
	 * Builds a new list on each call with one entry per grouped record, in record order and with
	 * duplicates kept, so its size equals the record count.
	 */
	public LinkedList<String> getVisitTypes() {
		LinkedList<String> visitTypes = new LinkedList<String>();
		for (ClinicVisitRecord visitRecord : getVisitRecordList()) {
			visitTypes.add(visitRecord.getVisitType());
		}
		return visitTypes;
	}
	
	/**
	 * 根据就诊记录解析成x轴坐标
	 * 
	 * @param visitRecords 就诊记录
	 * @return 坐标列表，无数据时为null
	 */
	public static ArrayList<VisitRecordCoordinate> parseVisitRecordCoordinate(List<ClinicVisitRecord> visitRecords) {
		// Null or empty input gives null, but records that all lack a disease give an empty list,
		// so callers must handle both results.
		if (visitRecords == null || visitRecords.isEmpty()) {
			return null;
		}
		// 总x轴坐标
		ArrayList<VisitRecordCoordinate> visitRecordCoordinateList = new ArrayList<VisitRecordCoordinate>();
		// 迭代看数据，拼x轴
		for (ClinicVisitRecord visitRecord : visitRecords) {
			final Date visitDateTime = visitRecord.getStartDateTime();
			final String disease = visitRecord.getDisease();
			// TextUtils.isEmpty treats null and "" alike, and records skipped here appear in no
			// coordinate.
			if (TextUtils.isEmpty(disease)) {
				continue;// 没有疾病时不放入轴坐标
			}
			// Only the whole string is trimmed, so "Flu, Cough" yields the keys "Flu" and "
			// Cough", and " Cough" never matches a key "Cough".
			final String[] diseases = disease.trim().split(",");
			for (String diseaseKey : diseases) {
				boolean matched = false;
				for (VisitRecordCoordinate visitRecordCoordinate : visitRecordCoordinateList) {
					// Times are compared in milliseconds, and a null time never matches, so each
					// disease key of a record without a start time gets its own coordinate.
					if (visitDateTime != null && visitRecordCoordinate.getVisitDateTime() != null && visitRecordCoordinate.getVisitDateTime().getTime() == visitDateTime.getTime()
							&& diseaseKey.equals(visitRecordCoordinate.getDisease())) {
						// 如果在已有的坐标范围内，则放入其中
						visitRecordCoordinate.getVisitRecordList().add(visitRecord);
						matched = true;
						// Stops at the first match, so a record is added at most once for each
						// key.
						break;
					}
				}
				if (!matched) {
					// 不匹配，则增加一个新的坐标
					final VisitRecordCoordinate visitRecordCoordinate = new VisitRecordCoordinate();
					visitRecordCoordinate.setVisitDateTime(visitDateTime);
					visitRecordCoordinate.setDisease(diseaseKey);
					visitRecordCoordinate.getVisitRecordList().add(visitRecord);
					visitRecordCoordinateList.add(visitRecordCoordinate);
				}
			}
		}
		return visitRecordCoordinateList;
	}
	


}
