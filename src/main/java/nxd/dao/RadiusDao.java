/*
 * Loads and saves the single-row radius settings, refreshing the radius cache after a successful
 * update.
 */
package nxd.dao;

import nxd.data.RadiusData;
import app.file.Database;
import app.file.DbQuery;

public class RadiusDao extends FirstDao {
    public RadiusData selectOne() {
        RadiusData data = new RadiusData();
        Database db = DaoUtil.getDbConfig();

        DbQuery q = db.openQuery("select * from radius");

        data.radiusAcctPort = q.getInt("radius_acct_port");
        data.radiusSharedSecret = q.getString("radius_shared_secret");
        // The three boolean columns use getBoolean, not the getFlag of the policy DAOs. update
        // binds them as plain booleans without boolToStr, so reads and writes keep the same form.
        data.radiusEnableLogout = q.getBoolean("radius_enable_logout");
        data.useRadius = q.getBoolean("use_radius");
        data.radiusLocalDomain = q.getString("radius_local_domain");
        data.radiusGrpId = q.getInt("radius_grp_id");
        data.radiusAddNew = q.getBoolean("radius_add_new");

        q.close();
        db.close();
        return data;
    }

    public boolean update(RadiusData data) {
        data.sanitize();

        String sql = "update radius set radius_acct_port = ?, radius_shared_secret = ?";
        sql += ", radius_enable_logout = ?, use_radius = ?, radius_local_domain = ?, radius_grp_id = ?, radius_add_new = ?";
        // All seven columns, including the shared secret, are written in one statement with no
        // where clause. The argument order must match the placeholders.
        boolean affected = DaoUtil.getDbConfig().updateAndClose(
            sql,
            data.radiusAcctPort, data.radiusSharedSecret,
            data.radiusEnableLogout, data.useRadius, data.radiusLocalDomain, data.radiusGrpId, data.radiusAddNew
        );
        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("radius");
        return true;
    }
}
