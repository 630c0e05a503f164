// Stand-in for the engine's database manager; the engine itself is not to be had here.
package org.enhydra.shark.plusworkflow.databasemanager;

import java.math.BigDecimal;

import org.enhydra.shark.plusworkflow.databasemanager.oid.CounterAllocatorException;
import org.enhydra.shark.plusworkflow.databasemanager.oid.ObjectIdAllocatorException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * Builds the plug-ins' session factories, opens their transactions and hands out object ids and
 * counter values. The numbers come from three database sequences, which the schema update creates
 * where they are missing, so no number is handed out twice, across restarts too.
 */
public class HibernateDatabaseManager {

    /**
     * System properties: the database whose configuration is built (h2 when unset, psql, mssql or
     * oracle), and the connection's URL, user and password, in place of the configuration's own.
     */
    public static final String DATABASE_SETTING = "shark.repository.database";
    public static final String URL_SETTING = "shark.repository.url";
    public static final String USER_SETTING = "shark.repository.user";
    public static final String PASSWORD_SETTING = "shark.repository.password";

    private static final String OBJECT_ID_SEQUENCE = "shark_object_id";
    private static final String XPDL_DATA_CNT_SEQUENCE = "shark_xpdl_data_cnt";
    private static final String XPDL_HISTORY_DATA_CNT_SEQUENCE = "shark_xpdl_history_data_cnt";

    private SessionFactory sessionFactory;

    public SessionFactory buildSessionFactory(HibernateConfigBundle configBundle) {
        String database = System.getProperty(DATABASE_SETTING, "h2");
        String configPath = configBundle.getConfigPath(database);
        if (configPath == null) {
            throw new IllegalArgumentException(String.format("No hibernate configuration for database %s", database));
        }
        StandardServiceRegistryBuilder registryBuilder = new StandardServiceRegistryBuilder().configure(configPath);
        applySetting(registryBuilder, AvailableSettings.URL, URL_SETTING);
        applySetting(registryBuilder, AvailableSettings.USER, USER_SETTING);
        applySetting(registryBuilder, AvailableSettings.PASS, PASSWORD_SETTING);
        StandardServiceRegistry registry = registryBuilder.build();
        try {
            Metadata metadata = new MetadataSources(registry).buildMetadata();
            Namespace namespace = metadata.getDatabase().getDefaultNamespace();
            for (String sequence : new String[]{OBJECT_ID_SEQUENCE, XPDL_DATA_CNT_SEQUENCE, XPDL_HISTORY_DATA_CNT_SEQUENCE}) {
                namespace.createSequence(Identifier.toIdentifier(sequence), 1, 1);
            }
            sessionFactory = metadata.buildSessionFactory();
            return sessionFactory;
        } catch (RuntimeException e) {
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }

    private static void applySetting(StandardServiceRegistryBuilder registryBuilder, String name, String setting) {
        String value = System.getProperty(setting);
        if (value != null) {
            registryBuilder.applySetting(name, value);
        }
    }

    public HibernateTransaction createHibernateTransaction(SessionFactory sessionFactory) {
        Session session = sessionFactory.openSession();
        return new HibernateTransaction(session, session.beginTransaction());
    }

    public BigDecimal allocateObjectId() throws ObjectIdAllocatorException {
        try {
            return nextValue(OBJECT_ID_SEQUENCE);
        } catch (RuntimeException e) {
            throw new ObjectIdAllocatorException("Failed to allocate object id", e);
        }
    }

    public BigDecimal allocateNextXpdlDataCnt() throws CounterAllocatorException {
        try {
            return nextValue(XPDL_DATA_CNT_SEQUENCE);
        } catch (RuntimeException e) {
            throw new CounterAllocatorException("Failed to allocate XPDL data counter", e);
        }
    }

    public BigDecimal allocateNextXpdlHistoryDataCnt() throws CounterAllocatorException {
        try {
            return nextValue(XPDL_HISTORY_DATA_CNT_SEQUENCE);
        } catch (RuntimeException e) {
            throw new CounterAllocatorException("Failed to allocate XPDL history data counter", e);
        }
    }

    /**
     * Takes the sequence's next value in a session of its own, so that it stays taken whether the
     * caller's transaction commits or not.
     */
    private BigDecimal nextValue(String sequence) {
        String sql = ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect()
                .getSequenceNextValString(sequence);
        try (Session session = sessionFactory.openSession()) {
            Transaction transaction = session.beginTransaction();
            Object value = session.createNativeQuery(sql).uniqueResult();
            transaction.commit();
            return new BigDecimal(value.toString());
        }
    }
}
