/*
 * Mutable bean that repeats the XPDL fields (id, object version, xpdlId, xpdlVersion, class
 * version, upload time) and adds a second timestamp, xpdlHistoryUploadTime, plus a list of
 * XPDLHistoryData children. Unlike XPDL it holds no reference list. Children are linked only one
 * way by setXpdlHistoryDatas; each XPDLHistoryData must be pointed back with its own
 * setXpdlHistory call.
 */
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class XPDLHistory {

    private BigDecimal objectId;
    private Integer objectVersion;
    private String xpdlId;
    private String xpdlVersion;
    private Long xpdlClassVersion;
    /**
     * The two timestamps are separate fields; setting one never changes the other, and either
     * stays null until its setter runs.
     */
    private Timestamp xpdlUploadTime;
    private Timestamp xpdlHistoryUploadTime;
    /**
     * Stored by reference and null until set, so code that iterates it should expect null when no
     * setter ran.
     */
    private List<XPDLHistoryData> xpdlHistoryDatas;

    public BigDecimal getObjectId() {
        return objectId;
    }

    public Integer getObjectVersion() {
        return objectVersion;
    }

    public String getXpdlId() {
        return xpdlId;
    }

    public String getXpdlVersion() {
        return xpdlVersion;
    }

    public Long getXpdlClassVersion() {
        return xpdlClassVersion;
    }

    public Timestamp getXpdlUploadTime() {
        return xpdlUploadTime;
    }

    public Timestamp getXpdlHistoryUploadTime() {
        return xpdlHistoryUploadTime;
    }

    public List<XPDLHistoryData> getXpdlHistoryDatas() {
        return xpdlHistoryDatas;
    }

    public void setObjectId(final BigDecimal objectId) {
        this.objectId = objectId;
    }

    public void setObjectVersion(final Integer objectVersion) {
        this.objectVersion = objectVersion;
    }

    public void setXpdlId(final String xpdlId) {
        this.xpdlId = xpdlId;
    }

    public void setXpdlVersion(final String xpdlVersion) {
        this.xpdlVersion = xpdlVersion;
    }

    public void setXpdlClassVersion(final Long xpdlClassVersion) {
        this.xpdlClassVersion = xpdlClassVersion;
    }

    public void setXpdlUploadTime(final Timestamp xpdlUploadTime) {
        this.xpdlUploadTime = xpdlUploadTime;
    }

    public void setXpdlHistoryUploadTime(final Timestamp xpdlHistoryUploadTime) {
        this.xpdlHistoryUploadTime = xpdlHistoryUploadTime;
    }

    public void setXpdlHistoryDatas(
            final List<XPDLHistoryData> xpdlHistoryDatas) {
        this.xpdlHistoryDatas = xpdlHistoryDatas;
    }

}
