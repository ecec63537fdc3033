/*
 * Persists per-user app state as key/value entries through SPUtils, mostly as JSON text built and
 * parsed with fastjson, and hands out storage directories. The attention list, the update flag,
 * the token and the hospital number-to-name map are also held in static fields, so repeated reads
 * skip storage or the database. Their setters write the field and storage together, so writes must
 * go through these methods to keep the memory copy in step. Most getters return a default ("", 0,
 * "{}" or "[]") when nothing was saved. The photo list is read once: getNewMrPhotos clears it
 * after reading.
 */
package com.landatro.mobilemrb.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.entry.HospitalInfo;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.doctor.vo.DoctorWrapper;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.mr.vo.ReportType;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.SPUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheUtils {


    private static final String TAG = "CacheUtils";
    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Memory copy of the last list passed to saveAttentions; while it is null, getAttentions
     * parses the stored JSON instead.
     */
    private static ArrayList<Attention> tmpAttentions = null; //只为提高效率
    private static ArrayList<Attention> tmpNeedShowAttentions = null;
    private static final String ATTENTION_LIST = "ATTENTIONLIST"; //用户关注的患者列表
    private static final String PARTNERHOSPITALLIST = "PARTNERHOSPITALLIST"; //合作医院列表
    /**
     * Built lazily by getHospitalNameByNo; a null or empty map triggers a database load on the
     * next lookup.
     */
    private static Map<String, String> hospitalNoToName; //医院编码到医院名称的映射，首次查询时从数据库加载

    /**
     * Boxed so that null can mean "stored flag not read yet"; see isNeedUpdate.
     */
    private static Boolean isNeedUpdate;
    private static final String IS_NEED_UPDATE = "isNeedUpdate";


    /**
     * Returns the app's internal files directory from getFilesDir; the path built from the package
     * name is used only if that call returns null.
     */
    public static File getFileDirectory(Context context) {
        File appCacheDir = null;
        if (0 == 0) {
            appCacheDir =context.getFilesDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/files/";
            appCacheDir = new File(cacheDirPath);
        }

        return appCacheDir;
    }
    /**
     * Picks the external cache folder only when preferExternal is true, storage is mounted and the
     * write permission is granted. Otherwise it uses the internal cache dir, and last a path built
     * from the package name. Example: preferExternal false gives context.getCacheDir().
     */
    public static File getCacheDirectory(Context context, boolean preferExternal,String dirName) {
        File appCacheDir = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(context)) {
            appCacheDir = getExternalCacheDir(context,dirName);
        }
        // Also reached when getExternalCacheDir returns null because mkdirs failed.
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            appCacheDir = new File(cacheDirPath);
        }

        return appCacheDir;
    }

    /**
     * Builds externalStorage/fixed folder/data/package/cache/dirName and creates it on first use;
     * returns null only when the folders cannot be created.
     */
    public static File getExternalCacheDir(Context context,String dirName) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Charismatic_yichang"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        appCacheDir = new File(appCacheDir,dirName);
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.w(TAG, "Unable to create external cache directory");
                return null;
            }
            try {
                // The empty .nomedia marker keeps media scanners from indexing cached files;
                // failing to create it is only logged and the directory is still returned.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.i(TAG, "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }

    private static boolean hasExternalStoragePermission(Context context) {
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * 存储用户关注的患者
     * @param context
     * @param attentions
     */
    public static void saveAttentions(Context context, ArrayList<Attention> attentions) {
        // Null clears both memory lists and stores an empty string, which getAttentions then
        // treats as nothing saved and answers with null.
        if (attentions == null){
            tmpAttentions = null;
            tmpNeedShowAttentions = null;
            SPUtils.put(context,ATTENTION_LIST,"");
        }else {
            // The caller's list object itself is cached, so later changes to it show up in
            // getAttentions but are not written to storage.
            tmpAttentions = attentions;
            String attentionStrs = JSON.toJSONString(attentions);
            SPUtils.put(context,ATTENTION_LIST,attentionStrs);
            // Rebuilt on each save from the entries whose isShow equals 1; e.g. three entries with
            // isShow 1, 0, 1 give a two-item list.
            tmpNeedShowAttentions = new ArrayList<>();
            //维护一个tmpNeedShowAttentions 只为提高性能 tmp需要展示的关注列表
            for (Attention attention:attentions){
                if (attention.getIsShow() == 1)tmpNeedShowAttentions.add(attention);
            }
        }
    }
    /**
     * 获取关注的患者列表
     * @param context
     */
    public static ArrayList<Attention> getAttentions(Context context){
        // This local shadows the static cache. When the cache is null the parsed list is returned
        // but not kept, so each call re-reads storage until saveAttentions runs.
        ArrayList<Attention> tmpAttentions = null;
        if (null == CacheUtils.tmpAttentions){
            String attentionStrs = (String) SPUtils.get(context,ATTENTION_LIST,"");
            if (!TextUtils.isEmpty(attentionStrs))tmpAttentions=(ArrayList)JSON.parseArray(attentionStrs, Attention.class);
        }else tmpAttentions=CacheUtils.tmpAttentions; //先从缓存中获取，否则每次去硬盘中读取，太过耗时了
        return tmpAttentions;
    }

    /**
     * 存储合作医院列表
     * */
    public static void savePartnerHospitalList(ArrayList<HospitalInfo> partnerHospitalList) {
        // Null is stored as an empty string, so getPartnerHospitalList then returns null rather
        // than an empty list.
        if (partnerHospitalList == null){
            SPUtils.put(MainApplication.getContext(), PARTNERHOSPITALLIST,"");
        }else {
            String partnerStr = JSON.toJSONString(partnerHospitalList);
            SPUtils.put(MainApplication.getContext(), PARTNERHOSPITALLIST,partnerStr);
        }
    }

    /**
     * 获取合作医院列表
     */
    public static ArrayList<HospitalInfo> getPartnerHospitalList(){
        ArrayList<HospitalInfo> partnerHospitalList = null;
        String partnerHospitalListStr = (String)SPUtils.get(MainApplication.getContext(),PARTNERHOSPITALLIST,"");
        // Parsed from storage on every call; there is no memory copy.
        if (!TextUtils.isEmpty(partnerHospitalListStr))partnerHospitalList=(ArrayList)JSON.parseArray(partnerHospitalListStr, HospitalInfo.class);
        return partnerHospitalList;
    }

    /**
     * 获取编码获取医院名称
     * */
    public static String    getHospitalNameByNo(Context context,String hospitalNo) {
        String hospitalName = "";
        // A null or empty number returns "" without touching the database.
        if (TextUtils.isEmpty(hospitalNo)) return hospitalName;
        // A database that yields no hospitals leaves the map empty, so the query repeats on every
        // lookup. Once the map is filled it is not reloaded here.
        if (hospitalNoToName == null || hospitalNoToName.isEmpty()) {
            hospitalNoToName = new HashMap<>();
            List<HospitalInfo> hospitalInfoList = DbService.getInstance(context).getHospitalInfoList();
            if (hospitalInfoList != null && !hospitalInfoList.isEmpty()) {
                for (HospitalInfo hospital : hospitalInfoList) {
                    // A later row with the same hospital number overwrites the earlier name.
                    hospitalNoToName.put(hospital.getHospitalNo(),hospital.getHospitalName());
                }
            }
        }
        hospitalName = hospitalNoToName.get(hospitalNo);
        // An unknown number gives "" rather than null.
        hospitalName = (hospitalName == null ? "" : hospitalName);

        return hospitalName;
    }

    /**字典更新的时间
     *
     * */
    public static void saveDictUpdateStatus(Context context, DictType dt, long timeStamp) {
        // Key is the dictionary code plus "SYNC_DATA"; getDictUpdateStatus, clearDictUpdateState
        // and saveAdUpdateStatus use the same key form.
        SPUtils.put(context, dt.getDictCode()+"SYNC_DATA", timeStamp);
    }

    public static long getDictUpdateStatus(Context context, DictType dt) {
        long timeStamp = 0;
        // A null context or type gives 0, the same answer as a type that was never synced.
        if (context == null || dt == null) return timeStamp;
        timeStamp = (long) SPUtils.get(context, dt.getDictCode()+"SYNC_DATA", 0l);
        return timeStamp;
    }


    public static void clearDictUpdateState(Context context) {
        // Resets every DictType's timestamp to 0, so each one then reads back as never synced.
        DictType[] dictTypes = DictType.values();
        for (int i = 0; i < dictTypes.length; i++) {
            SPUtils.put(context, dictTypes[i].getDictCode()+"SYNC_DATA", 0l);
        }
    }

    public static void setIsNeedUpdate(Context context,boolean isNeedUpdate) {
        // Memory and storage are updated together, so isNeedUpdate can answer from memory
        // afterwards.
        CacheUtils.isNeedUpdate = isNeedUpdate;
        SPUtils.put(context, IS_NEED_UPDATE, CacheUtils.isNeedUpdate);
    }

    public static boolean isNeedUpdate(Context context) {
        // Storage is read only on the first call in the process; later calls return the memory
        // value. Default is false.
        if (CacheUtils.isNeedUpdate == null)CacheUtils.isNeedUpdate = (boolean)SPUtils.get(context, IS_NEED_UPDATE, false);
        return CacheUtils.isNeedUpdate;
    }

    /**
     * 保存用户密码
     */
    public static void saveUserPassword(String password) {
        // Saved under the key "password"; getUserPassword returns "" when nothing was saved.
        SPUtils.put(MainApplication.getContext(), "password",password);
    }

    /**
     * 获取用户密码
     *
     * @return
     */
    public static String getUserPassword() {
        String password = (String) SPUtils.get(MainApplication.getContext(), "password","");
        // Turns a stored null or empty value into "".
        if (TextUtils.isEmpty(password))password = "";
        return password;
    }

    /**
     * 保存用户账号
     */
    public static void saveUserAccount(String account) {
        SPUtils.put(MainApplication.getContext(), "account",account);
    }

    /**
     * 获取用户账号
     *
     * @return
     */
    public static String getUserAccount() {
        String account = (String) SPUtils.get(MainApplication.getContext(), "account","");
        if (TextUtils.isEmpty(account))account = "";
        return account;
    }




    /**
     * Memory copy of the token; an empty value counts as not loaded.
     */
    private static String token;
    /**
     * 获取token
     */
    public static String getToken(){
        // While the cache is empty, every call reads storage again, so a token that was never
        // saved costs one read per call.
        if (!TextUtils.isEmpty(token))return token;
        else {
            token=(String) SPUtils.get(MainApplication.getContext(), "TOKEN","");
            return token;
        }
    }
    /**
     * 设置token
     */
    public static void setToken(String newToken){
        // Memory and storage are written together; saving "" makes the next getToken read storage
        // again.
        token=newToken;
        SPUtils.put(MainApplication.getContext(), "TOKEN",token);
    }

    //---- 病历查看过滤条件专用类型

    private static final String FILTERCLASSDISEASE="filterClassDiseases";
    private static final String FILTERLISTDISEASE="filterListDiseases";

    //用于过滤
    public static ArrayList<String>getFilterClassDiseases(Context context){
        String filterStr = (String)SPUtils.get(context,FILTERCLASSDISEASE,"");
        // A missing value becomes "[]" so an empty list, not null, is returned.
        if (TextUtils.isEmpty(filterStr))filterStr = "[]";
        ArrayList<String> list=(ArrayList)JSON.parseArray(filterStr, String.class);
        return list;
    }

    /**
     * 更新完广告
     * */
    public static void saveAdUpdateStatus(Context context, DictType dt, long timeStamp) {
        // Writes the same dictCode + "SYNC_DATA" key as saveDictUpdateStatus, so both share one
        // timestamp per DictType.
        SPUtils.put(context, dt.getDictCode()+"SYNC_DATA", timeStamp);
    }

    // 保存所有分类的未分类的图片
    private static final String CLASSIFYPHOTOPATHLIST = "classifyPhotoPathList"; // 人工分类列表

    /**
     * Holds a value only while saveNewMrPhotos runs and is set back to null at its end.
     */
    private static ArrayList<String> classifyPhotoPathList = null;



    /**
     * 保存所有分类的图片
     *
     * @param context
     * @param filelist
     */
    public static void saveNewMrPhotos(Context context, ArrayList<String> filelist) {
        // Null wipes the saved list.
        if (filelist == null) {
            classifyPhotoPathList = null;
            SPUtils.put(context, CLASSIFYPHOTOPATHLIST, "");
        } else {
            // Appends to what is stored instead of replacing it: stored ["a.jpg"] plus
            // ["b.jpg","a.jpg"] saves ["a.jpg","b.jpg","a.jpg"]; duplicates are kept.
            String savedStr = (String) SPUtils.get(context, CLASSIFYPHOTOPATHLIST, "");
            classifyPhotoPathList = (ArrayList) JSON.parseArray(TextUtils.isEmpty(savedStr) ? "[]" : savedStr, String.class);
            classifyPhotoPathList.addAll(filelist);
            String photosStr = JSON.toJSONString(classifyPhotoPathList);
            SPUtils.put(context, CLASSIFYPHOTOPATHLIST, photosStr);
            classifyPhotoPathList = null;
        }
    }

    /**
     * 获取保存的图片，读取后清空缓存
     *
     * @param context
     */
    public static ArrayList<String> getNewMrPhotos(Context context) {
        String photosStr = (String) SPUtils.get(context, CLASSIFYPHOTOPATHLIST, "");
        if (TextUtils.isEmpty(photosStr)) photosStr = "[]";
        ArrayList<String> list = (ArrayList) JSON.parseArray(photosStr, String.class);
        // Clearing after the read means a second call returns an empty list until saveNewMrPhotos
        // adds more.
        SPUtils.put(context, CLASSIFYPHOTOPATHLIST, ""); // 读取后，把缓存去掉
        return list;
    }



    /**
     * 存储当前患者
     * @param patient
     */
    public static void saveCurrentPatient(Patient patient){
        // Overwrites the previous entry; only one current patient is kept.
        String patientStr = JSON.toJSONString(patient);
        SPUtils.put(MainApplication.context,"patient",patientStr);
    }
    /**
     * 获取当前患者
     */
    public static Patient getCurrentPatient(){
        // With the "{}" default, a Patient with unset fields comes back instead of null when none
        // was saved.
        String patientStr = (String) SPUtils.get(MainApplication.context,"patient","{}");
        Patient patient = JSON.parseObject(patientStr,Patient.class);
        return patient;
    }


    /**
     * 存储當前可选就诊记录列表
     *
     * @param visitRecordList
     */
    public static void saveCurrentVisitRecordList(ArrayList<ClinicVisitRecord> visitRecordList) {
        // Only IndexOutOfBoundsException during serialization is caught; it is logged and the
        // previously stored list stays in place.
        try {
            String visitRecordListStr = JSON.toJSONString(visitRecordList);
            SPUtils.put(MainApplication.context, "visitRecordList", visitRecordListStr);
        } catch (IndexOutOfBoundsException e) {
            Logger.e("！！！捕获到异常！！！");
        }
    }

    /**
     * 获取當前可选就诊记录列表
     *
     * @return
     */
    public static ArrayList<ClinicVisitRecord> getCurrentVisitRecordList() {
        // The "[]" default gives an empty list when nothing was saved.
        String visitRecordListStr = (String) SPUtils.get(MainApplication.context, "visitRecordList", "[]");
        ArrayList<ClinicVisitRecord> clinicVisitRecords = (ArrayList) JSON.parseArray(visitRecordListStr, ClinicVisitRecord.class);
        return clinicVisitRecords;
    }
    /**
     * 存储當前可选就诊记录标签Tag数
     * @param dataCount
     */
    public static void saveCurrentVisitTagDataCount(int dataCount) {

        // Stored as an int under its own key; the getter casts back to int and defaults to 0.
        SPUtils.put(MainApplication.getContext(), "currentVisitTagDataCount", dataCount);
    }

    /**
     * 获取當前可选就诊记录标签Tag数
     *
     * @return
     */
    public static int getCurrentVisitTagDataCount() {
        int currentVisitTagDataCount = (int) SPUtils.get(MainApplication.getContext(), "currentVisitTagDataCount", 0);
        return currentVisitTagDataCount;
    }

    /**
     * 存储當前可选就诊记录标签Tag数请求参数
     *
     * @param json
     */
    public static void saveCurrentVisitTagNetParams(String json) {

        // Saved as raw JSON text; the getter returns it unparsed with a "{}" default.
        SPUtils.put(MainApplication.getContext(), "currentVisitTagNetParams", json);
    }

    /**
     * 获取當前可选就诊记录标签Tag数请求参数
     *
     * @return
     */
    public static String getCurrentVisitTagNetParams() {
        String currentVisitTagNetParams = (String) SPUtils.get(MainApplication.getContext(), "currentVisitTagNetParams", "{}");
        return currentVisitTagNetParams;
    }

    /**
     * 存储當前选中的ReportTypeStr
     *
     * @param reportTypeList
     */
    public static void saveCurrentReportTypeList(ArrayList<ReportType> reportTypeList) {
        // As with the visit list, an IndexOutOfBoundsException is logged and the old value is
        // kept.
        try {
            String reportTypeListStr = JSON.toJSONString(reportTypeList);
            SPUtils.put(MainApplication.context, "reportTypeList", reportTypeListStr);
        } catch (IndexOutOfBoundsException e) {
            Logger.e("！！！捕获到异常！！！");
        }
    }

    /**
     * 获取當前选中的ReportTypeStr
     *
     * @return
     */
    public static ArrayList<ReportType> getCurrentReportTypeList() {
        String reportTypeListStr = (String) SPUtils.get(MainApplication.context, "reportTypeList", "[]");
        // Parsed on each call; the "[]" default gives an empty list.
        ArrayList<ReportType> reportTypeList = (ArrayList) JSON.parseArray(reportTypeListStr, ReportType.class);
        return reportTypeList;
    }



    /**
     * 存储當前选中的doctorWrapper
     *
     * @param doctorWrapper
     */
    public static void saveCurrentDoctorWrapper(DoctorWrapper doctorWrapper) {
        // Same catch rule: on IndexOutOfBoundsException the stored wrapper is left unchanged.
        try {
            String doctorWrapperStr = JSON.toJSONString(doctorWrapper);
            SPUtils.put(MainApplication.context, "doctorWrapper", doctorWrapperStr);
        } catch (IndexOutOfBoundsException e) {
            Logger.e("！！！捕获到异常！！！");
        }
    }

    /**
     * 获取當前选中的doctorWrapper
     *
     * @return
     */
    public static DoctorWrapper getCurrentDoctorWrapper() {
        String doctorWrapperStr = (String) SPUtils.get(MainApplication.context, "doctorWrapper", "{}");
        // The "{}" default yields a DoctorWrapper with unset fields rather than null.
        DoctorWrapper doctorWrapper = JSON.parseObject(doctorWrapperStr,DoctorWrapper.class);
        return doctorWrapper;
    }



    /**
     * 存储當前选中的reportsSliders
     *
     * @param visitRecordList
     */
    public static void saveCurrentVisitSlideRecordList(ArrayList<DocIndex> visitRecordList) {
        // Saved as JSON, but getCurrentVisitSlideRecordList hands it back as unparsed text.
        try {
            String docIndexList = JSON.toJSONString(visitRecordList);
            SPUtils.put(MainApplication.context, "reportTypeSlideList", docIndexList);
        } catch (IndexOutOfBoundsException e) {
            Logger.e("！！！捕获到异常！！！");
        }
    }

    /**
     * 获取當前选中的reportsSliders
     *
     * @return
     */
    public static String getCurrentVisitSlideRecordList() {
        // Returns the raw JSON; the caller must parse it into DocIndex items. Default is "[]".
        String docIndexList = (String) SPUtils.get(MainApplication.context, "reportTypeSlideList", "[]");
        return docIndexList;
    }


    /**
     * 存储當前可选就诊记录标签Slide数请求参数
     *
     * @param json
     */
    public static void saveCurrentVisitSlideNetParams(String json) {

        SPUtils.put(MainApplication.getContext(), "currentVisitSlideNetParams", json);
    }

    /**
     * 获取當前可选就诊记录标签Slide数请求参数
     *
     * @return
     */
    public static String getCurrentVisitSlideNetParams() {
        // Unparsed request JSON with a "{}" default.
        String currentVisitSlideNetParams = (String) SPUtils.get(MainApplication.getContext(), "currentVisitSlideNetParams", "{}");
        return currentVisitSlideNetParams;
    }


    /**
     * 存储當前可选就诊记录Slide数
     * @param dataCount
     */
    public static void saveCurrentVisitSlideDataCount(int dataCount) {

        // Slide count under its own key; it is separate from the tag and detail counts.
        SPUtils.put(MainApplication.getContext(), "currentVisitSlideDataCount", dataCount);
    }

    /**
     * 获取當前可选就诊记录数Slide
     *
     * @return
     */
    public static int getCurrentVisitSlideDataCount() {
        int currentVisitSlideDataCount = (int) SPUtils.get(MainApplication.getContext(), "currentVisitSlideDataCount", 0);
        return currentVisitSlideDataCount;
    }

    /**
     * 存储當前可选就诊记录position
     * @param position
     */
    public static void saveCurrentVisitSlidePosition(int position) {

        // Reads back as 0 when never saved.
        SPUtils.put(MainApplication.getContext(), "currentVisitSlidePosition", position);
    }

    /**
     * 获取當前可选就诊记录position
     *
     * @return
     */
    public static int getCurrentVisitSlidePosition() {
        int currentVisitSlidePosition = (int) SPUtils.get(MainApplication.getContext(), "currentVisitSlidePosition", 0);
        return currentVisitSlidePosition;
    }


    /**
     * 存储當前可选就诊记录Detail数
     * @param dataCount
     */
    public static void saveCurrentVisitDetailDataCount(int dataCount) {

        // Detail count, kept apart from the slide count although the getter's local is named after
        // slides.
        SPUtils.put(MainApplication.getContext(), "currentVisitDetailDataCount", dataCount);
    }

    /**
     * 获取當前可选就诊记录数Detail
     *
     * @return
     */
    public static int getCurrentVisitDetailDataCount() {
        int currentVisitSlideDataCount = (int) SPUtils.get(MainApplication.getContext(), "currentVisitDetailDataCount", 0);
        return currentVisitSlideDataCount;
    }

    /**
     * 存储當前可选就诊记录position
     * @param position
     */
    public static void saveCurrentVisitDetailPosition(int position) {

        // Detail position uses its own key, so it does not disturb the slide position.
        SPUtils.put(MainApplication.getContext(), "currentVisitDetailPosition", position);
    }

    /**
     * 获取當前可选就诊记录position
     *
     * @return
     */
    public static int getCurrentVisitDetailPosition() {
        int currentVisitSlidePosition = (int) SPUtils.get(MainApplication.getContext(), "currentVisitDetailPosition", 0);
        return currentVisitSlidePosition;
    }



    /**
     * 存储當前可选reportsDetails
     *
     * @param visitRecordList
     */
    public static void saveCurrentVisitDetailRecordList(ArrayList<DocIndex> visitRecordList) {
        // An IndexOutOfBoundsException is logged and the previous detail list is kept.
        try {
            String docIndexList = JSON.toJSONString(visitRecordList);
            SPUtils.put(MainApplication.context, "reportTypeDetailList", docIndexList);
        } catch (IndexOutOfBoundsException e) {
            Logger.e("！！！捕获到异常！！！");
        }
    }


    /**
     * 获取當前选中的reportsDetails
     *
     * @return
     */
    public static String getCurrentVisitDetailRecordList() {
        // Raw JSON text; default "[]".
        String docIndexList = (String) SPUtils.get(MainApplication.context, "reportTypeDetailList", "[]");
        return docIndexList;
    }




    /**
     * 存储當前可选就诊记录 近期用药 RecentDrug
     *
     * @param visitRecordList
     */
    public static void saveCurrentVisitRecentDrugRecordList(ArrayList<DocIndex> visitRecordList) {
        // Recent-drug list follows the same save rule, under its own key.
        try {
            String docIndexList = JSON.toJSONString(visitRecordList);
            SPUtils.put(MainApplication.context, "reportTypeRecentDrugList", docIndexList);
        } catch (IndexOutOfBoundsException e) {
            Logger.e("！！！捕获到异常！！！");
        }
    }

    /**
     * 获取當前可选就诊记录RecentDrug
     *
     * @return
     */
    public static String getCurrentVisitRecentDrugRecordList() {
        // Returned unparsed; default "[]".
        String docIndexList = (String) SPUtils.get(MainApplication.context, "reportTypeRecentDrugList", "[]");
        return docIndexList;
    }

    /**
     * 存储當前可选就诊记录RecentDrug数
     * @param dataCount
     */
    public static void saveCurrentVisitRecentDrugDataCount(int dataCount) {

        // Int count under its own key; reads back as 0 when never saved.
        SPUtils.put(MainApplication.getContext(), "currentVisitRecentDrugDataCount", dataCount);
    }

    /**
     * 获取當前可选就诊记录RecentDrug数
     *
     * @return
     */
    public static int getCurrentVisitRecentDrugDataCount() {
        int currentVisitSlideDataCount = (int) SPUtils.get(MainApplication.getContext(), "currentVisitRecentDrugDataCount", 0);
        return currentVisitSlideDataCount;
    }


    /**
     * 存储當前可选就诊记录标签Doctor数
     * @param dataCount
     */
    public static void saveCurrentVisitDoctorTagDataCount(int dataCount) {

        // Doctor-tag count, separate from the plain tag count saved by
        // saveCurrentVisitTagDataCount.
        SPUtils.put(MainApplication.getContext(), "currentVisitDoctorTagDataCount", dataCount);
    }

    /**
     * 获取當前可选就诊记录标签Doctor数
     *
     * @return
     */
    public static int getCurrentVisitDoctorTagDataCount() {
        int currentVisitSlideDataCount = (int) SPUtils.get(MainApplication.getContext(), "currentVisitDoctorTagDataCount", 0);
        return currentVisitSlideDataCount;
    }


    /**
     * 存储當前可选就诊记录标签Doctor 请求 json
     *
     * @param json
     */
    public static void saveCurrentVisitDoctorNetParams(String json) {

        SPUtils.put(MainApplication.getContext(), "currentVisitDoctorNetParams", json);
    }

    /**
     * 获取當前可选就诊记录标签Doctor请求参数
     *
     * @return
     */
    public static String getCurrentVisitDoctorNetParams() {
        // Default "{}" when no doctor request parameters were saved.
        String currentVisitTagNetParams = (String) SPUtils.get(MainApplication.getContext(), "currentVisitDoctorNetParams", "{}");
        return currentVisitTagNetParams;
    }


    /**
     * 存储 addSatisfaction 参数 json
     *
     * @param json
     */
    public static void saveAddSatisfactionParams(String json) {

        // Stores the JSON text as given, with no parsing or checking.
        SPUtils.put(MainApplication.getContext(), "addSatisfactionParams", json);
    }


    /**
     * 获取 addSatisfaction 参数 json
     *
     * @return
     */
    public static String getAddSatisfactionParams() {
        // Returns the stored JSON, or "{}" when nothing was saved.
        String addSatisfactionParams = (String) SPUtils.get(MainApplication.getContext(), "addSatisfactionParams", "{}");
        return addSatisfactionParams;
    }


}
