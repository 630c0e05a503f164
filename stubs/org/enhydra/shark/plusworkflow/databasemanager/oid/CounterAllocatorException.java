// Stand-in for the engine's type of the same name; the engine itself is not to be had here.
package org.enhydra.shark.plusworkflow.databasemanager.oid;

/**
 * The engine could not hand out the next number of a counter.
 */
public class CounterAllocatorException extends Exception {

    public CounterAllocatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
