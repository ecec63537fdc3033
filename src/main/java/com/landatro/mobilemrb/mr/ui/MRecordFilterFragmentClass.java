package com.landatro.mobilemrb.mr.ui;

/**
 * The filter of the records by category (right drawer): the list's choices plus report types.
 */
public class MRecordFilterFragmentClass extends RecordFilterFragment {

    public MRecordFilterFragmentClass addFilterCondition() {
        collect();
        return this;
    }

    @Override
    boolean withReportTypes() {
        return true;
    }

    @Override
    String cacheKey() {
        return "filterClassDiseases";
    }
}
