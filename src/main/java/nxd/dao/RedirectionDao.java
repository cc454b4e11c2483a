/*
 * Manages the redirection table of source-to-destination pairs: counting, listing ordered by src,
 * deleting by id and inserting validated pairs. Each successful write refreshes the redirection
 * cache, and each failure is logged and returns false.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.RedirectionData;
import app.file.Database;
import app.file.StringUtil;
import app.file.DbQuery;

public class RedirectionDao extends FirstDao {

    public int selectCount() {
        Database db = DaoUtil.getDbConfig();

        int rc = db.queryInt("select count(*) from redirection");
        db.close();

        return rc;
    }

    public List<RedirectionData> selectList() {
        Database db = DaoUtil.getDbConfig();
        List<RedirectionData> ret = new ArrayList<RedirectionData>();

        // Rows are sorted by src, so the list follows the source text, not insertion order.
        DbQuery q = db.query("select * from redirection order by src");
        while (q.next()) {
            RedirectionData data = new RedirectionData();
            data.id = q.getInt("id");

            data.src = q.getString("src");
            data.dst = q.getString("dst");

            ret.add(data);
        }
        q.close();
        db.close();

        return ret;
    }

    public boolean delete(int id) {
        String sql = "delete from redirection where id = ?";
        boolean affected = DaoUtil.getDbConfig().updateAndClose(sql, id);
        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("redirection");
        return true;
    }

    private boolean validate(RedirectionData in) {
        if (StringUtil.isEmpty(in.src)) {
            logger.error("RDcP, Source domain missing!");
            return false;
        }

        if (StringUtil.isEmpty(in.dst) || in.dst.indexOf('.') == -1) {
            logger.error("RDcP, Invalid destination IP or domain!");
            return false;
        }

        return true;
    }

    public boolean insert(RedirectionData data) {
        // Sanitizing first means validation checks the cleaned src and dst.
        data.sanitize();

        if (!validate(data)) return false;

        // Only src and dst are inserted; the id is left to the table.
        String sql = "insert into redirection(src, dst) values(?, ?)";
        boolean affected = DaoUtil.getDbConfig().updateAndClose(sql, data.src, data.dst);
        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("redirection");
        return true;
    }
}
