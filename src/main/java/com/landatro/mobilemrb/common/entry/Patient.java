/*
 * Carries one person's profile as a serializable bean: identity and contact details, blood groups,
 * body measurements, tag lists for allergies, diseases and custom tags, linked cards, visits, a
 * RecipeData in lastDrug, and the latest visit and LastPhysical summaries. Many text getters turn
 * null into an empty string so views can show them directly. getAllergic and getClinicVisits
 * create and keep an empty list on first read, so neither returns null, while the other list and
 * object getters return null until they are set. Every list getter returns the stored list itself,
 * so a caller that changes a returned list changes the patient.
 */
package com.landatro.mobilemrb.common.entry;

import com.landatro.mobilemrb.home.vo.LastPhysical;
import com.landatro.mobilemrb.mr.vo.RecipeData;
import com.landatro.mobilemrb.common.vo.ResultCard;
import com.landatro.mobilemrb.common.vo.TagRelation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 个人静态基本信息
 */
public class Patient implements Serializable {
    private Long id;
    /**
     * A text key kept apart from the numeric id; the full constructor takes both.
     */
    private String pid;
    private String nickName;
    /**
     * 姓名
     */
    private String name;
    /**
     * 性别
     */
    private String sex;
    /**
     * 生日
     */
    private Date birthday;
    /**
     * 年龄
     */
    private Integer age;
    /**
     * ABO血型
     */
    private String aboBlood;
    private String headIcon;
    /**
     * RH血型
     */
    private String rhBlood;
    /**
     * 体重
     */
    private String weight;
    /**
     * 身高
     */
    private String height;
    /**
     * 身份证
     */
    private String idNo;
    /**
     * 手机
     */
    private String mobile;

    private String common;
    private ArrayList<ClinicVisitRecord> clinicVisits;
    /**
     * 用户对医院的授权标识
     */
    private int isAuthorize;
    /**
     * A single visit held apart from the clinicVisits list and from lastClinicVisit; nothing here
     * keeps them in step.
     */
    private ClinicVisitRecord visitRecord;

    private String medicalInstruanceNo;
    /**
     * Of the three tag lists, only this one is created on read; diseases and customeTags stay null
     * until set.
     */
    private List<TagRelation> allergic;
    private List<ResultCard> cards;
    private List<TagRelation> diseases;
    private List<TagRelation> customeTags;
    /**
     * cardStr, allergicStr, drugStr and diseaseStr are plain text fields set by the full
     * constructor. Nothing here derives them from the lists or keeps them in step with the lists.
     */
    private String cardStr;

    private String allergicStr;
    private String drugStr;
    private String diseaseStr;

    private RecipeData lastDrug;
    /**
     * Starts true, and only setShow changes it.
     */
    private boolean isShow = true;

    public Patient() {
    }

    public Patient(Long id) {
        this.id = id;
    }

    /**
     * Sets sixteen fields, ending with allergicStr, cardStr, diseaseStr and drugStr in that order.
     * The rest keep their defaults: null objects, isShow true, and cardCount and isAuthorize 0.
     */
    public Patient(Long id, String pid, String nickName, String name, String sex, Integer age, String aboBlood, String rhBlood, String weight, String height, String idNo, String mobile, String allergicStr, String cardStr, String diseaseStr, String drugStr) {
        this.id = id;
        this.pid = pid;
        this.nickName = nickName;
        this.name = name;
        this.sex = sex;
        this.age = age;
        this.aboBlood = aboBlood;
        this.rhBlood = rhBlood;
        this.weight = weight;
        this.height = height;
        this.idNo = idNo;
        this.mobile = mobile;
        this.allergicStr = allergicStr;
        this.cardStr = cardStr;
        this.diseaseStr = diseaseStr;
        this.drugStr = drugStr;
    }

