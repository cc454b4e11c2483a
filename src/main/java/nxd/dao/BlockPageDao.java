/*
 * Manages four HTML pages (block, login, welcome and password) that are stored in the block_page
 * row and copied to files in the cache directory. restoreDefault loads the pages shipped in the
 * template directory and saves them through update, which sanitizes them, rejects any page longer
 * than 1,000,000 characters, writes the row and refreshes the "block_page" cache. selectOne reads
 * and decodes the row; writeCache writes that result to four UTF-8 files, which selectOneLocal
 * reads back without touching the database.
 */
package nxd.dao;

import nxd.data.BlockPageData;
import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;
import admin.Paths;

public class BlockPageDao extends FirstDao
{
  public boolean restoreDefault()
  {
    logger.info("BPDrD, Restore default for block page.");

    BlockPageData blockPageData=new BlockPageData();

    // The template file names contain a comma, for example "block,block.html".
    blockPageData.blockPage=FileUtil.readFile(Paths.tplDir+"/block,block.html");
    blockPageData.loginPage=FileUtil.readFile(Paths.tplDir+"/block,login.html");
    blockPageData.welcomePage=FileUtil.readFile(Paths.tplDir+"/block,welcome.html");
    blockPageData.passwordPage=FileUtil.readFile(Paths.tplDir+"/block,password.html");

    // The defaults go through update, so they get the same sanitizing, size check and cache
    // refresh as pages saved by a user.
    return update(blockPageData);
  }

  public BlockPageData selectOne()
  {
    Database dbConfig=DaoUtil.getDbConfig();
    DbQuery rs=dbConfig.selectRow("select * from block_page");

    BlockPageData blockPageData=new BlockPageData();

    blockPageData.blockPage=rs.getString("block_page");
    blockPageData.loginPage=rs.getString("login_page");
    blockPageData.welcomePage=rs.getString("welcome_page");
    blockPageData.passwordPage=rs.getString("password_page");

    rs.close();
    dbConfig.close();

    // Decoding runs after the connection is closed, on the four page fields in memory.
    blockPageData.decode();

    return blockPageData;
  }

  public BlockPageData selectOneLocal()
  {
    BlockPageData blockPageData=new BlockPageData();
    blockPageData.blockPage=FileUtil.readText(Paths.cacheDir+"/block-page.html","utf-8");
    blockPageData.loginPage=FileUtil.readText(Paths.cacheDir+"/login-page.html","utf-8");
    blockPageData.welcomePage=FileUtil.readText(Paths.cacheDir+"/welcome-page.html","utf-8");
    blockPageData.passwordPage=FileUtil.readText(Paths.cacheDir+"/password-page.html","utf-8");

    return blockPageData;
  }

  /**
   * The limit is on String.length(), which counts UTF-16 chars, not bytes; the check stops at the
   * first page that is too long and names it in the log.
   */
  private boolean validateSizes(BlockPageData blockPageData)
  {
    if (blockPageData.blockPage.length()>1000000) {
      logger.error("BPDrP, Block-page size too big!");
      return false;
    }

    if (blockPageData.loginPage.length()>1000000) {
      logger.error("BPDrP, Login-page size too big!");
      return false;
    }
    
    if (blockPageData.welcomePage.length()>1000000) {
      logger.error("BPDrP, Welcome-page size too big!");
      return false;
    }

    if (blockPageData.passwordPage.length()>1000000) {
      logger.error("BPDrP, Password-page size too big!");
      return false;
    }

    return true;
  }

  public boolean update(BlockPageData blockPageData)
  {
    blockPageData.sanitize();

    if (validateSizes(blockPageData)==false) {
      return false;
    }

    // try-with-resources closes the connection even on the early return false.
    try (Database dbConfig=DaoUtil.getDbConfig())
    {
      String sql="update block_page set block_page = ?, login_page = ?, welcome_page = ?, password_page = ?";
      if (dbConfig.execute(sql, new Object[]{
        blockPageData.blockPage,
        blockPageData.loginPage,
        blockPageData.welcomePage,
        blockPageData.passwordPage})==false)
      {
        logger.error("DB error!");
        return false;
      }
    }

    // The cache is refreshed only after the database write succeeds.
    cacheRefresher.refresh("block_page");

    return true;
  }

  public void writeCache()
  {
    // The files are rebuilt from the database copy rather than from any page in memory, so
    // selectOneLocal returns what was last saved.
    BlockPageData blockPageData=selectOne();
    FileUtil.writeText(Paths.cacheDir+"/block-page.html",
      blockPageData.blockPage,"utf-8");
    FileUtil.writeText(Paths.cacheDir+"/login-page.html",
      blockPageData.loginPage,"utf-8");
    FileUtil.writeText(Paths.cacheDir+"/welcome-page.html",
      blockPageData.welcomePage,"utf-8");
    FileUtil.writeText(Paths.cacheDir+"/password-page.html",
      blockPageData.passwordPage,"utf-8");
  }
}
