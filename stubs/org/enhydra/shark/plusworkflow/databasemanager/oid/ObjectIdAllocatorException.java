// Stand-in for the engine's type of the same name; the engine itself is not to be had here.
package org.enhydra.shark.plusworkflow.databasemanager.oid;

/**
 * The engine could not hand out an object id.
 */
public class ObjectIdAllocatorException extends Exception {

    public ObjectIdAllocatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
