package com.landatro.mobilemrb.common.base;

import android.os.AsyncTask;

import com.landatro.mobilemrb.common.model.JHMessage;

/** AsyncTask whose result, a JHMessage, is handed to onPageLoaded on the main thread. */
public class BaseAsyncTask extends AsyncTask<Object, Object, Object> {

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        onPageLoaded((JHMessage) result);
    }

    protected void onPageLoaded(JHMessage result) {
    }
}
