// Stand-in for the workflow engine's manager; the engine itself is not to be had here.
package org.enhydra.shark;

import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;

/**
 * The one running engine, holding the one database manager that its plug-ins share.
 */
public final class SharkEngineManager {

    private static final SharkEngineManager INSTANCE = new SharkEngineManager();

    private final HibernateDatabaseManager hibernateDatabaseManager = new HibernateDatabaseManager();

    public static SharkEngineManager getInstance() {
        return INSTANCE;
    }

    public HibernateDatabaseManager getHibernateDatabaseManager() {
        return hibernateDatabaseManager;
    }
}
