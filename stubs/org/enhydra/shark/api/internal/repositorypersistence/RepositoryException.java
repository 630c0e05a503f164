// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api.internal.repositorypersistence;

import org.enhydra.shark.api.RootException;

/**
 * Failure of a repository persistence job.
 */
public class RepositoryException extends RootException {

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
