/*
 * Holds one selectable disease tag: a name, the input text used to look it up, and an order
 * number. getNameByInput returns the name only when the input text matches exactly, and null
 * otherwise.
 */
package com.landatro.mobilemrb.common.entry;

/**
 * 标签疾病
 */
public class Disease {
    private Long id;
    private String diseaseName;
    private String diseaseInput;
    private Integer orderNo;

    public Disease() {
    }

    public Disease(Long id) {
        this.id = id;
    }

    /**
     * Sets all four fields; the shorter constructors leave diseaseInput null, which getNameByInput
     * cannot handle.
     */
    public Disease(Long id, String diseaseName, String diseaseInput, Integer orderNo) {
        this.id = id;
        this.diseaseName = diseaseName;
        this.diseaseInput = diseaseInput;
        this.orderNo = orderNo;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDiseaseName() {
        return this.diseaseName;
    }

    public void setDiseaseName(String diseaseName) {
        this.diseaseName = diseaseName;
    }

    public String getDiseaseInput() {
        return this.diseaseInput;
    }

    public void setDiseaseInput(String diseaseInput) {
        this.diseaseInput = diseaseInput;
    }

    public Integer getOrderNo() {
        return this.orderNo;
    }

    public void setOrderNo(Integer orderNo) {
        this.orderNo = orderNo;
    }

    public String getNameByInput(String tagInput) {
        // equals is called on diseaseInput, so it must be set before calling. A null argument
        // returns null, and "abc" against "ABC" also returns null.
        return diseaseInput.equals(tagInput) ? diseaseName : null;
    }
}
