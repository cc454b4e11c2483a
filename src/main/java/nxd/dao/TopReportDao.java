/*
 * Builds top-N ranking reports for one time window, each holding two charts of the same ranking:
 * chart1 from the log table and chart2 from the block table. Each report method sums cnt per id
 * over [stime, etime), orders by the sum descending, keeps the first top rows, and turns each id
 * into a display name with lookupName. The window and userId are fixed in the constructor and feed
 * both the SQL and the cache key, so a repeat call with the same top returns the cached
 * ReportChartData without touching the database. Each uncached call opens one traffic connection
 * for its two queries and closes it explicitly after both.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import app.file.Database;
import app.file.DbQuery;
import app.maintenance.EntryWriter;

class TopReportDao extends FirstDao {

    /**
     * stime and etime bound a half-open window (ctime >= stime and ctime < etime) and are placed
     * into the SQL as quoted literals; both also go into every cache key through makeKw.
     */
    public String stime = "";
    public String etime = "";
    public String user = "";
    /**
     * A userId above 0 narrows the domain and category queries to that user, while 0 keeps all
     * users; every report also prefixes its cache key with it.
     */
    public int userId = 0;

    /**
     * Created once per DAO in the constructor, so all four report methods look up and store
     * through the same ReportCache object.
     */
    ReportCache reportCache = null;

    public TopReportDao(String stime, String etime, String user, int userId) {
        this.stime = stime;
        this.etime = etime;
        this.user = user;
        this.userId = userId;
        this.reportCache = new ReportCache();
    }

    // resolves an id to its name from the matching log_<dbName> table
    private String lookupName(String dbName, int id) {
        String ret = "";
        try (Database db = DaoUtil.getDbTraffic()) {
            // dbName serves as both the selected column and the table suffix, so
            // lookupName("domain", 12) runs "select domain from log_domain where id = ? limit 1"
            // with 12 bound as a parameter; try-with-resources closes the connection when the
            // lookup ends.
            String sql = String.format("select %s from log_%s where id = ? limit 1", dbName, dbName);
            ret = db.queryString(sql, new Object[]{id});
        } 
        return ret;
    }

    public ReportChartData getDomainTop(int top) {
        // With userId 3 and top 10 the partial key is "3_domain_top10", which makeKw then combines
        // with the window, so different top values or windows are cached separately.
        String _keyword = userId + "_domain_top" + top;
        String keyword = reportCache.makeKw(stime, etime, _keyword);
        ReportChartData ret = reportCache.getChart(keyword);
        if (ret != null)
            return ret;
        
        ret = new ReportChartData();

        Database db = DaoUtil.getDbTraffic();         
        {  
            // With userId 7 and top 5 this ends as "... where ctime >= '<stime>' and ctime <
            // '<etime>' and user_id = 7 group by domain_id order by cnt desc limit 5".
            String sql = "select domain_id, sum(cnt) cnt from log" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            if (userId > 0)
                sql = sql + " and user_id = " + userId;
            sql = sql + " group by domain_id order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            // Rows arrive highest sum first, so the entries keep that order; the sum is read as a
            // string and passed to the chart unconverted.
            EntryWriter chart = new EntryWriter();    
            while (q.next()) {
                int id = q.getInt("domain_id");
                String cnt = q.getString("cnt");
                // Every row costs one more query on its own connection through lookupName, opened
                // while db is still open, so a top of 50 means up to 50 extra lookups per chart.
                chart.addEntry(lookupName("domain", id), cnt);
            }
            q.close();
            ret.chart1 = chart.toString();
        }

        {     
            // Repeats the ranking above with the same filters over the block table, and its result
            // goes into chart2.
            String sql = "select domain_id, sum(cnt) cnt from block" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            if (userId > 0)
                sql = sql + " and user_id = " + userId;
            sql = sql + " group by domain_id order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter();  
            while (q.next()) {
                int id = q.getInt("domain_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("domain", id), cnt);
            }
            q.close();
            ret.chart2 = chart.toString();
        }
        db.close();

        // The result is stored only after both charts are built, so a failure partway never leaves
        // a half-filled report in the cache.
        reportCache.addCache(keyword, ret);
        return ret;
    }   

    public ReportChartData getCategoryTop(int top) {
        String _keyword = userId + "_category_top" + top;
        String keyword = reportCache.makeKw(stime, etime, _keyword);
        ReportChartData ret = reportCache.getChart(keyword);
        if (ret != null)
            return ret;

        ret = new ReportChartData();

        Database db = DaoUtil.getDbTraffic(); 
        {  
            // first_catid is aliased to category_id, which is the column name the loop below
            // reads; the names come from log_category.
            String sql =  "select first_catid as category_id, sum(cnt) cnt from log" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            if (userId > 0)
                sql = sql + " and user_id = " + userId;
            sql = sql + " group by first_catid order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter(); 
            while (q.next()) {
                int id = q.getInt("category_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("category", id), cnt);
            }
            q.close();
            ret.chart1 = chart.toString();
        }
        {  
            String sql =  "select first_catid as category_id, sum(cnt) cnt from block" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            if (userId > 0)
                sql = sql + " and user_id = " + userId;
            sql = sql + " group by first_catid order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter(); 
            while (q.next()) {
                int id = q.getInt("category_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("category", id), cnt);
            }
            q.close();
            ret.chart2 = chart.toString();
        } 
        db.close();

        reportCache.addCache(keyword, ret);
        return ret;
    } 

    /**
     * Unlike the domain and category reports, this one never filters on userId, yet the key still
     * starts with it, so each userId caches its own copy of the same all-user ranking.
     */
    public ReportChartData getUserTop(int top) {
        String _keyword = userId + "_user_top" + top;
        String keyword = reportCache.makeKw(stime, etime, _keyword);
        ReportChartData ret = reportCache.getChart(keyword);
        if (ret != null)
            return ret;
        
        ret = new ReportChartData();

        Database db = DaoUtil.getDbTraffic();         
        {  
            String sql = "select user_id, sum(cnt) cnt from log" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            sql = sql + " group by user_id order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter();    
            while (q.next()) {
                int id = q.getInt("user_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("user", id), cnt);
            }
            q.close();
            ret.chart1 = chart.toString();
        }

        {     
            String sql = "select user_id, sum(cnt) cnt from block" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            sql = sql + " group by user_id order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter();  
            while (q.next()) {
                int id = q.getInt("user_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("user", id), cnt);
            }
            q.close();
            ret.chart2 = chart.toString();
        }
        db.close();

        reportCache.addCache(keyword, ret);
        return ret;
    } 

    /**
     * Like getUserTop it ranks over all users; ids come from clt_ip_id and names from log_clt_ip.
     */
    public ReportChartData getCltIpTop(int top) {
        String _keyword = userId + "_clt_ip_top" + top;
        String keyword = reportCache.makeKw(stime, etime, _keyword);
        ReportChartData ret = reportCache.getChart(keyword);
        if (ret != null)
            return ret;

        ret = new ReportChartData();

        Database db = DaoUtil.getDbTraffic();         
        {  
            String sql = "select clt_ip_id, sum(cnt) cnt from log" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            sql = sql + " group by clt_ip_id order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter();    
            while (q.next()) {
                int id = q.getInt("clt_ip_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("clt_ip", id), cnt);
            }
            q.close();
            ret.chart1 = chart.toString();
        }

        {     
            String sql = "select clt_ip_id, sum(cnt) cnt from block" +
                String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
            sql = sql + " group by clt_ip_id order by cnt desc limit " + top;
            DbQuery q = db.query(sql);
            EntryWriter chart = new EntryWriter();  
            while (q.next()) {
                int id = q.getInt("clt_ip_id");
                String cnt = q.getString("cnt");
                chart.addEntry(lookupName("clt_ip", id), cnt);
            }
            q.close();
            ret.chart2 = chart.toString();
        }
        db.close();

        reportCache.addCache(keyword, ret);
        return ret;
    }     
}
