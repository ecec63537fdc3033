package com.landatro.mobilemrb.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Dict;
import com.landatro.mobilemrb.common.entry.Disease;
import com.landatro.mobilemrb.common.entry.HospitalInfo;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.zhuxing.frame.utils.SPUtils;

/**
 * Keeps the local dictionaries (hospitals, departments, diseases, tags) in step with the server.
 * /app/dict/get_update_info answers each dictionary's update time under its dictCode; a
 * dictionary newer than the time kept in SP "<dictCode>SYNC_DATA" is fetched (hospitals from
 * /app/dict/hospital_list, the others from /app/dict/getDicts?classCode=<type>), stored in
 * DbService (with the hospitals, the partner hospitals from /app/system/partner_hospital_list,
 * which a bound card is matched to), and its time kept. The advert has no rows: its time alone is
 * kept, which renames the cached advert. When every dictionary is current, SP
 * Constant.DB_SYNC_FLAG is set.
 */
public class DictUtil {

    private static DictUtil instance;
    private final Context context;
    /** Dictionaries still being fetched in this round. */
    private int pending;

    private DictUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DictUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DictUtil(context);
        }
        return instance;
    }

    /** Asks for the dictionaries' update times and fetches each that changed. */
    public void checkAndSyncDictData() {
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.DICT_UPDATE_INFO, new String[]{}, new String[]{}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                JSONObject times = JSON.parseObject(baseEntry.getData());
                if (times == null) {
                    return;
                }
                pending = 0;
                for (DictType dt : DictType.values()) {
                    long serverTime = times.getLongValue(dt.getDictCode());
                    if (serverTime > CacheUtils.getDictUpdateStatus(context, dt)) {
                        pending++;
                        syncDict(dt, serverTime);
                    }
                }
                if (pending == 0) {
                    SPUtils.put(context, Constant.DB_SYNC_FLAG, true);
                }
            }
        });
    }

    /**
     * Fetches one dictionary and stores it; the version is kept as its update time once stored.
     * Returns true when the request went out (the rows arrive later).
     */
    public boolean syncDict(final DictType dt, final long version) {
        if (dt == DictType.AD_UPDATE_FLAGE) {
            CacheUtils.saveAdUpdateStatus(context, dt, version);
            done();
            return true;
        }
        String url = dt == DictType.HOSPITAL
                ? UrlWrapper.getRequestUrl(UrlWrapper.QUERY_HOSPITAL_LIST, new String[]{}, new String[]{})
                : UrlWrapper.getRequestUrl(UrlWrapper.QUERY_SYSTEM_DICT, new String[]{"classCode"}, new String[]{dt.getType()});
        HttpHelper.get(url, new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                DbService db = DbService.getInstance(context);
                if (dt == DictType.HOSPITAL) {
                    db.saveHospitals(JSON.parseArray(baseEntry.getData(), HospitalInfo.class));
                    HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.PARTNER_HOSPITAL, new String[]{}, new String[]{}), new BaseEntryResponse() {
                        @Override
                        public void success(BaseEntry partners) {
                            DbService.getInstance(context).savePartnerHospitals(JSON.parseArray(partners.getData(), HospitalInfo.class));
                        }
                    });
                } else if (dt == DictType.DISEASE) {
                    db.saveDiseases(JSON.parseArray(baseEntry.getData(), Disease.class));
                } else {
                    db.saveDicts(dt.getType(), JSON.parseArray(baseEntry.getData(), Dict.class));
                }
                CacheUtils.saveDictUpdateStatus(context, dt, version);
                done();
            }
        });
        return true;
    }

    private void done() {
        if (pending > 0 && --pending == 0) {
            SPUtils.put(context, Constant.DB_SYNC_FLAG, true);
        }
    }
}
