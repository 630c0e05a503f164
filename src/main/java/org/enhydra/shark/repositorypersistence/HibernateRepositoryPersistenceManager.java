/*
 * Stores workflow package definitions in a database through Hibernate, keeping the XPDL bytes and
 * their serialized class form per package id and version string. configure must run first to build
 * the session factory, and createTransaction opens a Hibernate-backed transaction on it; every
 * other public method casts the transaction it is given back to that type and works on its
 * session. Version strings come from a per-id counter row that only grows, while the "current"
 * version is the numerically highest row still stored. New rows take object ids from the engine's
 * shared database manager through the private factory methods. Failures are wrapped in
 * RepositoryException, and in most methods a RepositoryException already raised passes through
 * unchanged.
 */
package org.enhydra.shark.repositorypersistence;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.repositorypersistence.EntityNotFoundRepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateConfigBundle;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateTransaction;
import org.enhydra.shark.plusworkflow.databasemanager.oid.CounterAllocatorException;
import org.enhydra.shark.plusworkflow.databasemanager.oid.ObjectIdAllocatorException;
import org.enhydra.shark.repositorypersistence.data.NextXPDLVersion;
import org.enhydra.shark.repositorypersistence.data.XPDL;
import org.enhydra.shark.repositorypersistence.data.XPDLData;
import org.enhydra.shark.repositorypersistence.data.XPDLHistory;
import org.enhydra.shark.repositorypersistence.data.XPDLHistoryData;
import org.enhydra.shark.repositorypersistence.data.XPDLReference;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HibernateRepositoryPersistenceManager implements RepositoryPersistenceManager {

    /**
     * Used both as the first version handed out for a new id and as the answer of getNextVersion
     * when no counter row exists yet.
     */
    private static final String INITIAL_VERSION = "1";

    /**
     * Set only by configure; until then createTransaction hands a null factory to the database
     * manager.
     */
    private SessionFactory sessionFactory;

    /**
     * Passes one Hibernate config resource path per supported database to the database manager,
     * which builds the factory from the bundle; any failure, including one from the builder, is
     * rethrown as a RepositoryException.
     */
    public void configure(CallbackUtilities cus) throws RootException {
        HibernateDatabaseManager hibernateDatabaseManager = getHibernateDatabaseManager();
        try {
            HibernateConfigBundle configBundle = HibernateConfigBundle.builder()
                    .postgresConfigPath("shark/repository/psql/hibernate.cfg.xml")
                    .mssqlConfigPath("shark/repository/mssql/hibernate.cfg.xml")
                    .oracleConfigPath("shark/repository/oracle/hibernate.cfg.xml")
                    .h2ConfigPath("shark/repository/h2/hibernate.cfg.xml")
                    .build();
            sessionFactory = hibernateDatabaseManager.buildSessionFactory(configBundle);
            cus.info("Created session factory successfully");
        } catch (Exception e) {
            throw new RepositoryException("Failed to configure hibernate session factory", e);
        }
    }

    /**
     * Takes the version from the per-id counter, then builds the XPDL row and its one data row,
     * linked in both directions. For example, the first upload of id "A" is stored as version "1"
     * and leaves the counter at "2".
     */
    @Override
    public void uploadXPDL(RepositoryTransaction t,
                           String xpdlId,
                           byte[] xpdl,
                           byte[] serializedPkg,
                           long xpdlClassVer) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            // The version has to be allocated before the entity is built because it becomes part
            // of the row's identifying id/version pair.
            String xpdlVer = updateNextVersion(session, xpdlId);

            XPDL xpdlEntity = createXPDL();
            xpdlEntity.setXpdlId(xpdlId);
            xpdlEntity.setXpdlVersion(xpdlVer);
            xpdlEntity.setXpdlClassVersion(xpdlClassVer);
            xpdlEntity.setXpdlUploadTime(new Timestamp(System.currentTimeMillis()));

            XPDLData xpdlDataEntity = createXPDLData();
            xpdlDataEntity.setXpdlContent(xpdl);
            xpdlDataEntity.setXpdlClassContent(serializedPkg);
            xpdlDataEntity.setXpdl(xpdlEntity);

            // Adding the data row to the parent's list keeps the in-session object graph
            // consistent; both rows are still saved explicitly below.
            xpdlEntity.getXpdlDatas().add(xpdlDataEntity);

            session.save(xpdlEntity);
            session.save(xpdlDataEntity);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to upload XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * Returns the version to use now and stores the counter raised by one. Trace: with no row it
     * returns "1" and saves "2"; with a row holding "5" it returns "5" and saves "6". A counter
     * that is not a decimal integer fails in parseInt and is reported as a RepositoryException.
     */
    private String updateNextVersion(Session session, String xpdlId) throws RepositoryException {
        String curVersion = INITIAL_VERSION;
        try {
            NextXPDLVersion nextXPDLVersion = session.createQuery(
                            "from NextXPDLVersion where xpdlId = :xpdlId", NextXPDLVersion.class)
                    .setParameter("xpdlId", xpdlId)
                    .uniqueResult();
            if (nextXPDLVersion == null) {
                nextXPDLVersion = createNextXPDLVersion();
                nextXPDLVersion.setXpdlId(xpdlId);
                nextXPDLVersion.setNextVersion(INITIAL_VERSION);
            } else {
                curVersion = nextXPDLVersion.getNextVersion();
            }
            // A new row is seeded with "1" so the same increment path leaves it at "2", matching
            // an existing row after its first use.
            String nextVersion = String.valueOf(Integer.parseInt(nextXPDLVersion.getNextVersion()) + 1);
            nextXPDLVersion.setNextVersion(nextVersion);
            session.save(nextXPDLVersion);
            return curVersion;
        } catch (Exception ex) {
            throw new RepositoryException("Internal problem while updating Next XPDL Version", ex);
        }
    }

    /**
     * Overwrites the content of an existing version in place; the version string and upload time
     * stay as they were, and only the first data row in the list is changed. A missing version
     * raises EntityNotFoundRepositoryException, and an empty data list fails in get(0) and is
     * wrapped.
     */
    @Override
    public void updateXPDL(RepositoryTransaction t,
                           String xpdlId,
                           String xpdlVersion,
                           byte[] xpdl,
                           byte[] serializedPkg,
                           long xpdlClassVer) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            XPDL xpdlEntity = getXPDLEntity(session, xpdlId, xpdlVersion);
            xpdlEntity.setXpdlClassVersion(xpdlClassVer);

            XPDLData xpdlDataEntity = xpdlEntity.getXpdlDatas().get(0);
            xpdlDataEntity.setXpdlContent(xpdl);
            xpdlDataEntity.setXpdlClassContent(serializedPkg);

            session.save(xpdlEntity);
            session.save(xpdlDataEntity);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to upload XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * Removes one live version; the counter row is not touched, so a later upload never reuses the
     * deleted version string.
     */
    @Override
    public void deleteXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            XPDL xpdlEntity = getXPDLEntity(session, xpdlId, xpdlVersion);
            session.delete(xpdlEntity);
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to delete XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * Copies the id, version, original upload time and XPDL content into a new history row with
     * its own data row, then deletes the live row. The serialized class content and class version
     * are not copied; the factory methods give the history rows fixed values for them.
     */
    @Override
    public void moveToHistory(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {

        try {
            Session session = getExtended(t).getSession();
            XPDL xpdlEntity = getXPDLEntity(session, xpdlId, xpdlVersion);
            XPDLData xpdlDataEntity = xpdlEntity.getXpdlDatas().get(0);

            XPDLHistory xpdlHistoryEntity = createXPDLHistory();
            xpdlHistoryEntity.setXpdlId(xpdlEntity.getXpdlId());
            xpdlHistoryEntity.setXpdlVersion(xpdlEntity.getXpdlVersion());
            xpdlHistoryEntity.setXpdlUploadTime(xpdlEntity.getXpdlUploadTime());
            xpdlHistoryEntity.setXpdlHistoryUploadTime(new Timestamp(System.currentTimeMillis()));

            XPDLHistoryData xpdlHistoryDataEntity = createXPDLHistoryData();
            xpdlHistoryDataEntity.setXpdlContent(xpdlDataEntity.getXpdlContent());
            xpdlHistoryDataEntity.setXpdlHistory(xpdlHistoryEntity);
            xpdlHistoryEntity.getXpdlHistoryDatas().add(xpdlHistoryDataEntity);

            // The live row is deleted before the history rows are saved, all within the same
            // session and caller-owned transaction.
            session.delete(xpdlEntity);
            session.save(xpdlHistoryEntity);
            session.save(xpdlHistoryDataEntity);

        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to move to history XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * Looks up the history row by exact id and version; unlike most methods there is no
     * pass-through branch, so every failure arrives as a plain RepositoryException.
     */
    @Override
    public void deleteFromHistory(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            XPDLHistory xpdlHistoryEntity = session.createQuery(
                            "from XPDLHistory where xpdlId = :xpdlId and xpdlVersion = :xpdlVersion", XPDLHistory.class)
                    .setParameter("xpdlId", xpdlId)
                    .setParameter("xpdlVersion", xpdlVersion)
                    .uniqueResult();
            // uniqueResult yields null when nothing matches and throws when more than one row
            // matches.
            session.delete(xpdlHistoryEntity);
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to delete from history XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * A bulk HQL delete of live XPDL rows only; counter rows and history rows are not part of this
     * statement, and bulk deletes run as one SQL statement without applying entity cascades.
     */
    @Override
    public void clearRepository(RepositoryTransaction t) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            session.createQuery("delete from XPDL").executeUpdate();
        } catch (Exception e) {
            throw new RepositoryException("Failed to clear repository", e);
        }
    }

    /**
     * Answers from the stored rows rather than the counter, so after the highest version is
     * deleted or moved to history, the next-highest remaining one becomes current.
     */
    @Override
    public String getCurrentVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return getLastVersionXPDL(session, xpdlId).getXpdlVersion();
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get current XPDL version for id %s", xpdlId), e);
        }
    }

    /**
     * Reads the counter without changing it, so it predicts what uploadXPDL would assign next; "1"
     * when the id has never been uploaded.
     */
    @Override
    public String getNextVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            NextXPDLVersion nextXPDLVersionEntity = session.createQuery(
                            "from NextXPDLVersion where xpdlId = :xpdlId", NextXPDLVersion.class)
                    .setParameter("xpdlId", xpdlId)
                    .uniqueResult();
            return nextXPDLVersionEntity != null ? nextXPDLVersionEntity.getNextVersion() : INITIAL_VERSION;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get next XPDL version for id %s", xpdlId), e);
        }
    }

    /**
     * The class version of one exact stored version; missing rows raise
     * EntityNotFoundRepositoryException.
     */
    @Override
    public long getSerializedXPDLObjectVersion(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return getXPDLEntity(session, xpdlId, xpdlVersion).getXpdlClassVersion();
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get serialized XPDL object version by id %s and version %s", xpdlId, xpdlVersion), e);
        }
    }

    /**
     * Returns the XPDL bytes of the first data row of the numerically highest stored version.
     */
    @Override
    public byte[] getXPDL(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return getLastVersionXPDL(session, xpdlId).getXpdlDatas().get(0).getXpdlContent();
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * Same lookup as getXPDL for the latest version, but returns the serialized class bytes.
     */
    @Override
    public byte[] getSerializedXPDLObject(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return getLastVersionXPDL(session, xpdlId).getXpdlDatas().get(0).getXpdlClassContent();
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get serialized XPDL by id %s", xpdlId), e);
        }
    }

    /**
     * Fetches the bytes with a join query instead of loading the XPDL entity; no match gives
     * EntityNotFoundRepositoryException, and more than one matching data row fails in
     * uniqueResultOptional and is wrapped.
     */
    @Override
    public byte[] getXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return session.createQuery(
                            "select xpdlDataEntity.xpdlContent from XPDL xpdlEntity join XPDLData xpdlDataEntity on xpdlDataEntity.xpdl = xpdlEntity where xpdlEntity.xpdlId = :xpdlId and xpdlEntity.xpdlVersion = :xpdlVersion", byte[].class)
                    .setParameter("xpdlId", xpdlId)
                    .setParameter("xpdlVersion", xpdlVersion)
                    .uniqueResultOptional()
                    .orElseThrow(() -> new EntityNotFoundRepositoryException(
                            String.format("Could not find xpdl data by id %s and version %s", xpdlId, xpdlVersion)));
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get XPDL by id %s and version %s", xpdlId, xpdlVersion), e);
        }
    }

    /**
     * Same join as the versioned getXPDL, selecting the serialized class column.
     */
    @Override
    public byte[] getSerializedXPDLObject(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return session.createQuery(
                            "select xpdlDataEntity.xpdlClassContent from XPDL xpdlEntity join XPDLData xpdlDataEntity on xpdlDataEntity.xpdl = xpdlEntity where xpdlEntity.xpdlId = :xpdlId and xpdlEntity.xpdlVersion = :xpdlVersion", byte[].class)
                    .setParameter("xpdlId", xpdlId)
                    .setParameter("xpdlVersion", xpdlVersion)
                    .uniqueResultOptional()
                    .orElseThrow(() -> new EntityNotFoundRepositoryException(
                            String.format("Could not find serialized xpdl data by id %s and version %s", xpdlId, xpdlVersion)));
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get serialized XPDL by id %s and version %s", xpdlId, xpdlVersion), e);
        }
    }

    /**
     * The query has no ordering, so versions come back in whatever order the database returns; the
     * result is copied into a new ArrayList.
     */
    @Override
    public List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            List<String> xpdlVersions = session.createQuery(
                            "select xpdlVersion from XPDL where xpdlId = :xpdlId", String.class)
                    .setParameter("xpdlId", xpdlId)
                    .list();
            return new ArrayList<>(xpdlVersions);
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to get XPDL versions by id %s", xpdlId), e);
        }
    }

    /**
     * Reuses the latest-version lookup, which is limited to one row, so it is true whenever at
     * least one live version exists; history rows are not consulted.
     */
    @Override
    public boolean doesXPDLExist(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return findLastVersionXPDL(session, xpdlId).isPresent();
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to check XPDL existence by id %s", xpdlId), e);
        }
    }

    /**
     * Checks for a row by selecting a constant, so no entity is loaded.
     */
    @Override
    public boolean doesXPDLExist(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            return session.createQuery(
                            "select 1 from XPDL where xpdlId = :xpdlId and xpdlVersion = :xpdlVersion", Integer.class)
                    .setParameter("xpdlId", xpdlId)
                    .setParameter("xpdlVersion", xpdlVersion)
                    .uniqueResultOptional()
                    .isPresent();
        } catch (Exception e) {
            throw new RepositoryException(String.format("Failed to check XPDL existence by id %s and version %s", xpdlId, xpdlVersion), e);
        }
    }

    /**
     * Distinct ids of live rows only; ids that exist only in history are not listed.
     */
    @Override
    public List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            List<String> xpdlIds = session.createQuery(
                            "select distinct xpdlId from XPDL", String.class)
                    .list();
            return new ArrayList<>(xpdlIds);
        } catch (Exception e) {
            throw new RepositoryException("Failed to get existing XPDL ids", e);
        }
    }

    /**
     * Records that one stored version refers to another package id. The referring version must
     * exist, otherwise EntityNotFoundRepositoryException is raised. If a reference to the same
     * referred id from that row already exists, nothing changes, even when referredXPDLNumber
     * differs from the stored number.
     */
    @Override
    public void addXPDLReference(RepositoryTransaction t,
                                 String referredXPDLId,
                                 String referringXPDLId,
                                 String referringXPDLVersion,
                                 int referredXPDLNumber) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            XPDL referringXpdlEntity = getXPDLEntity(session, referringXPDLId, referringXPDLVersion);
            Optional<XPDLReference> xpdlReferenceEntity = session.createQuery(
                            "from XPDLReference where referredXpdlId = :referredXpdlId and referringXpdl = :referringXpdl", XPDLReference.class)
                    .setParameter("referredXpdlId", referredXPDLId)
                    .setParameter("referringXpdl", referringXpdlEntity)
                    .uniqueResultOptional();
            if (!xpdlReferenceEntity.isPresent()) {
                XPDLReference newXpdlReferenceEntity = createXPDLReference();
                newXpdlReferenceEntity.setReferredXpdlId(referredXPDLId);
                newXpdlReferenceEntity.setReferringXpdl(referringXpdlEntity);
                newXpdlReferenceEntity.setReferredXpdlNumber(referredXPDLNumber);

                // Adding to the parent's list keeps the loaded referring entity in step with the
                // new row before both are saved.
                referringXpdlEntity.getXpdlReferences().add(newXpdlReferenceEntity);
                session.save(referringXpdlEntity);
                session.save(newXpdlReferenceEntity);
            }
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(
                    String.format("Failed to add XPDL reference by referred XPDL id %s and referring XPDL id %s", referredXPDLId, referringXPDLId), e);
        }
    }

    /**
     * Distinct ids of packages having any version that refers to the given id.
     */
    @Override
    public List<String> getReferringXPDLIds(RepositoryTransaction t, String referredXPDLId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            List<String> referringXpdlIds = session.createQuery(
                    "select distinct xpdlReference.referringXpdl.xpdlId from XPDLReference xpdlReference join xpdlReference.referringXpdl where xpdlReference.referredXpdlId = :referredXpdlId", String.class)
                    .setParameter("referredXpdlId", referredXPDLId)
                    .list();
            return new ArrayList<>(referringXpdlIds);
        } catch (Exception e) {
            throw new RepositoryException(
                    String.format("Failed to get referring XPDL ids by referred XPDL id %s", referredXPDLId), e);
        }
    }

    /**
     * Versions of one referring package that refer to the given id, with no ordering in the query.
     */
    @Override
    public List<String> getReferringXPDLVersions(RepositoryTransaction t, String referredXPDLId, String referringXPDLId) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();
            List<String> referringXpdlVersions = session.createQuery(
                    "select xpdlReference.referringXpdl.xpdlVersion from XPDLReference xpdlReference join xpdlReference.referringXpdl where xpdlReference.referredXpdlId = :referredXpdlId and xpdlReference.referringXpdl.xpdlId = :referringXpdlId", String.class)
                    .setParameter("referredXpdlId", referredXPDLId)
                    .setParameter("referringXpdlId", referringXPDLId)
                    .list();
            return new ArrayList<>(referringXpdlVersions);
        } catch (Exception e) {
            throw new RepositoryException(
                    String.format("Failed to get referring XPDL versions by referred XPDL id %s and referring XPDL id %s", referredXPDLId, referringXPDLId), e);
        }
    }

    /**
     * Returns the ids referred to by one stored version, ordered by their stored reference
     * numbers. Example: references (2, "B") and (1, "C") give ["C", "B"]. If two references share
     * a number, the one iterated last replaces the earlier one in the map.
     */
    @Override
    public List<String> getReferredXPDLIds(RepositoryTransaction t,
                                           String referringXPDLId,
                                           String referringXPDLVersion) throws RepositoryException {
        try {
            Session session = getExtended(t).getSession();

            XPDL referringXpdl = getXPDLEntity(session, referringXPDLId, referringXPDLVersion);
            List<XPDLReference> xpdlReferenceEntities = session.createQuery(
                            "from XPDLReference where referringXpdl = :referringXpdl", XPDLReference.class)
                    .setParameter("referringXpdl", referringXpdl)
                    .list();

            // Keyed by reference number so the ids can be emitted in numeric order rather than
            // query order.
            Map<Integer, String> xpdlNumberToXpdlIdMap = new HashMap<>();
            for (XPDLReference xpdlReferenceEntity : xpdlReferenceEntities) {
                xpdlNumberToXpdlIdMap.put(xpdlReferenceEntity.getReferredXpdlNumber(), xpdlReferenceEntity.getReferredXpdlId());
            }

            List<Integer> xpdlNumbers = new ArrayList<>(xpdlNumberToXpdlIdMap.keySet());
            // Sorting the Integer keys gives ascending numeric order.
            Collections.sort(xpdlNumbers);
            List<String> referredXpdlIds = new ArrayList<>();
            for (Integer xpdlNumber : xpdlNumbers) {
                referredXpdlIds.add(xpdlNumberToXpdlIdMap.get(xpdlNumber));
            }
            return referredXpdlIds;
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(
                    String.format("Failed to get referred XPDL ids by referring XPDL id %s and referring XPDL version %s", referringXPDLId, referringXPDLVersion), e);
        }
    }


    /**
     * Empty Optional when the id/version pair is absent; uniqueResultOptional throws if more than
     * one row matches.
     */
    private Optional<XPDL> findXPDLEntity(Session session, String xpdlId, String xpdlVersion) {
        return session.createQuery(
                        "from XPDL where xpdlId = :xpdlId and xpdlVersion = :xpdlVersion", XPDL.class)
                .setParameter("xpdlId", xpdlId)
                .setParameter("xpdlVersion", xpdlVersion)
                .uniqueResultOptional();
    }

    /**
     * Turns an absent row into EntityNotFoundRepositoryException, which the public callers pass
     * through unwrapped.
     */
    private XPDL getXPDLEntity(Session session, String xpdlId, String xpdlVersion) throws RepositoryException {
        return findXPDLEntity(session, xpdlId, xpdlVersion)
                .orElseThrow(() -> new EntityNotFoundRepositoryException(
                        String.format("Could not find xpdl by id %s and version %s", xpdlId, xpdlVersion)));
    }

    /**
     * Versions are stored as strings, so the cast to long makes "10" sort above "9", where text
     * order would put "9" first. setMaxResults(1) keeps uniqueResultOptional from failing when
     * several versions exist.
     */
    private Optional<XPDL> findLastVersionXPDL(Session session, String xpdlId) {
        return session.createQuery(
                        "from XPDL where xpdlId = :xpdlId order by cast(xpdlVersion as long) desc", XPDL.class)
                .setMaxResults(1)
                .setParameter("xpdlId", xpdlId)
                .uniqueResultOptional();
    }

    /**
     * Throwing variant used by the methods that read the current version and its content.
     */
    private XPDL getLastVersionXPDL(Session session, String xpdlId) throws RepositoryException {
        return findLastVersionXPDL(session, xpdlId)
                .orElseThrow(() -> new EntityNotFoundRepositoryException(String.format("Could not find last xpdl by id %s", xpdlId)));
    }

    /**
     * Wraps a transaction on the configured factory; the returned object is the type every other
     * method expects.
     */
    @Override
    public RepositoryTransaction createTransaction() throws TransactionException {
        HibernateTransaction hibernateTransaction = getHibernateDatabaseManager().createHibernateTransaction(sessionFactory);
        return new HibernateRepositoryTransaction(hibernateTransaction);
    }

    /**
     * A transaction not created by createTransaction fails here with ClassCastException, which the
     * public methods wrap in RepositoryException.
     */
    private HibernateRepositoryTransaction getExtended(RepositoryTransaction transaction) {
        return (HibernateRepositoryTransaction) transaction;
    }

    /**
     * Converts an allocator failure into a RepositoryException with its cause attached.
     */
    private BigDecimal allocateObjectId() throws RepositoryException {
        try {
            return getHibernateDatabaseManager().allocateObjectId();
        } catch (ObjectIdAllocatorException e) {
            throw new RepositoryException("Failed to allocate object id", e);
        }
    }

    /**
     * Every entity takes its object id from the shared allocator and starts at object version 0.
     * The collections are created so that add() works before the entity is saved.
     */
    private XPDL createXPDL() throws ObjectIdAllocatorException {
        XPDL xpdl = new XPDL();
        xpdl.setObjectId(getHibernateDatabaseManager().allocateObjectId());
        xpdl.setObjectVersion(0);
        xpdl.setXpdlDatas(new ArrayList<>(1));
        xpdl.setXpdlReferences(new ArrayList<>());
        return xpdl;
    }

    /**
     * Besides the object id, the data row takes a cnt value from a separate counter kept by the
     * database manager.
     */
    private XPDLData createXPDLData() throws ObjectIdAllocatorException, CounterAllocatorException {
        XPDLData xpdlData = new XPDLData();
        xpdlData.setObjectId(getHibernateDatabaseManager().allocateObjectId());
        xpdlData.setObjectVersion(0);
        xpdlData.setCnt(getHibernateDatabaseManager().allocateNextXpdlDataCnt());
        return xpdlData;
    }

    /**
     * The counter value is left unset here; updateNextVersion fills it in before the row is saved.
     */
    private NextXPDLVersion createNextXPDLVersion() throws ObjectIdAllocatorException {
        NextXPDLVersion nextXPDLVersion = new NextXPDLVersion();
        nextXPDLVersion.setObjectId(getHibernateDatabaseManager().allocateObjectId());
        nextXPDLVersion.setObjectVersion(0);
        return nextXPDLVersion;
    }

    private XPDLHistory createXPDLHistory() throws ObjectIdAllocatorException {
        XPDLHistory xpdlHistory = new XPDLHistory();
        xpdlHistory.setObjectId(getHibernateDatabaseManager().allocateObjectId());
        xpdlHistory.setObjectVersion(0);
        // Fixed class version for history rows, since moveToHistory does not copy it from the live
        // row.
        xpdlHistory.setXpdlClassVersion(0L);
        xpdlHistory.setXpdlHistoryDatas(new ArrayList<>(1));
        return xpdlHistory;
    }

    private XPDLHistoryData createXPDLHistoryData() throws ObjectIdAllocatorException, CounterAllocatorException {
        XPDLHistoryData xpdlHistoryData = new XPDLHistoryData();
        xpdlHistoryData.setObjectId(getHibernateDatabaseManager().allocateObjectId());
        xpdlHistoryData.setObjectVersion(0);
        xpdlHistoryData.setCnt(getHibernateDatabaseManager().allocateNextXpdlHistoryDataCnt());
        // Single-byte class content for history rows, since moveToHistory copies only the XPDL
        // content.
        xpdlHistoryData.setXpdlClassContent(new byte[]{0});
        return xpdlHistoryData;
    }

    private XPDLReference createXPDLReference() throws ObjectIdAllocatorException {
        XPDLReference xpdlReference = new XPDLReference();
        xpdlReference.setObjectId(getHibernateDatabaseManager().allocateObjectId());
        xpdlReference.setObjectVersion(0);
        return xpdlReference;
    }

    /**
     * Looked up from the engine singleton on each call, so no manager reference is kept in this
     * object.
     */
    private HibernateDatabaseManager getHibernateDatabaseManager() {
        return SharkEngineManager.getInstance().getHibernateDatabaseManager();
    }
}
