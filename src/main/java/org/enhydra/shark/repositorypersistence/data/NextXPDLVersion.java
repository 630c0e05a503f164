/*
 * Holds four values for one record as a mutable bean: a decimal id, an integer object version, an
 * xpdlId string and a nextVersion string, each read and written through a plain getter and setter
 * with no checks.
 */
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;

public class NextXPDLVersion {

    private BigDecimal objectId;
    private Integer objectVersion;
    private String xpdlId;
    /**
     * Kept as a String, so no ordering or increment of versions happens here; the setter stores
     * whatever text it is given.
     */
    private String nextVersion;

    public BigDecimal getObjectId() {
        return objectId;
    }

    public Integer getObjectVersion() {
        return objectVersion;
    }

    public String getXpdlId() {
        return xpdlId;
    }

    public String getNextVersion() {
        return nextVersion;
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

    public void setNextVersion(final String nextVersion) {
        this.nextVersion = nextVersion;
    }

}
