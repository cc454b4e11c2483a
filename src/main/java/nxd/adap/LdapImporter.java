package nxd.adap;

import java.util.HashMap;
import java.util.Map;

import admin.DbManager;
import admin.Paths;
import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;
import nxd.listener.LocalTalkie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports users and groups of each AD/LDAP server whose period (minutes) is set, and does single
 * imports on demand (importLdap).
 */
public class LdapImporter extends Thread {

    private Logger logger                   = null;
    // ldap id -> time of the last scheduled import (epoch seconds)
    private Map<Integer, Long> lastImport   = new HashMap<>();

    public LdapImporter() {
        setName("LdapImporter");
        logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public void run() {
        // Checks once a minute, so an import can start up to a minute after its period ends.
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            }
            catch (InterruptedException ex) {
                // An interrupt is the only way to end the thread.
                return;
            }

            try {
                importDue();
            }
            catch (Exception ex) {
                logger.error("LdapImporter.run, {}", ex.toString());
            }
        }
    }

    /**
     * One scheduled pass: imports every server whose period has elapsed since its last import.
     */
    public void importDue() {
        Map<Integer, Integer> periods = new HashMap<>();
        try (Database db = DbManager.getInstance().getConfigSession();
                DbQuery q = db.query("select id, period from ldap where ldap_type in (1, 2) and period > 0")) {
            while (q.next()) {
                periods.put(q.getInt("id"), q.getInt("period"));
            }
        }

        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<Integer, Integer> e : periods.entrySet()) {
            Long last = lastImport.get(e.getKey());
            // Period is in minutes, time in seconds: period 30 waits 1800 s. A server without an
            // entry is imported on the first pass.
            if (last == null || now - last >= e.getValue() * 60L) {
                // Stamped before the import runs, so a failed import still waits a full period
                // before the next try.
                lastImport.put(e.getKey(), now);
                importLdap(e.getKey());
            }
        }
    }

    /**
     * Imports one server now. Returns the path of the file holding the result summary, or null on
     * failure.
     */
    public String importLdap(int ldapId) {
        LdapConnection conn = new LdapConnection(ldapId);
        if (!conn.connect()) {
            logger.error("LdapImporter.importLdap, {}", conn.getLastError());
            return null;
        }

        AdapImporter importer = new AdapImporter(conn);
        boolean ok;
        try {
            ok = importer.doImport();
        }
        finally {
            // Disconnects even when doImport throws.
            conn.disconnect();
        }
        if (!ok) {
            return null;
        }

        String summary = importer.stats.summary();
        logger.info("LdapImporter.importLdap, {}, {}", conn.getSettings().host, summary);

        // the running server reloads users and groups
        if (importer.stats.total() > 0) {
            LocalTalkie.getInstance().notifyTableUpdate("user");
        }

        // One file per ldap id, overwritten by each import.
        String path = Paths.wwwDir + "/ldap-import-" + ldapId + ".txt";
        FileUtil.writeText(path, summary);
        return path;
    }
}
