/*
 * Adapts a Hibernate session and transaction, read from a HibernateTransaction at construction, to
 * the RepositoryTransaction interface. Commit and rollback delegate to the Hibernate transaction
 * and rewrap any Exception as a TransactionException that keeps the cause, while release closes
 * the session.
 */
package org.enhydra.shark.repositorypersistence;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateTransaction;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateRepositoryTransaction implements RepositoryTransaction {

    private final Session session;
    private final Transaction transaction;

    /**
     * Reads the session and transaction once, so this object keeps using that pair for its whole
     * life.
     */
    public HibernateRepositoryTransaction(HibernateTransaction transaction) {
        this.session = transaction.getSession();
        this.transaction = transaction.getTransaction();
    }

    public Session getSession() {
        return session;
    }

    public Transaction getHibernateTransaction() {
        return transaction;
    }

    public void commit() throws TransactionException {
        try {
            transaction.commit();
        } catch (Exception e) {
            throw new TransactionException("Failed to commit hibernate shark transaction", e);
        }
    }

    public void rollback() throws TransactionException {
        try {
            transaction.rollback();
        } catch (Exception e) {
            throw new TransactionException("Failed to rollback hibernate shark transaction", e);
        }
    }

    /**
     * Returns quietly when the session is already closed, so a repeated release call does not
     * throw.
     */
    public void release() throws TransactionException {
        if (!session.isOpen()) {
            return;
        }
        try {
            session.close();
        } catch (Exception e) {
            throw new TransactionException("Failed to close hibernate shark session", e);
        }
    }
}
