/*
 * Runs each repository job against a database through the manager's own methods, one committed
 * transaction per step, as a host would. Where the manager has no reader for a result, the test
 * queries the Hibernate session behind the transaction with HQL instead. The class configures one
 * manager before any test, and every test shares it. The helpers committed and upload wrap a step
 * in create, run, commit and release. Ids carry a per-run prefix, so rows left in the database by
 * earlier runs do not match the ids a test checks.
 */
package org.enhydra.shark.repositorypersistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.EntityNotFoundRepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the manager, run as the host runs it: configure, then one transaction per step.
 * Ids carry a prefix of their own per run, so the tests also run against a kept PostgreSQL
 * database.
 */
public class HibernateRepositoryPersistenceManagerTest {

    /**
     * This is the first eight hex characters of a random UUID plus a dash, such as "3f2a9c1b-".
     * Every id a test builds starts with it, so a query by exact id sees only this run's rows.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8) + "-";

    /**
     * Set once in configure and then shared by every test, each of which opens its own
     * transactions on it.
     */
    private static HibernateRepositoryPersistenceManager manager;

    /**
     * Lets a test step throw the checked repository and transaction exceptions from inside a
     * lambda, which a java.util.function type would not allow.
     */
    private interface Work<T> {
        T run(RepositoryTransaction t) throws Exception;
    }

    /**
     * Runs once before any test, with a callback that drops every info message, so every test
     * starts from a configured manager.
     */
    @BeforeClass
    public static void configure() throws Exception {
        manager = new HibernateRepositoryPersistenceManager();
        manager.configure(message -> { });
    }

    /**
     * Runs the work in a new transaction and commits it. If the work throws, the commit is skipped
     * and the exception propagates, so none of the step's changes are committed. Release runs in
     * both cases.
     */
    private static <T> T committed(Work<T> work) throws Exception {
        RepositoryTransaction t = manager.createTransaction();
        try {
            T result = work.run(t);
            t.commit();
            return result;
        } finally {
            t.release();
        }
    }

