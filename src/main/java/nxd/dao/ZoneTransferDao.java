/*
 * Maintains the zone_transfer table of domain and IPv4 address pairs, and tests a stored pair by
 * attempting a zone transfer from that address. insert sanitizes and validates before writing, and
 * insert and delete refresh the "zone_transfer" cache only after the write succeeds. Connections
 * are closed here by explicit close() calls or by passing them to updateAndClose.
 */
package nxd.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import nxd.data.ZoneTransferData;
import dns.resolver.HostResolver;
import app.file.Database;
import app.file.StringUtil;
import app.file.LibNet;
import app.file.DbQuery;

import org.xbill.DNS.ZoneTransferException;

/**
 * ZoneTransferDao.java
 *
 * Access zone_transfer table.
 */


public class ZoneTransferDao extends FirstDao {

    /**
     * A row needs a non-empty domain and an ip that LibNet.isIpv4 accepts; no duplicate check is
     * made.
     */
    private boolean checkData(ZoneTransferData data) {
        if(StringUtil.isEmpty(data.domain)) {
            logger.error("ZTDcP, Domain missing!");
            return false;
        }

        if(!LibNet.isIpv4(data.ip)) {
            logger.error("ZTDcP, Not a valid IP!");
            return false;
        }

        return true;
    }

    public int selectCount() {
        Database conn = DaoUtil.getDbConfig();

        int count = conn.queryInt("select count(*) from zone_transfer");

        conn.close();

        return count;
    }

    /**
     * Each row copies only id, domain and ip; the query and the connection are closed after the
     * loop ends.
     */
    public List<ZoneTransferData> selectList() {
        Database conn = DaoUtil.getDbConfig();

        List<ZoneTransferData> list = new ArrayList<>();

        String sql = "select * from zone_transfer order by domain";

        DbQuery qr = conn.query(sql);
        while (qr.next()) {
            ZoneTransferData data = new ZoneTransferData();

            data.id = qr.getInt("id");
            data.domain = qr.getString("domain");
            data.ip = qr.getString("ip");
            list.add(data);
        }

        qr.close();
        conn.close();

        return list;
    } //selectList

    /**
     * On a failed delete the method returns false and the cache is not refreshed.
     */
    public boolean delete(int id) {
        Database conn= DaoUtil.getDbConfig();

        Object[] prpVal = new Object[1];
        prpVal[0] = id;

        String sql = "delete from zone_transfer where id = ?";
        if(!conn.updateAndClose(sql, prpVal))
        {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("zone_transfer");

        return true;
    }

    public boolean insert(ZoneTransferData data) {
        data.sanitize();

        if(!checkData(data)) return false;

        String sql = "insert into zone_transfer(domain, ip) values(?, ?)";

        Object[] prpVal = new Object[2];
        prpVal[0] = data.domain;
        prpVal[1] = data.ip;

        Database conn = DaoUtil.getDbConfig();

        if (!conn.updateAndClose(sql, prpVal)) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("zone_transfer");

        return true;
    }

    @SneakyThrows
    public void test(int id) {
        Database conn = DaoUtil.getDbConfig();

        String sql = "select * from zone_transfer where id = ?";

        DbQuery qr = conn.openQuery(sql, new Object[] {id});
        if (qr == null) {
            conn.close();
            throw(new Exception("ZoneTransferDao.test, No zone transfer of id " + id + "!"));
        }

        // Domain and ip are read and the connection is closed before the network call, so no
        // database connection is held during the transfer.
        String domain = qr.getString("domain");
        String ip = qr.getString("ip");

        qr.close();
        conn.close();

        // Each failure is rethrown with a message chosen by type: IOException as a connection
        // error and ZoneTransferException as a transfer error. The general Exception catch must
        // stay last, because it would also match both of the others.
        try {
            HostResolver.transfer(domain, ip);
        }
        catch (IOException e) {
            throw(new Exception("ZoneTransferDao.test, Conneciton error! - " + e.toString()));
        }
        catch (ZoneTransferException e) {
            throw(new Exception("ZoneTransferDao.test, Error while transfer! - " + e.toString()));
        }
        catch (Exception e) {
            throw(new Exception("ZoneTransferDao.test, Zone transfer error! - " + e.toString()));
        }
    }
}
