/*
 * Mutable bean holding two byte arrays of content for one XPDL record, with a back link to that
 * XPDL and a decimal cnt value; each field has a plain getter and setter and no validation.
 */
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;

public class XPDLData {

    private BigDecimal objectId;
    private Integer objectVersion;
    /**
     * Arrays are stored and returned by reference, so writing into an array returned by the getter
     * alters this bean's content too.
     */
    private byte[] xpdlContent;
    private byte[] xpdlClassContent;
    private XPDL xpdl;
    private BigDecimal cnt;

    public BigDecimal getObjectId() {
        return objectId;
    }

    public Integer getObjectVersion() {
        return objectVersion;
    }

    public byte[] getXpdlContent() {
        return xpdlContent;
    }

    public byte[] getXpdlClassContent() {
        return xpdlClassContent;
    }

    public XPDL getXpdl() {
        return xpdl;
    }

    public BigDecimal getCnt() {
        return cnt;
    }

    public void setObjectId(final BigDecimal objectId) {
        this.objectId = objectId;
    }

    public void setObjectVersion(final Integer objectVersion) {
        this.objectVersion = objectVersion;
    }

    public void setXpdlContent(final byte[] xpdlContent) {
        this.xpdlContent = xpdlContent;
    }

    public void setXpdlClassContent(final byte[] xpdlClassContent) {
        this.xpdlClassContent = xpdlClassContent;
    }

    /**
     * Sets only this side of the link; the XPDL's own xpdlDatas list is not updated.
     */
    public void setXpdl(final XPDL xpdl) {
        this.xpdl = xpdl;
    }

    public void setCnt(final BigDecimal cnt) {
        this.cnt = cnt;
    }

}
