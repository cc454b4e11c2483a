/*
 * Manages a table of domain-to-category entries. It searches, counts, pages, adds and deletes
 * rows, and moves the whole table to and from a zipped text file of "domain,category" lines.
 * Search criteria gather in the inherited searchOption: addKw sets the first keyword, and
 * selectCount and selectList turn it into a where clause. On a master node, insert and delete also
 * record a cluster sync entry. exportFile first merges classified domains from the config database
 * and then writes and zips the table; the import methods read a zip or a plain text file line by
 * line, and importFile clears the data cache when it stored anything.
 */
package nxd.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import admin.AppConfig;
import admin.Paths;
import app.file.Database;
import app.file.DbQuery;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;
import app.maintenance.DateFormats;
import app.maintenance.JahaslistUpdater;
import app.maintenance.ZipUtils;
import app.monitor.ClusterSyncTask;
import nxd.data.CategoryDomainData;
import nxd.data.JahaslistData;
import nxd.listener.LocalTalkie;

public class JahaslistDao extends FirstDao {
    
    @Override
    public void addKw(final String kw) {
        // Only the first keyword counts; later calls are ignored while an option is already set.
        if (super.searchOption.size() > 0) {
            return;
        }
        
        // A "__" prefix switches from POST_LIKE to LIKE matching, e.g. "__example.com" adds domain
        // "example.com" with LIKE, while "example.com" alone uses POST_LIKE.
        if (kw.startsWith("__")) {
            final String domain = kw.replaceFirst("__", "");
            super.searchOption.addKw("domain", domain, SearchOption.LIKE);
        } else {
            super.searchOption.addKw("domain", kw, SearchOption.POST_LIKE);
        }
    }
    
    /**
     * Joins all search options with OR, or gives an empty string when there are none, so callers
     * can append the result straight after the table name.
     */
    private String buildWhereClause() {
        String where = super.searchOption.toSql(SearchOption.OR);
        if (StringUtil.isEmpty(where)) {
            where = "";
        } else {
            where = " where " + where;
        }
        return where;
    }

    @Override
    public int selectCount() {
        final String whereClause = this.buildWhereClause();
        
        int count = 0;
        // With no keyword the clause is empty and every row is counted, unlike selectList, which
        // then returns nothing.
        final String sql = "select count(*) from domain_jahas" + whereClause;
        try (final Database db = DaoUtil.getDbJahaslistMaster()) {
            count = db.queryInt(sql);
        }
        return count;
    }

    /**
     * The category column is read as text and converted to an int, matching insert, which writes
     * the id as a string; the name is then looked up from that id.
     */
    private JahaslistData mapRow(final DbQuery q) {
        final JahaslistData data = new JahaslistData();
        data.id = q.getInt("id");
        data.domain = q.getString("domain");
        
        data.categoryId = StringUtil.toInt(q.getString("category"));
        data.categoryName = DaoUtil.getJahasCategoryName(data.categoryId);
        return data;
    }
    
    @Override
    public List<JahaslistData> selectList() {
        final List<JahaslistData> l = new ArrayList<JahaslistData>();
        
        // Without a keyword the whole table is not listed; an empty list comes back.
        if (super.searchOption.size() == 0) {
            return l;
        }
        
        final String whereClause = this.buildWhereClause();

        final int start = StringUtil.toOffset(super.limit, super.page);
        
        String sql = "select * from domain_jahas" + whereClause;
        // Newest rows (highest id) come first, in the "limit offset, count" form, e.g. offset 40
        // and limit 20 yield the 41st to 60th rows.
        sql += String.format(" order by id desc limit %s, %s", start, super.limit);
        
        try (final Database db = DaoUtil.getDbJahaslistMaster();
                final DbQuery q = db.query(sql)) {
            while (q.next()) {
                l.add(this.mapRow(q));
            }
        }
        return l;
    }
    
