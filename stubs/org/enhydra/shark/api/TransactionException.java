// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api;

/**
 * Failure to commit, roll back or release a transaction.
 */
public class TransactionException extends RootException {

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
