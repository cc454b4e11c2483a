/*
 * Builds every database in a fresh temporary home and checks the seed state through one query. The
 * query joins the config version and a series of counts with '/'. setUp has to set nxd.home before
 * Paths.ensureConfigFiles, so that the log and template files the test looks for are created in
 * that temporary folder.
 */
package admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.file.Database;

/**
 * Start-up's database step on an empty home folder: the six databases with the rows Main checks.
 */
public class DbSchemaTest
{
	private static final Logger logger = LoggerFactory.getLogger(DbSchemaTest.class);

	private static final String STATE_SQL = "select (select version from config) || '/' || (select count(*) from config)"
		+ " || '/' || (select count(*) from license) || '/' || (select count(*) from admin) || '/' || (select count(*) from policy)"
		+ " || '/' || (select count(*) from policy_nxproxy where auto_switch_domain is null and bypassed_packages is null)"
		+ " || '/' || (select count(*) from policy_cxblock where blocked_keyword is null)"
		+ " || '/' || (select count(*) from common_bypass where domain is null)"
		+ " || '/' || (select count(*) from block_page where block_page is null and login_page is null and welcome_page is null)"
		+ " || '/' || (select count(*) from mobile_config where template is null)"
		+ " || '/' || (select count(*) from config where block_redi_ip is null and system_id is null)"
		+ " || '/' || (select count(*) from classifier_setup where mod_cnt = 0)"
		+ " || '/' || (select count(*) from information_schema.columns where table_schema = 'PUBLIC')";

	@BeforeClass
	public static void setUp() throws Exception
	{
		System.setProperty("nxd.home", Files.createTempDirectory("nxd-schema").toString());
		Paths.ensureConfigFiles();
	}

	private static boolean createAll()
	{
		// && stops at the first failure, so createAll is false as soon as any step fails;
		// updateConfigDb runs last, after all six databases exist.
		return DbSchema.createConfigDb(logger) && DbSchema.createTrafficDb(logger) && DbSchema.createLocalDb(logger)
			&& DbSchema.createPstcacheDb(logger) && DbSchema.createCacheDb(logger) && DbSchema.createJahaslistDb(logger)
			&& DbSchema.updateConfigDb(logger);
	}

	private static String state()
	{
		try(Database db = DbManager.getInstance().getConfigDb())
		{
			return db.queryString(STATE_SQL);
		}
	}

	@Test
	public void createsSixDatabasesWithSeedRows()
	{
		assertTrue(new File(Paths.log4jFile).isFile());
		assertTrue(new File(Paths.tplDir + "/block,block.html").isFile());
		// Before createAll there is no traffic file, so open returns null.
		assertNull("no file yet", DbManager.open("traffic"));

		assertTrue(createAll());
		for(String name: new String[] {"config", "traffic", "local", "pstcache", "cache", "jahaslist"})
			assertTrue(name, new File(Paths.dbDir + "/" + name + ".mv.db").isFile());

		String first = state();
		// Each count after the version must be 1: a single seed row, or a seed row whose listed
		// columns are null or whose mod_cnt is 0. Only the prefix is compared, so the last field,
		// the number of PUBLIC columns, is not checked.
		assertTrue(first, first.startsWith("4693/1/1/1/1/1/1/1/1/1/1/1/"));
		try(Database db = DbManager.getInstance().getConfigDb())
		{
			assertEquals("TRUE", db.queryString("select system_flag from policy where id = 1"));
		}
		// The local database must also hold one admin row named 'admin'.
		try(Database db = DbManager.openDb("local"))
		{
			assertEquals(1, db.queryInt("select count(*) from admin where name = 'admin'"));
		}
	}
}
