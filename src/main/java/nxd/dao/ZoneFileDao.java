/*
 * Reads and writes rows of the zone_file table, each holding a domain, its zone text, three bypass
 * flags and a description. Every read maps result rows through fillData. insert builds the zone
 * text from a template file chosen by the domain's suffix and stamps a serial into it before
 * storing it. update first passes the submitted zone text to ZoneChecker through testZone and
 * stops if a message comes back. Each successful insert, update or delete is followed by a refresh
 * of the "zone_file" cache, and each method opens its own connection from DaoUtil.getDbConfig.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.file.DateUtil;
import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;
import app.file.StringUtil;
import admin.Paths;
import nxd.data.ZoneFileData;
import nxd.resolver.ZoneChecker;

/**
 * ZoneFileDao.java
 *
 * Access zone_file table.
 */


public class ZoneFileDao extends FirstDao {

    public int selectCount() {
        try (Database conn = DaoUtil.getDbConfig()) {
            return conn.queryInt("select count(*) from zone_file");
        }
    } //selectCount

    /**
     * Copies the row the cursor of qr currently points at into a new ZoneFileData, so the caller
     * must position qr first; the bypass columns come back as strings and are turned into booleans
     * by StringUtil.toBoolean.
     */
    public ZoneFileData fillData(DbQuery qr) {
        ZoneFileData data = new ZoneFileData();

        data.id = qr.getInt("id");
        data.domain = qr.getString("domain");
        data.zone = qr.getString("zone");
        data.bypassAuth = StringUtil.toBoolean(qr.getString("bypass_auth"));
        data.bypassFilter = StringUtil.toBoolean(qr.getString("bypass_filter"));
        data.bypassLog = StringUtil.toBoolean(qr.getString("bypass_log"));
        data.description = qr.getString("description");

        return data;
    }

    public List<ZoneFileData> selectList() {
        List<ZoneFileData> list = new ArrayList<>();

        String sql = "select * from zone_file order by domain";

        try (Database conn = DaoUtil.getDbConfig()) {
            try (DbQuery qr = conn.query(sql)) {
                while (qr.next()) {
                    list.add(fillData(qr));
                }
            }
        }

        return list;
    } //selectList

    /**
     * Returns null when openQuery gives null, treating that as no row for this id; otherwise
     * fillData reads qr as returned, with no next() call in between.
     */
    public ZoneFileData selectOne(int id) {
        ZoneFileData data = null;

        String sql = "select * from zone_file where id = ?";

        Object[] prpVal = new Object[1];
        prpVal[0] = id;

        try (Database conn = DaoUtil.getDbConfig()) {
            try (DbQuery qr = conn.openQuery(sql, prpVal)) {
                // A null resource in try-with-resources is simply not closed, so the null case
                // needs no separate cleanup.
                if (qr != null) {
                    data = fillData(qr);
                }
            }
        }

        return data;
    }

    /**
     * The connection is handed to updateAndClose and not closed here; on failure the method logs,
     * returns false and skips the cache refresh.
     */
    public boolean delete(int id) {
        Database conn= DaoUtil.getDbConfig();

        Object[] prpVal = new Object[1];
        prpVal[0] = id;

        String sql = "delete from zone_file where id = ?";
        if(!conn.updateAndClose(sql, prpVal))
        {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("zone_file");

        return true;
    }

    /**
     * Only insert calls this check: the domain must be non-empty and must not already be reported
     * as present by ParamChecker.isDupZoneFile.
     */
    private boolean checkData(ZoneFileData data) {
        if(StringUtil.isEmpty(data.domain)) {
            logger.error("ZFDcP, Domain missing!");
            return false;
        }

        if(ParamChecker.isDupZoneFile(data.domain)) {
            logger.error("ZFDcP, ZoneFile already exists!");
            return false;
        }

        return true;
    }

    /**
     * Sanitizes and validates first, so a rejected domain never causes a template file to be read.
     */
    public boolean insert(ZoneFileData data) {
        data.sanitize();

        if(!checkData(data)) return false;

        String zone = "";
        // Reverse zones, such as a domain ending in "in-addr.arpa", take the reverse template
        // unchanged; any other domain takes the primary template with every match of "example.com"
        // replaced by the new domain.
        if(data.domain.endsWith(".arpa")) {
            zone = FileUtil.readText(Paths.tplDir + "/reverse-zone.txt");
        }
        else {
            zone = FileUtil.readText(Paths.tplDir + "/primary-zone.txt");
            zone = zone.replaceAll("example.com", data.domain);
        }

        // The literal digits 01 follow the date in the pattern, so a newly inserted zone starts at
        // revision 01 of the current day.
        String serial = DateUtil.formatNow("yyyyMMdd01");

        // The braces are escaped because replaceAll takes a regular expression; every "#{serial}"
        // placeholder in the template is replaced.
        zone = zone.replaceAll("#\\{serial\\}", serial);

        // Only domain, zone and description are written; the bypass columns get whatever values
        // the table supplies, and update is the only place that sets them.
        String sql = "insert into zone_file(domain, zone, description) values(?, ?, ?)";

        Object[] prpVal = new Object[3];
        prpVal[0] = data.domain;
        prpVal[1] = zone;
        prpVal[2] = data.description;

        Database conn= DaoUtil.getDbConfig();

        if(!conn.updateAndClose(sql, prpVal))
        {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("zone_file");

        return true;
    }

    /**
     * Returns normally when ZoneChecker returns an empty result; any non-empty result becomes the
     * message of the thrown Exception.
     */
    public void testZone(ZoneFileData data) throws Exception {
        String result = ZoneChecker.check(data.domain, data.zone);
        if(!StringUtil.isEmpty(result)) {
            throw(new Exception(result));
        }

        return;
    }

    /**
     * A zone rejected by testZone is logged and false is returned before any database work. The
     * domain is not in the SET list, so a row keeps the domain it was inserted with.
     */
    public boolean update(ZoneFileData data) {
        data.sanitize();

        try {
            testZone(data);
        }
        catch (Exception e) {
            logger.error("AdminDao.update, " + e.toString());
            return false;
        }

        String sql = "update zone_file set zone = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, description = ?" +
                " where id = ?";

        Object[] prpVal = new Object[6];
        prpVal[0] = data.zone;
        prpVal[1] = StringUtil.toDbBoolean(data.bypassAuth);
        prpVal[2] = StringUtil.toDbBoolean(data.bypassFilter);
        prpVal[3] = StringUtil.toDbBoolean(data.bypassLog);
        prpVal[4] = data.description;
        prpVal[5] = data.id;

        Database conn = DaoUtil.getDbConfig();

        if (!conn.updateAndClose(sql, prpVal)) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("zone_file");

        return true;
    }
}
