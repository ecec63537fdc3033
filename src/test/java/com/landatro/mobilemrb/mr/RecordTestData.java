/*
 * Finds seeded rows in the server's state tables by one key and turns them into the app's beans
 * through a fastjson round trip. row returns the first match, and if none is found it fails the
 * test with an AssertionError that names the table and key.
 */
package com.landatro.mobilemrb.mr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;

import standin.StandInServer;

/** Seeded visits and documents, in the beans the app passes between its screens. */
final class RecordTestData {
    private RecordTestData() {
    }

    /**
     * value must be non-null, since equals is called on it. Rows that lack the key never match.
     */
    static JSONObject row(StandInServer server, String table, String key, String value) {
        for (JSONObject row : server.state().rows(table)) {
            if (value.equals(row.getString(key))) {
                return row;
            }
        }
        throw new AssertionError(table + " has no " + key + "=" + value);
    }

    static ClinicVisitRecord visit(StandInServer server, String visitId) {
        // Serializing and reparsing gives a new bean, so changes made to it leave the server's row
        // as it was.
        return JSON.parseObject(row(server, "visits", "visitId", visitId).toJSONString(), ClinicVisitRecord.class);
    }

    static DocIndex doc(StandInServer server, String docId) {
        return JSON.parseObject(row(server, "docs", "docId", docId).toJSONString(), DocIndex.class);
    }
}