    /**
     * Stores a new version of xpdlId in a committed transaction of its own. The XPDL is content,
     * the serialized form is "pkg " + content and the class version is 1. The nth call for an id
     * becomes version n.
     */
    private static void upload(String xpdlId, String content) throws Exception {
        committed(t -> {
            manager.uploadXPDL(t, xpdlId, bytes(content), bytes("pkg " + content), 1L);
            return null;
        });
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs a count query with one :xpdlId parameter on the session behind t, so t must be a
     * HibernateRepositoryTransaction. Queries that need no id still use the parameter, through a
     * ":xpdlId is not null" clause.
     */
    private static long count(RepositoryTransaction t, String hql, String xpdlId) {
        return ((HibernateRepositoryTransaction) t).getSession()
                .createQuery(hql, Long.class).setParameter("xpdlId", xpdlId).uniqueResult();
    }

    /**
     * Reads the stored upload time of version "1", so tests can check that a later change keeps
     * it. The value is only compared with equals, whatever its type.
     */
    private static Object firstUploadTime(RepositoryTransaction t, String xpdlId) {
        return ((HibernateRepositoryTransaction) t).getSession()
                .createQuery("select xpdlUploadTime from XPDL where xpdlId = :xpdlId and xpdlVersion = '1'")
                .setParameter("xpdlId", xpdlId).uniqueResult();
    }

    /**
     * Versions are numbered per id: a reaches "2" and b starts at "1", although their uploads
     * interleave. An id never uploaded has next version "1". After c's ten uploads the current
     * version is "10", not "9", which is the greatest of them as text, so versions are compared as
     * numbers.
     */
    @Test
    public void uploadNumbersVersionsPerId() throws Exception {
        String a = RUN + "A", b = RUN + "B", c = RUN + "C";
        upload(a, "a1");
        upload(a, "a2");
        upload(b, "b1");
        for (int i = 0; i < 10; i++) {
            upload(c, "c" + i);
        }
        committed(t -> {
            assertEquals(Arrays.asList("1", "2"), sorted(manager.getXPDLVersions(t, a)));
            assertEquals(Collections.singletonList("1"), manager.getXPDLVersions(t, b));
            assertEquals("3", manager.getNextVersion(t, a));
            assertEquals("1", manager.getNextVersion(t, RUN + "never"));
            assertEquals("2", manager.getCurrentVersion(t, a));
            assertEquals("10", manager.getCurrentVersion(t, c));
            return null;
        });
    }

    /**
     * Sorts in place and returns the same list. The order is textual, so "10" would sort before
     * "2", but no list sorted here has a two-digit version.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    /**
     * updateXPDL rewrites version 1's content, serialized form and class version (7) in place.
     * Version 2 keeps its content and class version 1, no version is added, and the upload time
     * read before the update is still the one stored afterwards.
     */
    @Test
    public void updateReplacesOneVersionInPlace() throws Exception {
        String u = RUN + "U";
        upload(u, "old1");
        upload(u, "old2");
        Object uploaded = committed(t -> firstUploadTime(t, u));
        committed(t -> {
            manager.updateXPDL(t, u, "1", bytes("new1"), bytes("pkg new1"), 7L);
            return null;
        });
        committed(t -> {
            assertArrayEquals(bytes("new1"), manager.getXPDL(t, u, "1"));
            assertArrayEquals(bytes("pkg new1"), manager.getSerializedXPDLObject(t, u, "1"));
            assertEquals(7L, manager.getSerializedXPDLObjectVersion(t, u, "1"));
            assertArrayEquals(bytes("old2"), manager.getXPDL(t, u, "2"));
            assertEquals(1L, manager.getSerializedXPDLObjectVersion(t, u, "2"));
            assertEquals(Arrays.asList("1", "2"), sorted(manager.getXPDLVersions(t, u)));
            assertEquals(uploaded, firstUploadTime(t, u));
            return null;
        });
    }

    /**
     * A 100000-byte random array from seed 1 checks that large content comes back byte for byte.
     * The readers without a version give the newest upload (version 2), and those with "1" give
     * the first.
     */
    @Test
    public void readGivesBackTheStoredBytes() throws Exception {
        String r = RUN + "R";
        byte[] large = new byte[100000];
        new Random(1).nextBytes(large);
        upload(r, "small");
        committed(t -> {
            manager.uploadXPDL(t, r, large, large, 2L);
            return null;
        });
        committed(t -> {
            assertArrayEquals(large, manager.getXPDL(t, r));
            assertArrayEquals(large, manager.getSerializedXPDLObject(t, r));
            assertArrayEquals(bytes("small"), manager.getXPDL(t, r, "1"));
            assertArrayEquals(bytes("pkg small"), manager.getSerializedXPDLObject(t, r, "1"));
            return null;
        });
    }

    /**
     * An unknown id or version raises EntityNotFoundRepositoryException from the two XPDL reads,
     * the serialized read and delete alike.
     */
    @Test
    public void absentIdOrVersionIsNotFound() throws Exception {
        String n = RUN + "N";
        upload(n, "n1");
        committed(t -> {
            assertThrows(EntityNotFoundRepositoryException.class, () -> manager.getXPDL(t, RUN + "absent"));
            assertThrows(EntityNotFoundRepositoryException.class, () -> manager.getXPDL(t, n, "2"));
            assertThrows(EntityNotFoundRepositoryException.class, () -> manager.getSerializedXPDLObject(t, n, "2"));
            assertThrows(EntityNotFoundRepositoryException.class, () -> manager.deleteXPDL(t, n, "2"));
            return null;
        });
    }

    /**
     * An unknown id gives an empty version list rather than an exception, and an id with two
     * versions appears exactly once in getExistingXPDLIds.
     */
    @Test
    public void listsVersionsAndIds() throws Exception {
        String l = RUN + "L";
        upload(l, "l1");
        upload(l, "l2");
        committed(t -> {
            assertEquals(Arrays.asList("1", "2"), sorted(manager.getXPDLVersions(t, l)));
            assertTrue(manager.getXPDLVersions(t, RUN + "absent").isEmpty());
            assertTrue(manager.doesXPDLExist(t, l));
            assertFalse(manager.doesXPDLExist(t, RUN + "absent"));
            assertTrue(manager.doesXPDLExist(t, l, "2"));
            assertFalse(manager.doesXPDLExist(t, l, "3"));
            assertEquals(1, Collections.frequency(manager.getExistingXPDLIds(t), l));
            return null;
        });
    }

    /**
     * Deleting version 2 removes it, its XPDLData row (only version 1's row remains) and the
     * reference made from version 2, so referred has no referrers left. The next upload still
     * becomes "3", so the deleted number is not reused.
     */
    @Test
    public void deleteRemovesVersionWithDataAndReferences() throws Exception {
        String d = RUN + "D";
        upload(d, "d1");
        upload(d, "d2");
        committed(t -> {
            // The argument order is the referred id, then the referring id and version, then a
            // number.
            manager.addXPDLReference(t, RUN + "referred", d, "2", 1);
            return null;
        });
        committed(t -> {
            manager.deleteXPDL(t, d, "2");
            return null;
        });
        committed(t -> {
            assertEquals(Collections.singletonList("1"), manager.getXPDLVersions(t, d));
            assertEquals(1L, count(t, "select count(*) from XPDLData where xpdl.xpdlId = :xpdlId", d));
            assertTrue(manager.getReferringXPDLIds(t, RUN + "referred").isEmpty());
            manager.uploadXPDL(t, d, bytes("d3"), bytes("d3"), 1L);
            assertEquals("3", manager.getCurrentVersion(t, d));
            return null;
        });
    }

    /**
     * moveToHistory takes version 1 off the live versions and drops its reference. It keeps the
     * content, version and first upload time in XPDLHistory, with one XPDLHistoryData row.
     * deleteFromHistory removes both, and a second call for the same version throws
     * RepositoryException.
     */
    @Test
    public void moveToHistoryKeepsTheVersionAsHistory() throws Exception {
        String h = RUN + "H";
        upload(h, "h1");
        // The reference, the time read and the move share one transaction, so the time is read
        // while the live row still exists.
        Object uploaded = committed(t -> {
            manager.addXPDLReference(t, RUN + "referred", h, "1", 1);
            Object time = firstUploadTime(t, h);
            manager.moveToHistory(t, h, "1");
            return time;
        });
        committed(t -> {
            assertFalse(manager.doesXPDLExist(t, h));
            assertTrue(manager.getReferringXPDLIds(t, RUN + "referred").isEmpty());
            List<?> rows = ((HibernateRepositoryTransaction) t).getSession().createQuery(
                    "select d.xpdlContent, h.xpdlVersion, h.xpdlUploadTime from XPDLHistoryData d join d.xpdlHistory h"
                            + " where h.xpdlId = :xpdlId").setParameter("xpdlId", h).list();
            assertEquals(1, rows.size());
            Object[] row = (Object[]) rows.get(0);
            assertArrayEquals(bytes("h1"), (byte[]) row[0]);
            assertEquals("1", row[1]);
            assertEquals(uploaded, row[2]);
            manager.deleteFromHistory(t, h, "1");
            return null;
        });
        committed(t -> {
            assertEquals(0L, count(t, "select count(*) from XPDLHistory where xpdlId = :xpdlId", h));
            assertEquals(0L, count(t, "select count(*) from XPDLHistoryData where xpdlHistory.xpdlId = :xpdlId", h));
            assertThrows(RepositoryException.class, () -> manager.deleteFromHistory(t, h, "1"));
            return null;
        });
    }

    /**
     * clearRepository empties XPDLData and XPDLReference for every id, not only this run's, while
     * the history row moved from k stays. c's next version is still "2" after the clear.
     */
    @Test
    public void clearRemovesLiveVersionsOnly() throws Exception {
        String c = RUN + "clear", k = RUN + "kept";
        upload(c, "c1");
        upload(k, "k1");
        committed(t -> {
            manager.addXPDLReference(t, RUN + "referred", c, "1", 1);
            manager.moveToHistory(t, k, "1");
            manager.clearRepository(t);
            return null;
        });
        committed(t -> {
            assertTrue(manager.getExistingXPDLIds(t).isEmpty());
            // The ":xpdlId is not null" clause only uses the helper's parameter, so the count
            // covers the whole table.
            assertEquals(0L, count(t, "select count(*) from XPDLData where :xpdlId is not null", c));
            assertEquals(0L, count(t, "select count(*) from XPDLReference where :xpdlId is not null", c));
            assertEquals(1L, count(t, "select count(*) from XPDLHistory where xpdlId = :xpdlId", k));
            assertEquals("2", manager.getNextVersion(t, c));
            return null;
        });
    }

    /**
     * A reference is stored once per referred id, referring id and referring version. The second
     * add for version 2, with number 5, adds no row, so referred lists p once, with versions 1 and
     * 2. Version 1's referred ids must come back exactly as [other, referred], which is both their
     * name order and the order of their numbers 1 and 2. Adding a reference from version 3, which
     * does not exist, is not found.
     */
    @Test
    public void referencesAreAddedOncePerPair() throws Exception {
        String referred = RUN + "referred-by-P", other = RUN + "other", p = RUN + "P";
        committed(t -> {
            manager.uploadXPDL(t, p, bytes("p1"), bytes("p1"), 1L);
            manager.addXPDLReference(t, referred, p, "1", 2);
            manager.addXPDLReference(t, other, p, "1", 1);
            return null;
        });
        upload(p, "p2");
        committed(t -> {
            manager.addXPDLReference(t, referred, p, "2", 1);
            manager.addXPDLReference(t, referred, p, "2", 5);
            return null;
        });
        committed(t -> {
            assertEquals(Collections.singletonList(p), manager.getReferringXPDLIds(t, referred));
            assertEquals(Arrays.asList("1", "2"), sorted(manager.getReferringXPDLVersions(t, referred, p)));
            assertEquals(Arrays.asList(other, referred), manager.getReferredXPDLIds(t, p, "1"));
            assertEquals(Collections.singletonList(referred), manager.getReferredXPDLIds(t, p, "2"));
            assertThrows(EntityNotFoundRepositoryException.class, () -> manager.addXPDLReference(t, referred, p, "3", 1));
            return null;
        });
    }

    /**
     * Drives a transaction by hand: the upload is rolled back, then release is called twice, so a
     * second release must not throw. The id does not exist afterwards, and a fresh upload of it
     * becomes version "1", so the rolled-back upload used up no version number.
     */
    @Test
    public void rolledBackWorkIsNotSeen() throws Exception {
        String x = RUN + "X";
        RepositoryTransaction t = manager.createTransaction();
        manager.uploadXPDL(t, x, bytes("x1"), bytes("x1"), 1L);
        t.rollback();
        t.release();
        t.release();
        assertFalse(committed(s -> manager.doesXPDLExist(s, x)));
        upload(x, "x1");
        assertTrue(committed(s -> manager.doesXPDLExist(s, x, "1")));
    }

    /**
     * Configuration failures surface as RepositoryException. The first case names a database that
     * has no configuration, the second points psql at port 1 on localhost. The system properties
     * are cloned and restored, so later manager instances are built with the settings they had
     * before.
     */
    @Test
    public void configureFailureIsRepositoryException() {
        Properties saved = (Properties) System.getProperties().clone();
        try {
            System.setProperty("shark.repository.database", "nosuch");
            assertThrows(RepositoryException.class,
                    () -> new HibernateRepositoryPersistenceManager().configure(message -> { }));
            System.setProperty("shark.repository.database", "psql");
            System.setProperty("shark.repository.url", "jdbc:postgresql://localhost:1/none");
            assertThrows(RepositoryException.class,
                    () -> new HibernateRepositoryPersistenceManager().configure(message -> { }));
        } finally {
            System.setProperties(saved);
        }
    }
}
