/*
 * Wraps one SQLite database behind a process-wide singleton. The sync code replaces whole tables
 * (one dictionary class, diseases, hospitals, partner hospitals), each inside its own transaction,
 * and the screens read them back as entity lists. Demo members, visits and reports are written
 * only when the database file is first created. The experience-mode readers join that data by text
 * keys: patient.pid to clinic_visit.pid, and clinic_visit's visitId plus hospitalNo to doc_index.
 * Each reader copies cursor columns by position, so a query's column list and the entity
 * constructor's argument order must be changed together.
 */
package com.landatro.mobilemrb.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.Dict;
import com.landatro.mobilemrb.common.entry.Disease;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.entry.HospitalInfo;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local database: the dictionaries, hospitals and diseases synced from the server, and the
 * demo members, visits and reports that the "experience" mode shows without an account.
 */
public class DbService {

    /**
     * The file name and schema version handed to SQLiteOpenHelper.
     */
    private static final String DB_NAME = "mobilemrb.db";
    private static final int DB_VERSION = 1;

    /**
     * A single shared instance, so every caller goes through one helper and one open database.
     */
    private static DbService instance;
    private final Helper helper;

    private DbService(Context context) {
        // Keeps only the application context, so the static instance never holds on to a screen.
        helper = new Helper(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads calling at once cannot create two helpers.
     */
    public static synchronized DbService getInstance(Context context) {
        if (instance == null) {
            instance = new DbService(context);
        }
        return instance;
    }

    // ---------------------------------------------------------------- dictionaries

    /** The rows of one dictionary (DictType.getType()), in their order. */
    public List<Dict> getDictListByType(String type) {
        List<Dict> list = new ArrayList<>();
        // Rows are ordered by dictOrderNo, then by insertion id. SQLite sorts NULL order numbers
        // first in ascending order.
        Cursor c = db().rawQuery("SELECT id, dictId, pid, classCode, dictCode, dictInput, dictName, dictOrderNo, dictValue"
                + " FROM dict WHERE classCode = ? ORDER BY dictOrderNo, id", new String[]{type});
        try {
            while (c.moveToNext()) {
                // intOrNull keeps missing dictId, pid and dictOrderNo as null rather than the 0
                // that getInt would return.
                list.add(new Dict(c.getLong(0), intOrNull(c, 1), intOrNull(c, 2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), intOrNull(c, 7), c.getString(8)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces the rows of one dictionary. */
    public void saveDicts(String type, List<Dict> dicts) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting and re-inserting happen in one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows stay.
        db.beginTransaction();
        try {
            // Only the rows of this one class are removed; other dictionaries are left as they
            // are.
            db.delete("dict", "classCode = ?", new String[]{type});
            for (Dict dict : dicts) {
                ContentValues cv = new ContentValues();
                cv.put("dictId", dict.getDictId());
                cv.put("pid", dict.getPid());
                // The class code comes from the type argument, not from the Dict object, so every
                // row lands under the dictionary being replaced.
                cv.put("classCode", type);
                cv.put("dictCode", dict.getDictCode());
                cv.put("dictInput", dict.getDictInput());
                cv.put("dictName", dict.getDictName());
                cv.put("dictOrderNo", dict.getDictOrderNo());
                cv.put("dictValue", dict.getDictValue());
                db.insert("dict", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The departments: each top department's name with its sub-departments (itself when it has none). */
    public Map<String, List<Dict>> getDeptInfoList() {
        // Top departments are rows whose pid is null or 0, and children are rows whose pid equals
        // a top's dictId. Example: A(dictId 1, pid 0), B(2, pid 1), C(3, pid 1), D(4, pid 0) give
        // {A: [B, C], D: [D]}.
        List<Dict> depts = getDictListByType(DictType.DEPT.getType());
        Map<String, List<Dict>> map = new LinkedHashMap<>();
        for (Dict top : depts) {
            if (top.getPid() != null && top.getPid() != 0) {
                continue;
            }
            List<Dict> children = new ArrayList<>();
            for (Dict child : depts) {
                if (child.getPid() != null && top.getDictId() != null && child.getPid().equals(top.getDictId())) {
                    children.add(child);
                }
            }
            if (children.isEmpty()) {
                children.add(top);
            }
            // The map is keyed by name in list order; a later top with the same name replaces the
            // earlier entry.
            map.put(top.getDictName(), children);
        }
        return map;
    }

    public List<Disease> getDiseaseList() {
        List<Disease> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT id, diseaseName, diseaseInput, orderNo FROM disease ORDER BY orderNo, id", null);
        try {
            while (c.moveToNext()) {
                list.add(new Disease(c.getLong(0), c.getString(1), c.getString(2), intOrNull(c, 3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void saveDiseases(List<Disease> diseases) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clears the whole table, because the server list replaces it completely.
            db.delete("disease", null, null);
            for (Disease disease : diseases) {
                ContentValues cv = new ContentValues();
                cv.put("diseaseName", disease.getDiseaseName());
                cv.put("diseaseInput", disease.getDiseaseInput());
                cv.put("orderNo", disease.getOrderNo());
                db.insert("disease", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- hospitals

    public List<HospitalInfo> getHospitalInfoList() {
        return hospitals("hospital", null, null);
    }

    public List<HospitalInfo> getHospitalListBySearchTxt(String txt) {
        // A substring match on the hospital name; SQLite's LIKE ignores case only for ASCII
        // letters.
        return hospitals("hospital", "hospitalName LIKE ?", new String[]{"%" + txt + "%"});
    }

    public List<HospitalInfo> getPartnerHospitalList() {
        return hospitals("partner_hospital", null, null);
    }

    public void saveHospitals(List<HospitalInfo> hospitals) {
        replaceHospitals("hospital", hospitals);
    }

    public void savePartnerHospitals(List<HospitalInfo> hospitals) {
        replaceHospitals("partner_hospital", hospitals);
    }

    private List<HospitalInfo> hospitals(String table, String where, String[] args) {
        List<HospitalInfo> list = new ArrayList<>();
        // Ordered by id, which follows insertion order. AUTOINCREMENT ids keep growing after a
        // delete, so a replaced list reads back in the order it was saved.
        Cursor c = db().query(table, new String[]{"id", "hospitalNo", "hospitalName"}, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                HospitalInfo hospital = new HospitalInfo();
                hospital.setId(c.getLong(0));
                hospital.setHospitalNo(c.getString(1));
                hospital.setHospitalName(c.getString(2));
                list.add(hospital);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Shared by the hospital and partner_hospital tables, which have the same columns.
     */
    private void replaceHospitals(String table, List<HospitalInfo> hospitals) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            for (HospitalInfo hospital : hospitals) {
                ContentValues cv = new ContentValues();
                cv.put("hospitalNo", hospital.getHospitalNo());
                cv.put("hospitalName", hospital.getHospitalName());
                db.insert(table, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- experience mode

    public List<Patient> getAllPatients() {
        return patients(null, null);
    }

    public List<Patient> getAllShowPatients() {
        // The text "1" still matches, because the isShow column has INTEGER affinity and SQLite
        // converts the argument before comparing.
        return patients("isShow = ?", new String[]{"1"});
    }

    private List<Patient> patients(String where, String[] args) {
        List<Patient> list = new ArrayList<>();
        Cursor c = db().query("patient", new String[]{"id", "pid", "nickName", "name", "sex", "age", "aboBlood", "rhBlood",
                "weight", "height", "idNo", "mobile", "allergicStr", "cardStr", "diseaseStr", "drugStr", "isShow"},
                where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                Patient p = new Patient(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        intOrNull(c, 5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                        c.getString(11), c.getString(12), c.getString(13), c.getString(14), c.getString(15));
                // Only a stored 1 counts as shown; NULL reads as 0 through getInt, so it counts as
                // hidden.
                p.setShow(c.getInt(16) == 1);
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<ClinicVisitRecord> getAllVisitRecords(Patient patient) {
        // Selects visits by the patient's pid column, which links the patient and clinic_visit
        // tables.
        return visits("pid = ?", new String[]{patient.getPid()});
    }

    public List<ClinicVisitRecord> getVisitRecordByPidAndDisease(String pid, String disease) {
        return visits("pid = ? AND disease = ?", new String[]{pid, disease});
    }

    public List<ClinicVisitRecord> getVisitRecordByDoctorId(String pid, String doctorId) {
        return visits("pid = ? AND doctorId = ?", new String[]{pid, doctorId});
    }

    public List<ClinicVisitRecord> getVisitRecordByDoctorAndDisease(String pid, String disease, String doctorId) {
        return visits("pid = ? AND disease = ? AND doctorId = ?", new String[]{pid, disease, doctorId});
    }

    /** The doctors of the member's visits (for one disease, unless it is empty): doctorId to one entry per visit. */
    public Map<String, List<DoctorInfo>> getExperienceDoctor(Patient patient, String disease) {
        // An empty disease means all of the member's visits.
        List<ClinicVisitRecord> visits = TextUtils.isEmpty(disease) ? getAllVisitRecords(patient)
                : getVisitRecordByPidAndDisease(patient.getPid(), disease);
        Map<String, List<DoctorInfo>> map = new LinkedHashMap<>();
        // Visits come newest first, so a doctor's key position follows that doctor's latest visit.
        // Example: demo-p1's two visits with demo-d1 give one key holding two entries. Visits with
        // no doctorId are skipped.
        for (ClinicVisitRecord visit : visits) {
            if (TextUtils.isEmpty(visit.getDoctorId())) {
                continue;
            }
            DoctorInfo doctor = new DoctorInfo();
            doctor.setDoctorId(visit.getDoctorId());
            doctor.setDoctorName(visit.getDoctorName());
            doctor.setEduationTitle(visit.getEduationTitle());
            doctor.setHospitalNo(visit.getHospitalNo());
            doctor.setHospitalName(visit.getHospitalName());
            doctor.setVisitDept(visit.getVisitDept());
            List<DoctorInfo> entries = map.get(visit.getDoctorId());
            if (entries == null) {
                entries = new ArrayList<>();
                map.put(visit.getDoctorId(), entries);
            }
            entries.add(doctor);
        }
        return map;
    }

    private List<ClinicVisitRecord> visits(String where, String[] args) {
        List<ClinicVisitRecord> list = new ArrayList<>();
        Cursor c = db().query("clinic_visit", new String[]{"id", "patientId", "hospitalNo", "hospitalName", "visitType",
                "startDateTime", "endDateTime", "diagnosis", "disease", "visitDeptCode", "visitDept", "doctorId",
                "doctorName", "eduationTitle", "visitId", "dataResoure", "visitRecordId"},
                where, args, null, null, "startDateTime DESC");
        try {
            while (c.moveToNext()) {
                ClinicVisitRecord r = new ClinicVisitRecord(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), dateOrNull(c, 5), dateOrNull(c, 6), c.getString(7), c.getString(8), c.getString(9),
                        c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14), null, null,
                        intOrNull(c, 15));
                // visitRecordId is read at index 16 and set apart from the constructor.
                r.setVisitRecordId(c.getString(16));
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<DocIndex> getDocIndexByVisitRecord(ClinicVisitRecord visitRecord) {
        List<DocIndex> list = new ArrayList<>();
        // A report belongs to a visit only when both its visitId and its hospitalNo match that
        // visit.
        Cursor c = db().query("doc_index", new String[]{"id", "docId", "patientId", "docRowkey", "hospitalNo",
                "reportDateTime", "reportType", "reportName", "visitId", "resourceFlag", "existFlag", "fileType"},
                "visitId = ? AND hospitalNo = ?", new String[]{visitRecord.getVisitId(), visitRecord.getHospitalNo()},
                null, null, "id");
        try {
            while (c.moveToNext()) {
                DocIndex d = new DocIndex(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        dateOrNull(c, 5), c.getString(6), c.getString(7), c.getString(8), intOrNull(c, 9), intOrNull(c, 10));
                d.setFileType(c.getString(11));
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- helpers

    private SQLiteDatabase db() {
        // All the queries go through this; the save methods ask for the writable database
        // themselves.
        return helper.getReadableDatabase();
    }

    private static Integer intOrNull(Cursor c, int i) {
        // Needed because Cursor.getInt returns 0 for NULL, which could not be told apart from a
        // stored 0.
        return c.isNull(i) ? null : c.getInt(i);
    }

    private static Date dateOrNull(Cursor c, int i) {
        // Dates are stored as epoch milliseconds in INTEGER columns.
        return c.isNull(i) ? null : new Date(c.getLong(i));
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // onCreate runs only when the database file does not exist yet, so schema or demo-data
            // changes reach existing installs only through a higher DB_VERSION and onUpgrade.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE dict (id INTEGER PRIMARY KEY AUTOINCREMENT, dictId INTEGER, pid INTEGER, classCode TEXT,"
                    + " dictCode TEXT, dictInput TEXT, dictName TEXT, dictOrderNo INTEGER, dictValue TEXT)");
            db.execSQL("CREATE TABLE hospital (id INTEGER PRIMARY KEY AUTOINCREMENT, hospitalNo TEXT, hospitalName TEXT)");
            db.execSQL("CREATE TABLE partner_hospital (id INTEGER PRIMARY KEY AUTOINCREMENT, hospitalNo TEXT, hospitalName TEXT)");
            db.execSQL("CREATE TABLE disease (id INTEGER PRIMARY KEY AUTOINCREMENT, diseaseName TEXT, diseaseInput TEXT, orderNo INTEGER)");
            db.execSQL("CREATE TABLE patient (id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, nickName TEXT, name TEXT, sex TEXT,"
                    + " age INTEGER, aboBlood TEXT, rhBlood TEXT, weight TEXT, height TEXT, idNo TEXT, mobile TEXT,"
                    + " allergicStr TEXT, cardStr TEXT, diseaseStr TEXT, drugStr TEXT, isShow INTEGER)");
            // pid links a visit to patient.pid, while patientId and visitId link it to the
            // doc_index rows.
            db.execSQL("CREATE TABLE clinic_visit (id INTEGER PRIMARY KEY AUTOINCREMENT, visitRecordId TEXT, pid TEXT,"
                    + " patientId TEXT, hospitalNo TEXT, hospitalName TEXT, visitType TEXT, startDateTime INTEGER,"
                    + " endDateTime INTEGER, diagnosis TEXT, disease TEXT, visitDeptCode TEXT, visitDept TEXT, doctorId TEXT,"
                    + " doctorName TEXT, eduationTitle TEXT, visitId TEXT, dataResoure INTEGER)");
            db.execSQL("CREATE TABLE doc_index (id INTEGER PRIMARY KEY AUTOINCREMENT, docId TEXT, patientId TEXT, visitId TEXT,"
                    + " hospitalNo TEXT, reportType TEXT, reportName TEXT, reportDateTime INTEGER, docRowkey TEXT,"
                    + " resourceFlag INTEGER, existFlag INTEGER, fileType TEXT)");
            // Each demo row is bound positionally, so its values must follow the column list of
            // its INSERT statement.
            for (Object[] row : DEMO_PATIENTS) {
                db.execSQL("INSERT INTO patient (pid, nickName, name, sex, age, aboBlood, rhBlood, weight, height, idNo, mobile,"
                        + " allergicStr, cardStr, diseaseStr, drugStr, isShow) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", row);
            }
            for (Object[] row : DEMO_VISITS) {
                db.execSQL("INSERT INTO clinic_visit (visitRecordId, pid, patientId, hospitalNo, hospitalName, visitType,"
                        + " startDateTime, endDateTime, diagnosis, disease, visitDeptCode, visitDept, doctorId, doctorName,"
                        + " eduationTitle, visitId, dataResoure) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", row);
            }
            for (Object[] row : DEMO_DOCS) {
                db.execSQL("INSERT INTO doc_index (docId, patientId, visitId, hospitalNo, reportType, reportName,"
                        + " reportDateTime, docRowkey, resourceFlag, existFlag, fileType) VALUES (?,?,?,?,?,?,?,?,?,?,?)", row);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // The experience mode's demo data: two members, their visits and the visits' reports.
    private static final Object[][] DEMO_PATIENTS = {
            {"demo-p1", "我", "张三", "男", 35, "A", "阳性", "70", "175", "110101198301010011", "13800000001",
                    "青霉素", "H001-1001|示范第一医院", "高血压", "", 1},
            {"demo-p2", "妈妈", "李四", "女", 62, "O", "阳性", "55", "160", "110101196201010022", "13800000002",
                    "", "H002-2001|示范第二医院", "糖尿病", "", 1},
    };

    /**
     * In each row the second value is the member's pid and the sixteenth is the visitId that the
     * report rows refer to; times are epoch milliseconds.
     */
    private static final Object[][] DEMO_VISITS = {
            {"demo-v1", "demo-p1", "H001-1001", "H001", "示范第一医院", "0", 1546300800000L, 1546300800000L,
                    "原发性高血压", "高血压", "D01", "心内科", "demo-d1", "王医生", "主任医师", "demo-visit-1", 1},
            {"demo-v2", "demo-p1", "H001-1001", "H001", "示范第一医院", "1", 1551398400000L, 1551830400000L,
                    "高血压病2级", "高血压", "D01", "心内科", "demo-d1", "王医生", "主任医师", "demo-visit-2", 1},
            {"demo-v3", "demo-p2", "H002-2001", "H002", "示范第二医院", "0", 1554076800000L, 1554076800000L,
                    "2型糖尿病", "糖尿病", "D02", "内分泌科", "demo-d2", "赵医生", "副主任医师", "demo-visit-3", 1},
    };

    /**
     * In each row the third value (visitId) and the fourth (hospitalNo) must equal a visit row's
     * values for getDocIndexByVisitRecord to find it.
     */
    private static final Object[][] DEMO_DOCS = {
            {"demo-doc1", "H001-1001", "demo-visit-1", "H001", "1", "血常规", 1546300800000L, "demo-row-1", 1, 1, "jpg"},
            {"demo-doc2", "H001-1001", "demo-visit-2", "H001", "2", "心电图", 1551398400000L, "demo-row-2", 1, 1, "jpg"},
            {"demo-doc3", "H002-2001", "demo-visit-3", "H002", "1", "血糖", 1554076800000L, "demo-row-3", 1, 1, "jpg"},
    };
}
