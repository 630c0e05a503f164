// Stand-in for the engine's type of the same name; the engine itself is not to be had here.
package org.enhydra.shark.plusworkflow.databasemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * A plug-in's Hibernate configuration resources, one per database the engine runs on, keyed by
 * the database's name: psql, mssql, oracle or h2.
 */
public class HibernateConfigBundle {

    private final Map<String, String> configPaths;

    private HibernateConfigBundle(Map<String, String> configPaths) {
        this.configPaths = configPaths;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration resource for the named database, or null when the bundle has none.
     */
    public String getConfigPath(String database) {
        return configPaths.get(database);
    }

    public static class Builder {

        private final Map<String, String> configPaths = new HashMap<>();

        public Builder postgresConfigPath(String path) {
            configPaths.put("psql", path);
            return this;
        }

        public Builder mssqlConfigPath(String path) {
            configPaths.put("mssql", path);
            return this;
        }

        public Builder oracleConfigPath(String path) {
            configPaths.put("oracle", path);
            return this;
        }

        public Builder h2ConfigPath(String path) {
            configPaths.put("h2", path);
            return this;
        }

        public HibernateConfigBundle build() {
            return new HibernateConfigBundle(new HashMap<>(configPaths));
        }
    }
}
