// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api;

/**
 * The transaction through which the host commits, rolls back and releases a plug-in's work.
 */
public interface RepositoryTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;
}
