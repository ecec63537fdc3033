package com.landatro.mobilemrb.mr.ui;

/**
 * The filter of the visit list (right drawer): source, visit type, year and diagnosis.
 */
public class MRecordFilterFragment extends RecordFilterFragment {

    public MRecordFilterFragment addFilterCondition() {
        collect();
        return this;
    }

    @Override
    boolean withReportTypes() {
        return false;
    }

    @Override
    String cacheKey() {
        return "filterListDiseases";
    }
}
