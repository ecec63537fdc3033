/*
 * Callback contract for handling a back action.
 */
package com.landatro.mobilemrb.mr.dcmScan;

public interface OnActivityMovementListener {
    public void doBack();
}
