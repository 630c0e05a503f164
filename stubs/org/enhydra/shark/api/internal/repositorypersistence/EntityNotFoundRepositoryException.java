// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api.internal.repositorypersistence;

/**
 * The package, or the version of it, that a job names is not in the repository.
 */
public class EntityNotFoundRepositoryException extends RepositoryException {

    public EntityNotFoundRepositoryException(String message) {
        super(message, null);
    }
}
