/*
 * Provides helpers shared by the member tests. info fetches a member's summary through the app's
 * own ApiClient, and row finds a row in a StandInServer table.
 */
package com.landatro.mobilemrb.member;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The member summary as the Members tab loads it (/app/patient/getInfos), and server rows. */
final class Members {

    private Members() {
    }

    /**
     * Blocks through TestEnv.waitUntil until the success callback stores the parsed Patient. The
     * user id comes from the signed-in session, so signIn must run first.
     */
    static Patient info(String pid) {
        final AtomicReference<Patient> out = new AtomicReference<>();
        ApiClient.request(UrlBuilder.buildUrl("/app/patient/getInfos", new String[]{"userId", "pid"},
                new String[]{MainApplication.getCurrentUserId(), pid}), new ResponseCallback() {
            @Override
            public void onSuccess(BaseEntry baseEntry) {
                out.set(JSON.parseObject(baseEntry.getData(), Patient.class));
            }
        });
        TestEnv.waitUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * Returns the first row whose field under key has a string equal to value, or null when no row
     * matches. value must not be null.
     */
    static JSONObject row(StandInServer server, String table, String key, String value) {
        for (JSONObject o : server.state().rows(table)) {
            if (value.equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }
}
