/*
 * Mutable bean for one XPDL record that also carries its child rows as a list of XPDLData and a
 * list of XPDLReference. Setters store the given references as they are and getters return them,
 * so the lists are shared with the caller, not copied. The class does not link children back to
 * itself: XPDLData.setXpdl and XPDLReference.setReferringXpdl must be called separately on each
 * child if the back link is wanted.
 */
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class XPDL {

    private BigDecimal objectId;
    private Integer objectVersion;
    private String xpdlId;
    private String xpdlVersion;
    private Long xpdlClassVersion;
    private Timestamp xpdlUploadTime;
    /**
     * Null until setXpdlDatas is called; nothing here creates an empty list.
     */
    private List<XPDLData> xpdlDatas;
    private List<XPDLReference> xpdlReferences;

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

    public List<XPDLData> getXpdlDatas() {
        return xpdlDatas;
    }

    public List<XPDLReference> getXpdlReferences() {
        return xpdlReferences;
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

    /**
     * Adding to the passed list later also changes what getXpdlDatas returns, since the same list
     * object is kept.
     */
    public void setXpdlDatas(final List<XPDLData> xpdlDatas) {
        this.xpdlDatas = xpdlDatas;
    }

    public void setXpdlReferences(final List<XPDLReference> xpdlReferences) {
        this.xpdlReferences = xpdlReferences;
    }

}