    /**
     * The row is read before it is deleted because the sync record needs its domain and category;
     * the sync insert and the delete share one connection.
     */
    @Override
    public boolean delete(final int id) {
        try (final Database db = DaoUtil.getDbJahaslistMaster()) {
            try (final DbQuery q = db.openQuery("select * from domain_jahas where id = ?", 
                    new Object[] { id })) {
                // An id with no row, e.g. one already deleted, has nothing to delete.
                if (q == null) {
                    return true;
                }
                final String domain = q.getString("domain");
                final int categoryId = StringUtil.toInt(q.getString("category"));
                
                // Only a master node writes the sync record, with action value 2 for a delete.
                if (GlobalDao.isMasterNode()) {
                    final String sql = "insert into cluster_sync(domain, category_id, action) values(?, ?, 2)";
                    db.update(sql, new Object[] { domain, categoryId });
                }
            }
            
            
            final String sql = "delete from domain_jahas where id = ?";
            db.update(sql, new Object[] { id });
        }
        
        return true;
    }
    
    @Override
    public boolean deleteAll() {
        String sql = "truncate table domain_jahas";
        try (final Database db = DaoUtil.getDbJahaslistMaster()) {
            db.update(sql);
        }
        return true;
    }

    /**
     * data.domain may hold several domains separated by whitespace, e.g. "a.com *.b.org" stores
     * two rows with the same category. Each domain gets its own connection to the local database,
     * not the master. The merge is keyed on domain, so an existing domain gets the new category.
     * On an exception, false comes back at once and domains stored before it stay stored.
     */
    public boolean insert(final JahaslistData data) {
        data.sanitize();
        
        final String[] domains = data.domain.split("\\s+");
        for (String domain : domains) {
            domain = domain.trim();
            // Domains that fail the wildcard-domain check are logged and skipped, and the loop
            // goes on.
            if (LibNet.isWildcardDomain(domain) == false) {
                logger.info("JDi, Invalid domain! - {}", domain);
                continue;
            }
            
            try (final Database db = DaoUtil.getDbJahaslistLocal()) {
                final String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
                db.update(sql, new Object[] { domain, data.categoryId + "" });
                
                if (GlobalDao.isMasterNode()) {
                    ClusterSyncTask.addDomainSync(db, domain, data.categoryId);
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
    
    public Map<Integer, String> getJahasCategoryMap() {
        return DaoUtil.getJahasCategoryMap();
    }
    
    /**
     * Copies config rows with category_id up to 100 into domain_jahas, only when blacklistType is
     * 5. All rows are read into memory and the config connection is closed before the second
     * connection writes them.
     */
    private void mergeToJahaslist() {
        if (AppConfig.getInstance().blacklistType != 5) {
            // Custom classified domains are merged only when Jahaslist is in use
            logger.info("JahaslistDao.mergeToJahaslist, We don't merge custom classified domains as we are not using Jahaslist!");
            return;
        }
        
        final String sql = "select * from category_domain where category_id <= 100";
        
        final List<CategoryDomainData> domList = new ArrayList<>();
        try (final Database db = DaoUtil.getDbConfig();
                final DbQuery q = db.query(sql)) {
            while (q.next()) {
                final CategoryDomainData data = new CategoryDomainData();
                data.categoryId = q.getInt("category_id");
                data.domain = q.getString("domain");
                
                // Rows whose category has no name are skipped.
                if (StringUtil.isEmpty(DaoUtil.getJahasCategoryName(data.categoryId))) {
                    // The category of Jahaslist might have been deleted
                    continue;
                }
                
                data.domain = data.domain.replaceFirst("^www\\.", "");
                data.domain = data.domain.replaceFirst("^\\*\\.", "");
                
                domList.add(data);
            }
        }

        try (final Database db = DaoUtil.getDbJahaslistMaster()) {
            final String insertSql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
            for (final CategoryDomainData data : domList) {
                if (LibNet.isWildcardDomain(data.domain) == false) {
                    logger.info("JDmTJ, Invalid domain! - {}", data.domain);
                    continue;
                }
                // The merge is keyed on domain, so a domain already present takes the category
                // from the config database.
                db.update(insertSql, new Object[] { data.domain, data.categoryId });
            }
        }
    }
    
    /**
     * Returns the path of the zip in wwwDir, or "" on any failure. The name carries the time to
     * the minute, so two exports in the same minute use the same paths. Lines are
     * "domain,category" sorted by domain, which is the form importFile reads.
     */
    public String exportFile() {
        this.mergeToJahaslist();
        
        final String title = "jahaslist_" + DateUtil.formatNow("yyyyMMddHHmm");
        
        final String txtPath = Paths.wwwDir + "/" + title;
        final String zipPath = Paths.wwwDir + "/" + title + ".nxz";
        
        try (final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(txtPath), "UTF-8"))) {
            final String sql = "select * from domain_jahas order by domain";
            try (final Database db = DaoUtil.getDbJahaslistMaster();
                    final DbQuery q = db.query(sql)) {
                int i = 0;
                while (q.next()) {
                    final String dom = q.getString("domain");
                    final String cat = q.getString("category");
                    
                    // The counter only puts a newline between lines, so the file has no trailing
                    // newline.
                    if (i++ > 0) {
                        bw.write("\n");
                    }
                    bw.write(dom);
                    bw.write(",");
                    bw.write(cat);
                }
            }
                    
            // The lines must be in the file before it is zipped.
            bw.close();
            ZipUtils.zip(txtPath, zipPath, "<zip-password>");
        } catch (Exception e) {
            logger.error("JahaslistDao.exportFile, {}", e.toString());
            return "";
        } finally {
            // Runs on both the success path and the error return, so the unzipped text file never
            // stays behind.
            FileUtil.deleteFile(txtPath);
        }
        
        return zipPath;
    }
    
    /**
     * Defaults: writes to the master database and deletes the text file afterwards.
     */
    public int importFile(final String filePath) {
        return importFile(filePath, false, true);
    }
    
    public int importFile(final String filePath, boolean syncCache) {
        return importFile(filePath, syncCache, true);
    }
    
    /**
     * A ".nxz" input is unzipped first, and the zip is deleted whether or not that works.
     * syncCache picks the local instead of the master database, and check decides whether the text
     * file is deleted at the end. Returns the number of successful merges.
     */
    public int importFile(final String filePath, final boolean syncCache, boolean check) {
        String txtPath = filePath;
        if (filePath.endsWith(".nxz")) {
            try {
                txtPath = ZipUtils.unzip(filePath, "<zip-password>");
            } catch (ZipException e) {
                logger.error("JahaslistDao.importFile, {}", e.toString());
                return 0;
            } finally {
                FileUtil.deleteFile(filePath);
            }
        }
        
        int count = 0;
        
        final Map<Integer, String> categoryMap = DaoUtil.getJahasCategoryMap();
        
        // This first connection is closed again on the first line, because count is still 0 there.
        Database db = null;
        if (syncCache) {
            db = DaoUtil.getDbJahaslistLocal();
        } else {
            db = DaoUtil.getDbJahaslistMaster();
        }

        String domain;
        int categoryId;
        
        final String mergeSql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
        
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(txtPath), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // count holds successful merges, not lines read, so the connection is closed, the
                // thread sleeps 500 ms and a new one opens on the first line and after each
                // 20000th merge. While count stays at such a multiple, for example on skipped
                // lines right after merge 20000, this repeats on every line until the next merge
                // succeeds.
                if (count % 20000 == 0) {
                    if (db != null) {
                        db.close();
                    }
                    
                    StringUtil.sleep(500);
                    
                    if (syncCache) {
                        db = DaoUtil.getDbJahaslistLocal();
                    } else {
                        db = DaoUtil.getDbJahaslistMaster();
                    }
                }
                
                // Lines with other than two fields are skipped, e.g. "a.com,1,x" gives three;
                // "a.com," gives one because split drops trailing empty fields.
                final String[] arr = line.split(",");
                if (arr.length != 2) {
                    continue;
                }
                
                domain = arr[0];
                categoryId = StringUtil.toInt(arr[1]);
                
                if (domain.contains("/")) {
                    logger.debug("JahaslistDao.importFile, Invalid domain = {}", domain);
                    continue;
                }
                
                if (LibNet.isWildcardDomain(domain) == false) {
                    logger.debug("JahaslistDao.importFile, Invalid domain = {}", domain);
                    continue;
                }
                
                // Category ids missing from the map, which is loaded once before the loop, are
                // skipped.
                if (categoryMap.containsKey(categoryId) == false) {
                    continue;
                }
                
                // A line counts only when the update reports success.
                if (db.update(mergeSql, new Object[] { domain, categoryId + "" })) {
                    ++count;
                }
                
                if (count > 0 && count % 1000 == 0) {
                    logger.info("JDiF, Processsing = {}", count);
                }
            }
        } catch (Exception e) {
            // An exception ends the reading; rows merged before it stay, and their count is still
            // returned.
            logger.error("JDiF, {}", e.toString());
        } finally {
            if (check) {
                FileUtil.deleteFile(txtPath);
            }
        }

        if (db != null) {
            db.close();
        }
        
        // The cache is cleared only when at least one row was merged.
        if (count > 0) {
            logger.info("JDiF, Processed data = {}", count);
            LocalTalkie.getInstance().clearDataCache();
        }
        
        return count;
    }
    
