// Stand-in for the host's API type of the same name; the host itself is not to be had here.
package org.enhydra.shark.api.internal.working;

/**
 * Services the host hands to a plug-in in configure, here only its log.
 */
public interface CallbackUtilities {

    void info(String message);
}
