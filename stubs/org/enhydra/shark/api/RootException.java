// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api;

/**
 * Base of the host's checked exceptions.
 */
public class RootException extends Exception {

    public RootException(String message, Throwable cause) {
        super(message, cause);
    }
}