    public int importFileNewDomainOnly(final String filePath) {
        return importFileNewDomainOnly(filePath, false);
    }
    
    /**
     * Inserts only domains not yet in the table, so existing domains keep their category; returns
     * the number added. Unlike importFile, this loop has no "/" or wildcard-domain check, counts
     * every line read, and always deletes the text file.
     */
    public int importFileNewDomainOnly(final String filePath, boolean syncCache) {
        String txtPath = filePath;
        if (filePath.endsWith(".nxz")) {
            try {
                txtPath = ZipUtils.unzip(filePath, "<zip-password>");
            } catch (ZipException e) {
                logger.error("JahaslistDao.importFile, {}", e.toString());
                return 0;
            } finally {
                FileUtil.deleteFile(filePath);
            }
        }
        
        int count = 0;
        int addCount = 0;
        
        final Map<Integer, String> categoryMap = DaoUtil.getJahasCategoryMap();
        
        Database db = null;
        if (syncCache) {
            db = DaoUtil.getDbJahaslistLocal();
        } else {
            db = DaoUtil.getDbJahaslistMaster();
        }
        
        String domain;
        int categoryId;
        
        // Each line costs an existence query and then an insert.
        final String existSql = "select count(*) from domain_jahas where domain = ?";
        final String insertSql = "insert into domain_jahas(domain, category) values(?, ?)";
        
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(txtPath), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Counting before parsing makes the reconnect and progress log follow lines read,
                // skipped ones included; the first line does not reconnect because count is
                // already 1.
                ++count;
                if (count % 20000 == 0) {
                    if (db != null) {
                        db.close();
                    }
                    
                    StringUtil.sleep(500);
                    
                    if (syncCache) {
                        db = DaoUtil.getDbJahaslistLocal();
                    } else {
                        db = DaoUtil.getDbJahaslistMaster();
                    }
                }
                
                if (count > 0 && count % 1000 == 0) {
                    logger.info("JDiFNDO, Processsing = {}", count);
                }
                
                final String[] arr = line.split(",");
                if (arr.length != 2) {
                    continue;
                }
                
                domain = arr[0];
                categoryId = StringUtil.toInt(arr[1]);
                
                if (categoryMap.containsKey(categoryId) == false) {
                    continue;
                }
                
                // Skip domains that already exist
                int existCount = db.queryInt(existSql, new Object[] { domain });
                if (existCount > 0) {
                    continue;
                }
                
                if (db.update(insertSql, new Object[] { domain, categoryId + "" })) {
                    ++addCount;
                }
            }
        } catch (Exception e) {
            logger.error("JDiFNDO, {}", e.toString());
        } finally {
            FileUtil.deleteFile(txtPath);
        }

        if (db != null) {
            db.close();
        }
        
        if (count > 0) {
            logger.info("JDiFNDO, Processed data = {}", count);
        }
        
        FileUtil.deleteFile(txtPath);
        
        return addCount;
    }
    
    /**
     * Reloads the default list through JahaslistUpdater and clears the data cache only when that
     * reports an update.
     */
    public boolean restoreDefault() {
        final boolean updated = new JahaslistUpdater().populateJahaslist();
        if (updated) {
            LocalTalkie.getInstance().clearDataCache();
        }
        return updated;
    }
    
    /**
     * A null record or one with fewer than two elements gives two empty strings. Otherwise the
     * loaded array comes back with its first element turned into a minute-resolution time string.
     */
    public String[] getUpdateInfoArr() {
        final String[] arr = JahaslistUpdater.loadVersionRecord();
        if (arr == null || arr.length < 2) {
            return new String[] { "", "" };
        }
        arr[0] = DateFormats.toMinuteString(arr[0]);
        return arr; 
    }
}
