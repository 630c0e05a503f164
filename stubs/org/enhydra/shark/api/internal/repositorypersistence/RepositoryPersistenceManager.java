// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api.internal.repositorypersistence;

import java.util.List;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * The plug-in through which the host stores its XPDL packages, their versions, their history and
 * the references between them.
 */
public interface RepositoryPersistenceManager {

    void configure(CallbackUtilities cus) throws RootException;

    void uploadXPDL(RepositoryTransaction t, String xpdlId, byte[] xpdl, byte[] serializedPkg, long xpdlClassVer)
            throws RepositoryException;

    void updateXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion, byte[] xpdl, byte[] serializedPkg,
                    long xpdlClassVer) throws RepositoryException;

    void deleteXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;

    void moveToHistory(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;

    void deleteFromHistory(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;

    void clearRepository(RepositoryTransaction t) throws RepositoryException;

    String getCurrentVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    String getNextVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    long getSerializedXPDLObjectVersion(RepositoryTransaction t, String xpdlId, String xpdlVersion)
            throws RepositoryException;

    byte[] getXPDL(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    byte[] getSerializedXPDLObject(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    byte[] getXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;

    byte[] getSerializedXPDLObject(RepositoryTransaction t, String xpdlId, String xpdlVersion)
            throws RepositoryException;

    List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    boolean doesXPDLExist(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    boolean doesXPDLExist(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;

    List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException;

    void addXPDLReference(RepositoryTransaction t, String referredXPDLId, String referringXPDLId,
                          String referringXPDLVersion, int referredXPDLNumber) throws RepositoryException;

    List<String> getReferringXPDLIds(RepositoryTransaction t, String referredXPDLId) throws RepositoryException;

    List<String> getReferringXPDLVersions(RepositoryTransaction t, String referredXPDLId, String referringXPDLId)
            throws RepositoryException;

    List<String> getReferredXPDLIds(RepositoryTransaction t, String referringXPDLId, String referringXPDLVersion)
            throws RepositoryException;

    RepositoryTransaction createTransaction() throws TransactionException;
}
