/*
 * Holds one entry of a coded lookup table: its code, value, display name, input text and order
 * number, grouped by a class code and linked through pid. Besides plain accessors, it offers one
 * lookup: getNameByInput returns the display name when the given input text matches the entry's
 * own input text.
 */
package com.landatro.mobilemrb.common.entry;

public class Dict {
    private Long id;
    private Integer dictId;
    private Integer pid;
    private String classCode;
    private String dictCode;
    private String dictInput;
    private String dictName;
    private Integer dictOrderNo;
    private String dictValue;

    public Dict() {
    }

    public Dict(Long id) {
        this.id = id;
    }

    /**
     * Sets all nine fields. The one-argument and no-argument constructors leave the rest null, so
     * getNameByInput needs dictInput set before it can be called.
     */
    public Dict(Long id, Integer dictId, Integer pid, String classCode, String dictCode, String dictInput, String dictName, Integer dictOrderNo, String dictValue) {
        this.id = id;
        this.dictId = dictId;
        this.pid = pid;
        this.classCode = classCode;
        this.dictCode = dictCode;
        this.dictInput = dictInput;
        this.dictName = dictName;
        this.dictOrderNo = dictOrderNo;
        this.dictValue = dictValue;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getDictId() {
        return this.dictId;
    }

    public void setDictId(Integer dictId) {
        this.dictId = dictId;
    }

    public Integer getPid() {
        return this.pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getClassCode() {
        return this.classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public String getDictCode() {
        return this.dictCode;
    }

    public void setDictCode(String dictCode) {
        this.dictCode = dictCode;
    }

    public String getDictInput() {
        return this.dictInput;
    }

    public void setDictInput(String dictInput) {
        this.dictInput = dictInput;
    }

    public String getDictName() {
        return this.dictName;
    }

    public void setDictName(String dictName) {
        this.dictName = dictName;
    }

    public Integer getDictOrderNo() {
        return this.dictOrderNo;
    }

    public void setDictOrderNo(Integer dictOrderNo) {
        this.dictOrderNo = dictOrderNo;
    }

    public String getDictValue() {
        return this.dictValue;
    }

    public void setDictValue(String dictValue) {
        this.dictValue = dictValue;
    }

    public String getNameByInput(String tagInput) {
        // equals is called on the entry's own dictInput, so that field must be non-null, while a
        // null tagInput simply fails to match. The match is exact and case-sensitive: with
        // dictInput "abc", the input "abc" returns dictName and "ABC" returns null.
        return dictInput.equals(tagInput) ? dictName : null;
    }
}
