/*
 * Mutable bean with the same shape as XPDLData, two byte-array contents, a cnt value and identity
 * fields, but its back link points to an XPDLHistory instead of an XPDL.
 */
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;

public class XPDLHistoryData {

    private BigDecimal objectId;
    private Integer objectVersion;
    private byte[] xpdlContent;
    /**
     * Byte arrays are kept by reference, not copied, so the bean and any other holder of the array
     * see the same bytes.
     */
    private byte[] xpdlClassContent;
    private XPDLHistory xpdlHistory;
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

    public XPDLHistory getXpdlHistory() {
        return xpdlHistory;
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
     * Sets only this side of the link; the history's xpdlHistoryDatas list is left as it is.
     */
    public void setXpdlHistory(final XPDLHistory xpdlHistory) {
        this.xpdlHistory = xpdlHistory;
    }

    public void setCnt(final BigDecimal cnt) {
        this.cnt = cnt;
    }

}
