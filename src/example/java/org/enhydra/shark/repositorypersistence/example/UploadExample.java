package org.enhydra.shark.repositorypersistence.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryPersistenceManager;

/**
 * Does the host's part, and no more: configures the plug-in, uploads the XPDL file named on the
 * command line under the package id given there, and prints what the plug-in gives back. The
 * example parses no package, so it stores an empty serialized form with class version 0.
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: UploadExample <xpdl file> <package id>");
            System.exit(2);
        }
        byte[] xpdl = Files.readAllBytes(Paths.get(args[0]));
        String xpdlId = args[1];

        HibernateRepositoryPersistenceManager manager = new HibernateRepositoryPersistenceManager();
        manager.configure(message -> System.out.println("info: " + message));
        RepositoryTransaction t = manager.createTransaction();
        try {
            String version = manager.getNextVersion(t, xpdlId);
            manager.uploadXPDL(t, xpdlId, xpdl, new byte[0], 0L);
            System.out.println("uploaded " + xpdlId + " as version " + version);
            System.out.println("current version: " + manager.getCurrentVersion(t, xpdlId));
            System.out.println("next version: " + manager.getNextVersion(t, xpdlId));
            System.out.println("content of version " + version + ":");
            System.out.println(new String(manager.getXPDL(t, xpdlId, version), StandardCharsets.UTF_8));
            t.commit();
        } catch (Exception e) {
            t.rollback();
            throw e;
        } finally {
            t.release();
        }
    }
}
