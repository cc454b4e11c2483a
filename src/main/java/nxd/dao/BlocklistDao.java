/*
 * Manages blocklist sources (URL, category, priority and a DNS-check bypass flag) in the config
 * database, and the domains merged from them in the jahas list database. Rows are mapped to
 * BlocklistData, with category ids turned into names by DnsTypeRegistry. insert and update write
 * only some columns, and delete removes a source and then its cached and merged domains. test
 * checks that a source can be reached, and merge, mergeAll and getActiveThread pass the work to
 * BlocklistMerger.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import app.monitor.ClusterSyncTask;
import nxd.data.ActiveThreadData;
import nxd.data.BlocklistData;
import app.welvito.DnsTypeRegistry;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;
import app.maintenance.BlocklistMerger;

public class BlocklistDao extends FirstDao
{
  public int selectCount()
  {
    Database dbConfig=DaoUtil.getDbConfig();
    int count=dbConfig.selectInt("select count(*) from blocklist");
    dbConfig.close();

    return count;
  }

  private BlocklistData toBlocklistData(DbQuery rs)
  {
    // Only the category name from the registry is set here; the numeric category id is not stored
    // in the returned object.
    DnsTypeRegistry dnsCategory=DnsTypeRegistry.getInstance();

    BlocklistData blocklistData=new BlocklistData();

    blocklistData.id=rs.getInt("id");
    blocklistData.url=rs.getString("url");
    blocklistData.categoryName=dnsCategory.nameOf(rs.getInt("category_id"));
    blocklistData.mergeCnt=rs.getInt("merge_cnt");
    blocklistData.lastFileSize=rs.getLong("last_file_size");
    blocklistData.priority=rs.getInt("priority");
    blocklistData.bypassDnsCheck=rs.getBoolean("bypass_dns_check");

    return blocklistData;
  }

  public List<BlocklistData> selectList()
  {
    List<BlocklistData> blocklistDataList=new ArrayList<>();

    Database dbConfig=DaoUtil.getDbConfig();
    // Highest priority comes first, and ties are ordered by URL without regard to case.
    DbQuery rs=dbConfig.selectRows(
      "select * from blocklist order by priority desc, lower(url) asc");
    while (rs.next()) {
      blocklistDataList.add(toBlocklistData(rs));
    }
    rs.close();
    dbConfig.close();

    return blocklistDataList;
  }

  public boolean delete(int id)
  {
    try (Database dbConfig=DaoUtil.getDbConfig())
    {
      String sql="delete from blocklist where id = ?";

      // If the config delete throws, the method returns false before the jahas tables are touched.
      dbConfig.updateOrFail(sql, new Object[]{id});
    }
    catch (Exception e) {
      logger.error("BlocklistDao.delete, DB error! - "+e.toString());
      return false;
    }

    try (Database jahasDb=DaoUtil.getDbJahaslistLocal())
    {
      // Only the master node queues a cluster sync, before the local deletes: it reads
      // blocklist_cache too.
      if (GlobalDao.isMasterNode()) {
        ClusterSyncTask.addBlocklistSync(jahasDb, id);
      }

      // Merged domains (merge_flag true) are removed from domain_jahas first, because the subquery
      // needs the blocklist_cache rows that the next statement deletes.
      String sql="delete from domain_jahas where domain in (\n";
      sql+="  select domain from blocklist_cache where blocklist_id = ? and merge_flag = true\n";
      sql+=");";
      jahasDb.execute(sql,new Object[]{id});

      sql="delete from blocklist_cache where blocklist_id = ?";
      jahasDb.execute(sql,new Object[]{id});
    }
    catch (Exception e) {
      logger.error("BlocklistDao.delete, DB error! - "+e.toString());
      return false;
    }

    return true;
  }

  public boolean insert(BlocklistData blocklistData)
  {
    blocklistData.sanitize();

    Database dbConfig=DaoUtil.getDbConfig();
    // The id is not bound, so the database assigns it.
    String sql="insert into blocklist(url, category_id, priority, bypass_dns_check) values(?, ?, ?, ?)";
    Object[] bindArgs={
      blocklistData.url,
      blocklistData.categoryId,
      blocklistData.priority,
      blocklistData.bypassDnsCheck
    };

    if (dbConfig.executeAndClose(sql, bindArgs)==false) {
      logger.error("BlocklistDao.insert, DB error!");
      return false;
    }

    return true;
  }

  public boolean update(BlocklistData blocklistData)
  {
    blocklistData.sanitize();

    Database dbConfig=DaoUtil.getDbConfig();
    // Only the priority can change here; URL, category and bypass flag keep their stored values.
    String sql="update blocklist set priority = ? where id = ?";
    Object[] bindArgs={
      blocklistData.priority,
      blocklistData.id
    };

    if (dbConfig.executeAndClose(sql, bindArgs)==false) {
      logger.error("BlocklistDao.update, DB error!");
      return false;
    }

    return true;
  }

  public BlocklistData selectOne(int id)
  {
    Database dbConfig=DaoUtil.getDbConfig();
    DbQuery rs=dbConfig.selectRowWithArgs("select * from blocklist where id = ?", new Object[]{id});

    // No matching row gives null; the connection is closed before returning.
    if (rs==null) {
      dbConfig.close();
      return null;
    }

    BlocklistData blocklistData=toBlocklistData(rs);

    rs.close();
    dbConfig.close();

    return blocklistData;
  }

  @SneakyThrows
  public void test(int id)
  {
    BlocklistData blocklistData=selectOne(id);

    String result=LibNet.fetchUrl(blocklistData.url, 6, 6, "UTF-8", 10);
    // A non-null result means the fetch worked: empty content fails with "Empty file.", and any
    // content passes.
    if (result!=null) {
      if (StringUtil.isEmpty(result)) {
        throw new Exception("Empty file.");
      }
      return;
    }

    // When the fetch gives null, BlocklistMerger.urlExists is asked next; only when that also
    // fails is an error thrown carrying LibNet's last error.
    if (BlocklistMerger.urlExists(blocklistData.url)) {
      logger.info("BlocklistDao.curlTest, URL exists.");
      return;
    }

    throw new Exception("Connection failed. - "+LibNet.takeLastError());
  }

  public boolean merge(int logId)
  {
    BlocklistMerger t=new BlocklistMerger();

    // A new BlocklistMerger is created just to ask whether a merge is running; if so, false is
    // returned and nothing starts.
    if (t.isRunning()) {
      return false;
    }

    // This merge runs inside this call, while mergeAll uses start() on a second new instance.
    t.merge(logId);

    return true;
  }

  public boolean mergeAll()
  {
    BlocklistMerger t=new BlocklistMerger();

    // Same running check as merge; true means the start() call below was made.
    if (t.isRunning()) {
      return false;
    }

    t=new BlocklistMerger();
    t.start();

    return true;
  }

  public ActiveThreadData getActiveThread()
  {
    return new BlocklistMerger().getActiveThread();
  }

  public Map<Integer, String> getJahasCategoryMap()
  {
    return DaoUtil.getJahasCategoryMap();
  }
}
