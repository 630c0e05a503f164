/*
 * Mutable bean for one link from an XPDL to another: the referring side is held as an XPDL object,
 * while the referred side is held only as an id string and an Integer number.
 */
package org.enhydra.shark.repositorypersistence.data;

import java.math.BigDecimal;

public class XPDLReference {

    private BigDecimal objectId;
    private Integer objectVersion;
    /**
     * A plain string, not an XPDL object, so nothing here checks that the referred id exists.
     */
    private String referredXpdlId;
    private XPDL referringXpdl;
    private Integer referredXpdlNumber;

    public BigDecimal getObjectId() {
        return objectId;
    }

    public Integer getObjectVersion() {
        return objectVersion;
    }

    public String getReferredXpdlId() {
        return referredXpdlId;
    }

    public XPDL getReferringXpdl() {
        return referringXpdl;
    }

    public Integer getReferredXpdlNumber() {
        return referredXpdlNumber;
    }

    public void setObjectId(final BigDecimal objectId) {
        this.objectId = objectId;
    }

    public void setObjectVersion(final Integer objectVersion) {
        this.objectVersion = objectVersion;
    }

    public void setReferredXpdlId(final String referredXpdlId) {
        this.referredXpdlId = referredXpdlId;
    }

    /**
     * Does not add this reference to the XPDL's xpdlReferences list.
     */
    public void setReferringXpdl(final XPDL referringXpdl) {
        this.referringXpdl = referringXpdl;
    }

    public void setReferredXpdlNumber(final Integer referredXpdlNumber) {
        this.referredXpdlNumber = referredXpdlNumber;
    }

}