    public String getPid() {
        return this.pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        // Null reads as an empty string while the field stays null; sex, aboBlood, rhBlood, height
        // and nickName behave the same way.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex == null ? "" : sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Integer getAge() {
        // Age is stored, not computed from birthday, so the two agree only if callers set both.
        return this.age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getAboBlood() {
        return aboBlood == null ? "" : aboBlood;
    }

    public void setAboBlood(String aboBlood) {
        this.aboBlood = aboBlood;
    }

    public String getRhBlood() {
        return rhBlood == null ? "" : rhBlood;
    }

    public void setRhBlood(String rhBlood) {
        this.rhBlood = rhBlood;
    }

    public String getWeight() {
        // Unlike height, weight is returned as stored, so it can be null.
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height == null ? "" : height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getIdNo() {
        return this.idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCommon() {
        return this.common;
    }

    public void setCommon(String common) {
        this.common = common;
    }

    public String getMedicalInstruanceNo() {
        return medicalInstruanceNo;
    }

    public void setMedicalInstruanceNo(String medicalInstruanceNo) {
        this.medicalInstruanceNo = medicalInstruanceNo;
    }

    public List<TagRelation> getAllergic() {
        // The first read stores a new empty list, so later reads, and additions made through the
        // returned list, all share that list.
        if (allergic == null) {
            allergic = new ArrayList<>();
        }
        return allergic;
    }

    public void setAllergic(List<TagRelation> allergic) {
        this.allergic = allergic;
    }

    public List<ResultCard> getCards() {
        // Returns null until setCards runs, unlike getAllergic.
        return cards;
    }

    public void setCards(List<ResultCard> cards) {
        this.cards = cards;
    }

    public List<TagRelation> getDiseases() {
        return diseases;
    }

    public void setDiseases(List<TagRelation> diseases) {
        this.diseases = diseases;
    }

    public List<TagRelation> getCustomeTags() {
        return customeTags;
    }

    public void setCustomeTags(List<TagRelation> customeTags) {
        this.customeTags = customeTags;
    }

    public RecipeData getLastDrug() {
        return lastDrug;
    }

    public void setLastDrug(RecipeData lastDrug) {
        this.lastDrug = lastDrug;
    }

    public ClinicVisitRecord getVisitRecord() {
        return visitRecord;
    }

    public void setVisitRecord(ClinicVisitRecord visitRecord) {
        this.visitRecord = visitRecord;
    }

    public ArrayList<ClinicVisitRecord> getClinicVisits() {
        // Created lazily like allergic. setClinicVisits(null) returns the field to its unset
        // state, and the next read then creates a fresh empty list.
        if (clinicVisits == null) {
            clinicVisits = new ArrayList<>();
        }
        return clinicVisits;
    }

    public void setClinicVisits(ArrayList<ClinicVisitRecord> clinicVisits) {
        this.clinicVisits = clinicVisits;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getIsAuthorize() {
        // Reads 0 when never set.
        return isAuthorize;
    }

    public void setIsAuthorize(int isAuthorize) {
        this.isAuthorize = isAuthorize;
    }

    public String getAllergicStr() {
        return allergicStr;
    }

    public void setAllergicStr(String allergicStr) {
        this.allergicStr = allergicStr;
    }

    public String getCardStr() {
        return cardStr;
    }

    public void setCardStr(String cardStr) {
        this.cardStr = cardStr;
    }

    public String getDiseaseStr() {
        return diseaseStr;
    }

    public void setDiseaseStr(String diseaseStr) {
        this.diseaseStr = diseaseStr;
    }

    public String getDrugStr() {
        return drugStr;
    }

    public void setDrugStr(String drugStr) {
        this.drugStr = drugStr;
    }

    public boolean isShow() {
        // isShow and setShow follow the bean naming for a boolean property called show.
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    /** The member's info as the current version reads it: cards bound, last visit, last physical. */
    private int cardCount;
    /**
     * Set on its own, apart from visitRecord and from the clinicVisits list.
     */
    private ClinicVisitRecord lastClinicVisit;
    private LastPhysical lastMedical;

    public int getCardCount() {
        // Reads 0 when never set; nothing here counts the cards list, so cardCount and the size of
        // cards can differ.
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public ClinicVisitRecord getLastClinicVisit() {
        return lastClinicVisit;
    }

    public void setLastClinicVisit(ClinicVisitRecord lastClinicVisit) {
        this.lastClinicVisit = lastClinicVisit;
    }

    public LastPhysical getLastMedical() {
        return lastMedical;
    }

    public void setLastMedical(LastPhysical lastMedical) {
        this.lastMedical = lastMedical;
    }
}
