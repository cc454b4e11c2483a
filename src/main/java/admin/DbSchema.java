/*
 * Holds the DDL and the seed rows for each H2 database and runs them through one routine, create.
 * That routine opens or creates the file, executes each CREATE statement in turn, then inserts
 * each seed row only while its table has no rows. The six public create methods differ only in the
 * database name, the statement text and the seed list; cache gets no statements at all.
 * updateConfigDb is separate: it raises the stored config version to VERSION. Connections here use
 * a URL without IFEXISTS, so unlike DbManager's they make a missing file, and each one is closed
 * before its method returns.
 */
package admin;

import java.sql.Statement;

import org.slf4j.Logger;

import app.file.Database;

/**
 * Creates the six H2 databases under Paths.dbDir with every table the code uses, and the rows the
 * single-row settings tables need. Safe to run on every start: tables are created only when
 * missing, and a seed row only goes into an empty table.
 */
public class DbSchema
{
	/**
	 * Written into config.version by updateConfigDb. The same literal is the column default and
	 * the value in the config seed row, so a new database and an updated one both carry it.
	 */
	static final int VERSION = 4693;

	/**
	 * create splits this text on semicolons, so no statement here may contain a semicolon inside a
	 * string or a default. Every table uses IF NOT EXISTS, so an existing table keeps its columns:
	 * a column added here never reaches a database that already has the table. USER is quoted
	 * because it is a reserved word in H2. category_custom ids start at 101. cluster_monitor is
	 * keyed by node_ip, not by id. update_time holds one row per table name, with the mtime that
	 * ConfigLoader polls. The ctime defaults store yyyyMMddHHmm, twelve characters.
	 */
	private static final String CONFIG_TABLES = """
		CREATE TABLE IF NOT EXISTS config (
			version                     INT DEFAULT 4693,
			start_time                  INT DEFAULT 0,
			block_redi_ip               VARCHAR(100),
			system_id                   VARCHAR(100),
			kill_flag                   VARCHAR(5) DEFAULT 'FALSE',
			silent_block                VARCHAR(5) DEFAULT 'FALSE',
			rf_block_redi_ip            VARCHAR(100),
			ipv6_block_redi_ip          VARCHAR(100),
			enable_login                VARCHAR(5) DEFAULT 'FALSE',
			disable_login_redirection   VARCHAR(5) DEFAULT 'FALSE',
			login_domain                VARCHAR(255),
			logout_domain               VARCHAR(255),
			login_session_ttl           INT DEFAULT 60,
			syslog_host                 VARCHAR(100),
			syslog_port                 INT DEFAULT 514,
			export_blocked_only         VARCHAR(5) DEFAULT 'FALSE',
			from_each_node              VARCHAR(5) DEFAULT 'FALSE',
			syslog_json                 VARCHAR(5) DEFAULT 'FALSE',
			remote_logging              VARCHAR(5) DEFAULT 'FALSE',
			file_export                 VARCHAR(5) DEFAULT 'FALSE',
			netflow_ip                  VARCHAR(100),
			netflow_port                INT DEFAULT 2055,
			use_netflow                 VARCHAR(5) DEFAULT 'FALSE',
			bypass_ms_update            VARCHAR(5) DEFAULT 'FALSE',
			log_retention_days          INT DEFAULT 30,
			ssl_only                    VARCHAR(5) DEFAULT 'FALSE',
			auto_backup_days            INT DEFAULT 0,
			admin_domain                VARCHAR(255),
			agent_policy_update_period  INT DEFAULT 60,
			a_query_only                VARCHAR(5) DEFAULT 'FALSE',
			gui_lang                    VARCHAR(10) DEFAULT 'en',
			gui_date_format             VARCHAR(20) DEFAULT '',
			disable_version_check       VARCHAR(5) DEFAULT 'FALSE',
			web_login_limit             INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS license (
			conn_err_cnt  INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS admin (
			name       VARCHAR(64),
			admin_pw   VARCHAR(64),
			client_pw  VARCHAR(128),
			report_pw  VARCHAR(128)
		);
		CREATE TABLE IF NOT EXISTS policy_nxproxy (
			enable_filter       VARCHAR(5) DEFAULT 'FALSE',
			local_dns           VARCHAR(255),
			local_domain        VARCHAR(255),
			auto_switch_domain  VARCHAR(255),
			use_auto_switch     VARCHAR(5) DEFAULT 'FALSE',
			enable_android      VARCHAR(5) DEFAULT 'FALSE',
			bypassed_packages   CLOB
		);
		CREATE TABLE IF NOT EXISTS policy_cxblock (
			enable_filter    VARCHAR(5) DEFAULT 'FALSE',
			cache_ttl        INT DEFAULT 60,
			blocked_keyword  CLOB
		);
		CREATE TABLE IF NOT EXISTS policy_proxy (
			enable_proxy         VARCHAR(5) DEFAULT 'FALSE',
			block_https          VARCHAR(5) DEFAULT 'FALSE',
			block_ip_host        VARCHAR(5) DEFAULT 'FALSE',
			block_other_browser  VARCHAR(5) DEFAULT 'FALSE',
			blocked_keyword      CLOB,
			ie_proxy_bypass      VARCHAR(1000),
			cache_ttl            INT DEFAULT 60
		);
		CREATE TABLE IF NOT EXISTS policy_globlist (
			ad_remove     VARCHAR(5) DEFAULT 'FALSE',
			block_ads     VARCHAR(5) DEFAULT 'FALSE',
			block_phimal  VARCHAR(5) DEFAULT 'FALSE',
			block_porn    VARCHAR(5) DEFAULT 'FALSE'
		);
		CREATE TABLE IF NOT EXISTS block_page (
			block_page     CLOB,
			login_page     CLOB,
			welcome_page   CLOB,
			password_page  CLOB
		);
		CREATE TABLE IF NOT EXISTS mobile_config (
			template  CLOB
		);
		CREATE TABLE IF NOT EXISTS common_bypass (
			bypass_auth    VARCHAR(5) DEFAULT 'FALSE',
			bypass_filter  VARCHAR(5) DEFAULT 'FALSE',
			domain         CLOB
		);
		CREATE TABLE IF NOT EXISTS access_control (
			dns_allowed  CLOB DEFAULT '',
			dns_blocked  CLOB DEFAULT '',
			bypass_all   CLOB DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS allowed_ip (
			dns_allowed    VARCHAR(1000) DEFAULT '',
			dns_blocked    VARCHAR(1000) DEFAULT '',
			login_allowed  VARCHAR(1000) DEFAULT '',
			gui_allowed    VARCHAR(1000) DEFAULT '',
			bypass_all     VARCHAR(1000) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS dns_setup (
			upstream_dns1                  VARCHAR(255) DEFAULT '',
			upstream_dns2                  VARCHAR(255) DEFAULT '',
			upstream_dns3                  VARCHAR(255) DEFAULT '',
			upstream_timeout               INT DEFAULT 1,
			upstream_load_balance          VARCHAR(5) DEFAULT 'TRUE',
			clt_cache_ttl                  INT DEFAULT 0,
			resp_cache_size                INT DEFAULT 100000,
			use_persistent_cache           VARCHAR(5) DEFAULT 'FALSE',
			use_negative_cache             VARCHAR(5) DEFAULT 'FALSE',
			minimal_responses              VARCHAR(5) DEFAULT 'FALSE',
			local_dns                      VARCHAR(255) DEFAULT '',
			local_domain                   VARCHAR(255) DEFAULT '',
			local_timeout                  INT DEFAULT 1,
			local_load_balance             VARCHAR(5) DEFAULT 'TRUE',
			use_local_dns                  VARCHAR(5) DEFAULT 'FALSE',
			dynamic_dns_domain             VARCHAR(255) DEFAULT '',
			dynamic_dns_ttl                INT DEFAULT 60,
			enable_dynamic_dns             VARCHAR(5) DEFAULT 'FALSE',
			in_memory_cache_size           INT DEFAULT 0,
			persistent_cache_size          INT DEFAULT 0,
			negative_cache_size            INT DEFAULT 0,
			min_cache_ttl                  INT DEFAULT 0,
			block_cache_ttl                INT DEFAULT 60,
			https_dns_type                 INT DEFAULT 1,
			https_dns_url                  VARCHAR(255) DEFAULT '',
			https_dns_timeout              INT DEFAULT 1,
			failsafe_with_udp53            VARCHAR(5) DEFAULT 'FALSE',
			use_https_dns                  VARCHAR(5) DEFAULT 'FALSE',
			drop_attack_request_by_domain  VARCHAR(5) DEFAULT 'FALSE',
			drop_attack_request_by_ip      VARCHAR(5) DEFAULT 'FALSE',
			drop_hostname_without_domain   VARCHAR(5) DEFAULT 'FALSE',
			drop_ptr_for_private_ip        VARCHAR(5) DEFAULT 'FALSE',
			allow_ptr_for_server_ip        VARCHAR(5) DEFAULT 'FALSE',
			allowed_request_type           VARCHAR(1024) DEFAULT '',
			blocked_request_type           VARCHAR(1024) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS alert (
			admin_email                 VARCHAR(100) DEFAULT '',
			admin_cc                    VARCHAR(255) DEFAULT '',
			smtp_host                   VARCHAR(100) DEFAULT '',
			smtp_port                   INT DEFAULT 25,
			smtp_enc_type               INT DEFAULT 0,
			smtp_user                   VARCHAR(100) DEFAULT '',
			smtp_passwd                 VARCHAR(100) DEFAULT '',
			period                      INT DEFAULT 0,
			system_only                 VARCHAR(5) DEFAULT 'FALSE',
			alert_category              VARCHAR(1000) DEFAULT '',
			recv_alert_admin_block      VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_category_block   VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_unclassified     VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_cname_cloaking   VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_screen_time      VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_data_cap         VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_block_time       VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_system_block     VARCHAR(5) DEFAULT 'FALSE',
			recv_alert_other_reasons    VARCHAR(5) DEFAULT 'FALSE'
		);
		CREATE TABLE IF NOT EXISTS classifier_setup (
			dns_test_timeout            INT DEFAULT 5,
			http_conn_timeout           INT DEFAULT 5,
			http_read_timeout           INT DEFAULT 10,
			classified_retention_days   INT DEFAULT 30,
			disable_domain_pattern_dic  VARCHAR(5) DEFAULT 'FALSE',
			disable_classification      VARCHAR(5) DEFAULT 'FALSE',
			repository_url              VARCHAR(1000) DEFAULT '',
			enable_auto_update          VARCHAR(5) DEFAULT 'FALSE',
			keep_html_text              VARCHAR(5) DEFAULT 'FALSE',
			disable_default_repository  VARCHAR(5) DEFAULT 'FALSE',
			disable_cloud_classifier    VARCHAR(5) DEFAULT 'FALSE',
			mod_cnt                     INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS radius (
			radius_acct_port      INT DEFAULT 1813,
			radius_shared_secret  VARCHAR(255) DEFAULT '',
			radius_enable_logout  BOOLEAN DEFAULT FALSE,
			use_radius            BOOLEAN DEFAULT FALSE,
			radius_local_domain   VARCHAR(255) DEFAULT '',
			radius_grp_id         INT DEFAULT 0,
			radius_add_new        BOOLEAN DEFAULT FALSE
		);
		CREATE TABLE IF NOT EXISTS vxlogon (
			logon_domain   VARCHAR(255) DEFAULT '',
			logoff_domain  VARCHAR(255) DEFAULT '',
			use_vxlogon    BOOLEAN DEFAULT FALSE
		);
		CREATE TABLE IF NOT EXISTS policy (
			id                           INT AUTO_INCREMENT PRIMARY KEY,
			name                         VARCHAR(64),
			description                  VARCHAR(100) DEFAULT '',
			points                       INT DEFAULT 0,
			enable_filter                VARCHAR(5) DEFAULT 'FALSE',
			block_all                    VARCHAR(5) DEFAULT 'FALSE',
			block_unclass                VARCHAR(5) DEFAULT 'FALSE',
			log_only                     VARCHAR(5) DEFAULT 'FALSE',
			quota                        INT DEFAULT 120,
			quota_all                    VARCHAR(5) DEFAULT 'FALSE',
			max_domain_len               INT DEFAULT 0,
			block_covert_chan            VARCHAR(5) DEFAULT 'FALSE',
			block_mailer_worm            VARCHAR(5) DEFAULT 'FALSE',
			block_dns_rebinding          VARCHAR(5) DEFAULT 'FALSE',
			block_cname_cloaking         VARCHAR(5) DEFAULT 'FALSE',
			a_record_only                VARCHAR(5) DEFAULT 'FALSE',
			bwdt_limit                   BIGINT DEFAULT 0,
			ad_remove                    VARCHAR(5) DEFAULT 'FALSE',
			system_flag                  VARCHAR(5) DEFAULT 'FALSE',
			disable_application_control  VARCHAR(5) DEFAULT 'FALSE',
			disable_proxy                VARCHAR(5) DEFAULT 'FALSE',
			safe_mode                    INT DEFAULT 0,
			safe_mode_without_youtube    VARCHAR(5) DEFAULT 'FALSE',
			bt_stime                     VARCHAR(4) DEFAULT '0000',
			bt_etime                     VARCHAR(4) DEFAULT '0000',
			block_category               VARCHAR(4000) DEFAULT '',
			quota_category               VARCHAR(4000) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS "USER" (
			id            INT AUTO_INCREMENT PRIMARY KEY,
			name          VARCHAR(64),
			policy_id     INT DEFAULT 1,
			ft_policy_id  INT DEFAULT 0,
			token         VARCHAR(16),
			ldap_id       INT DEFAULT 0,
			description   VARCHAR(100) DEFAULT '',
			passwd        VARCHAR(128) DEFAULT '',
			exp_date      VARCHAR(8) DEFAULT '',
			ctime         VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm')
		);
		CREATE TABLE IF NOT EXISTS grp (
			id            INT AUTO_INCREMENT PRIMARY KEY,
			name          VARCHAR(64),
			policy_id     INT DEFAULT 1,
			ldap_id       INT DEFAULT 0,
			description   VARCHAR(100) DEFAULT '',
			ft_policy_id  INT DEFAULT 0,
			ft_stime      VARCHAR(4) DEFAULT '0000',
			ft_etime      VARCHAR(4) DEFAULT '0000',
			ctime         VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm')
		);
		CREATE TABLE IF NOT EXISTS user_grp (
			user_id  INT,
			grp_id   INT
		);
		CREATE TABLE IF NOT EXISTS grp_grp (
			parent_id  INT,
			child_id   INT
		);
		CREATE TABLE IF NOT EXISTS user_ip (
			id        INT AUTO_INCREMENT PRIMARY KEY,
			user_id   INT,
			start_ip  VARCHAR(255),
			end_ip    VARCHAR(255) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS whitelist (
			id             INT AUTO_INCREMENT PRIMARY KEY,
			domain         VARCHAR(255),
			description    VARCHAR(100) DEFAULT '',
			bypass_auth    VARCHAR(5) DEFAULT 'FALSE',
			bypass_filter  VARCHAR(5) DEFAULT 'FALSE',
			bypass_log     VARCHAR(5) DEFAULT 'FALSE',
			admin_block    VARCHAR(5) DEFAULT 'FALSE',
			drop_packet    VARCHAR(5) DEFAULT 'FALSE',
			system_flag    VARCHAR(5) DEFAULT 'FALSE'
		);
		CREATE TABLE IF NOT EXISTS whitelist_kw (
			id             INT AUTO_INCREMENT PRIMARY KEY,
			keyword        VARCHAR(255),
			description    VARCHAR(100) DEFAULT '',
			bypass_auth    VARCHAR(5) DEFAULT 'FALSE',
			bypass_filter  VARCHAR(5) DEFAULT 'FALSE',
			bypass_log     VARCHAR(5) DEFAULT 'FALSE',
			admin_block    VARCHAR(5) DEFAULT 'FALSE',
			drop_packet    VARCHAR(5) DEFAULT 'FALSE'
		);
		CREATE TABLE IF NOT EXISTS wh_policy (
			wh_id      INT,
			policy_id  INT
		);
		CREATE TABLE IF NOT EXISTS whkw_policy (
			whkw_id    INT,
			policy_id  INT
		);
		CREATE TABLE IF NOT EXISTS whitelist_temp (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			domain       VARCHAR(255),
			description  VARCHAR(100) DEFAULT '',
			uname        VARCHAR(100) DEFAULT '',
			type         INT DEFAULT 0,
			ctime        INT DEFAULT 0,
			ttl          INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS ldap (
			id                   INT AUTO_INCREMENT PRIMARY KEY,
			host                 VARCHAR(255),
			admin                VARCHAR(255),
			passwd               VARCHAR(255),
			basedn               VARCHAR(255),
			domain               VARCHAR(255) DEFAULT '',
			period               INT DEFAULT 0,
			follow_referral      VARCHAR(5) DEFAULT 'FALSE',
			ldap_type            INT DEFAULT 2,
			exclude_keyword      VARCHAR(2000) DEFAULT '',
			exclude_empty_group  VARCHAR(5) DEFAULT 'FALSE',
			dns_ip               VARCHAR(255) DEFAULT '',
			dns_timeout          INT DEFAULT 3,
			dns_load_balance     VARCHAR(5) DEFAULT 'FALSE',
			use_ssl              VARCHAR(5) DEFAULT 'FALSE',
			port                 INT DEFAULT 389,
			ssl_certificate_cn   VARCHAR(255) DEFAULT '',
			user_filter          VARCHAR(1000) DEFAULT '',
			grp_filter           VARCHAR(1000) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS blocklist (
			id                INT AUTO_INCREMENT PRIMARY KEY,
			url               VARCHAR(255),
			category_id       INT DEFAULT 0,
			merge_cnt         INT DEFAULT 0,
			last_file_size    BIGINT DEFAULT 0,
			priority          INT DEFAULT 0,
			bypass_dns_check  BOOLEAN DEFAULT FALSE
		);
		CREATE TABLE IF NOT EXISTS classifier_ruleset (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			target       VARCHAR(1),
			keyword      VARCHAR(255),
			points       INT DEFAULT 0,
			hits         INT DEFAULT 0,
			category_id  INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS category_jahas (
			id           INT PRIMARY KEY,
			name         VARCHAR(64),
			description  VARCHAR(255) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS category_custom (
			id           INT AUTO_INCREMENT(101, 1) PRIMARY KEY,
			name         VARCHAR(64),
			description  VARCHAR(100) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS category_domain (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			category_id  INT,
			domain       VARCHAR(255)
		);
		CREATE INDEX IF NOT EXISTS idx_category_domain_domain ON category_domain(domain);
		CREATE TABLE IF NOT EXISTS cluster_monitor (
			id          INT AUTO_INCREMENT,
			node_ip     VARCHAR(50) PRIMARY KEY,
			atime       VARCHAR(12),
			req_cnt     INT DEFAULT 0,
			block_cnt   INT DEFAULT 0,
			user_cnt    INT DEFAULT 0,
			clt_ip_cnt  INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS conditional_forwarder (
			id      INT AUTO_INCREMENT PRIMARY KEY,
			domain  VARCHAR(255),
			ip      VARCHAR(255)
		);
		CREATE TABLE IF NOT EXISTS free_time (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			stime        VARCHAR(4),
			etime        VARCHAR(4),
			wday         VARCHAR(20),
			description  VARCHAR(100) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS login_request (
			id      INT AUTO_INCREMENT PRIMARY KEY,
			ctime   VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			uname   VARCHAR(64),
			clt_ip  VARCHAR(40),
			osname  VARCHAR(100) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS redirection (
			id   INT AUTO_INCREMENT PRIMARY KEY,
			src  VARCHAR(255),
			dst  VARCHAR(255)
		);
		CREATE TABLE IF NOT EXISTS sub_admin (
			id               INT AUTO_INCREMENT PRIMARY KEY,
			name             VARCHAR(64),
			passwd           VARCHAR(64),
			description      VARCHAR(100) DEFAULT '',
			perm_dns         BOOLEAN DEFAULT FALSE,
			perm_user        BOOLEAN DEFAULT FALSE,
			perm_policy      BOOLEAN DEFAULT FALSE,
			perm_category    BOOLEAN DEFAULT FALSE,
			perm_classifier  BOOLEAN DEFAULT FALSE,
			perm_whitelist   BOOLEAN DEFAULT FALSE,
			perm_logging     BOOLEAN DEFAULT FALSE,
			perm_report      BOOLEAN DEFAULT FALSE,
			perm_dashboard   BOOLEAN DEFAULT FALSE,
			perm_system      BOOLEAN DEFAULT FALSE
		);
		CREATE TABLE IF NOT EXISTS zone_file (
			id             INT AUTO_INCREMENT PRIMARY KEY,
			domain         VARCHAR(255),
			zone           CLOB,
			bypass_auth    VARCHAR(5) DEFAULT 'FALSE',
			bypass_filter  VARCHAR(5) DEFAULT 'FALSE',
			bypass_log     VARCHAR(5) DEFAULT 'FALSE',
			description    VARCHAR(100) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS zone_transfer (
			id      INT AUTO_INCREMENT PRIMARY KEY,
			domain  VARCHAR(255),
			ip      VARCHAR(15)
		);
		CREATE TABLE IF NOT EXISTS license_history (
			ctime    VARCHAR(8) PRIMARY KEY,
			req_cnt  BIGINT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS user_quota (
			ctime  VARCHAR(8),
			uname  VARCHAR(100),
			cnt    INT DEFAULT 0,
			PRIMARY KEY (ctime, uname)
		);
		CREATE TABLE IF NOT EXISTS admin_activity (
			id      INT AUTO_INCREMENT PRIMARY KEY,
			ctime   VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			uname   VARCHAR(64),
			clt_ip  VARCHAR(40),
			upage   VARCHAR(255),
			action  VARCHAR(255),
			type    INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS recat (
			id              INT AUTO_INCREMENT PRIMARY KEY,
			ctime           VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			domain          VARCHAR(255),
			category_id     INT DEFAULT 0,
			category_name   VARCHAR(64) DEFAULT '',
			blacklist_type  INT DEFAULT 0,
			score           INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS update_time (
			tname  VARCHAR(64) PRIMARY KEY,
			mtime  VARCHAR(14),
			args   VARCHAR(1000) DEFAULT ''
		);
		""";

	/**
	 * One statement for each single-row settings table, plus the admin login and the Default
	 * policy. create takes the table name after INSERT INTO and runs a statement only while that
	 * table is empty. So a second start inserts nothing, and a table the GUI has already filled is
	 * left alone. Each statement must begin with INSERT INTO followed directly by the table name;
	 * otherwise the name extraction returns the whole statement and the count query throws.
	 * Columns left out take the defaults from CONFIG_TABLES. The admin row holds a fixed admin_pw
	 * string.
	 */
	private static final String[] CONFIG_ROWS = {
		"INSERT INTO config(version, start_time, kill_flag) VALUES(4693, 0, 'FALSE')",
		"INSERT INTO license(conn_err_cnt) VALUES(0)",
		"INSERT INTO admin(name, admin_pw, client_pw, report_pw) VALUES('admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', '', '')",
		"INSERT INTO policy_nxproxy(enable_filter) VALUES('FALSE')",
		"INSERT INTO policy_cxblock(enable_filter, cache_ttl) VALUES('FALSE', 60)",
		"INSERT INTO policy_proxy(enable_proxy) VALUES('FALSE')",
		"INSERT INTO policy_globlist(ad_remove) VALUES('FALSE')",
		"INSERT INTO block_page(block_page) VALUES(NULL)",
		"INSERT INTO mobile_config(template) VALUES(NULL)",
		"INSERT INTO common_bypass(bypass_auth, bypass_filter) VALUES('FALSE', 'FALSE')",
		"INSERT INTO access_control(dns_allowed) VALUES('')",
		"INSERT INTO allowed_ip(dns_allowed) VALUES('')",
		"INSERT INTO alert(admin_email) VALUES('')",
		"INSERT INTO dns_setup(upstream_dns1) VALUES('')",
		"INSERT INTO classifier_setup(mod_cnt) VALUES(0)",
		"INSERT INTO radius(radius_acct_port) VALUES(1813)",
		"INSERT INTO vxlogon(use_vxlogon) VALUES(FALSE)",
		"INSERT INTO policy(name, description, system_flag) VALUES('Default', 'Default policy', 'TRUE')",
	};

	/**
	 * Per-node traffic data; DbManager opens it as this node's local file, on a slave too. log and
	 * block have the same columns and differ only in the block_flag default, 0 and 1. Their *_id
	 * columns point into the seven log_* lookup tables, which DbManager.logColumns joins back to
	 * text. Each lookup table is also indexed on its value column, so a search by text uses an
	 * index. The four request_count_* tables share one shape keyed by ctime. Nothing is seeded.
	 */
	private static final String TRAFFIC_TABLES = """
		CREATE TABLE IF NOT EXISTS log_domain   (id INT AUTO_INCREMENT PRIMARY KEY, domain   VARCHAR(255));
		CREATE TABLE IF NOT EXISTS log_clt_ip   (id INT AUTO_INCREMENT PRIMARY KEY, clt_ip   VARCHAR(100));
		CREATE TABLE IF NOT EXISTS log_user     (id INT AUTO_INCREMENT PRIMARY KEY, "USER"   VARCHAR(100));
		CREATE TABLE IF NOT EXISTS log_category (id INT AUTO_INCREMENT PRIMARY KEY, category VARCHAR(255));
		CREATE TABLE IF NOT EXISTS log_policy   (id INT AUTO_INCREMENT PRIMARY KEY, policy   VARCHAR(100));
		CREATE TABLE IF NOT EXISTS log_grp      (id INT AUTO_INCREMENT PRIMARY KEY, grp      VARCHAR(255));
		CREATE TABLE IF NOT EXISTS log_detail   (id INT AUTO_INCREMENT PRIMARY KEY, detail   VARCHAR(1000));
		CREATE INDEX IF NOT EXISTS idx_log_domain_v   ON log_domain(domain);
		CREATE INDEX IF NOT EXISTS idx_log_clt_ip_v   ON log_clt_ip(clt_ip);
		CREATE INDEX IF NOT EXISTS idx_log_user_v     ON log_user("USER");
		CREATE INDEX IF NOT EXISTS idx_log_category_v ON log_category(category);
		CREATE INDEX IF NOT EXISTS idx_log_policy_v   ON log_policy(policy);
		CREATE INDEX IF NOT EXISTS idx_log_grp_v      ON log_grp(grp);
		CREATE INDEX IF NOT EXISTS idx_log_detail_v   ON log_detail(detail);
		CREATE TABLE IF NOT EXISTS log (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			ctime        VARCHAR(12),
			block_flag   INT DEFAULT 0,
			reason_id    INT DEFAULT 0,
			type         INT DEFAULT 0,
			cnt          INT DEFAULT 1,
			domain_id    INT DEFAULT 0,
			clt_ip_id    INT DEFAULT 0,
			user_id      INT DEFAULT 0,
			policy_id    INT DEFAULT 0,
			category_id  INT DEFAULT 0,
			first_catid  INT DEFAULT 0,
			grp_id       INT DEFAULT 0,
			detail_id    INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS block (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			ctime        VARCHAR(12),
			block_flag   INT DEFAULT 1,
			reason_id    INT DEFAULT 0,
			type         INT DEFAULT 0,
			cnt          INT DEFAULT 1,
			domain_id    INT DEFAULT 0,
			clt_ip_id    INT DEFAULT 0,
			user_id      INT DEFAULT 0,
			policy_id    INT DEFAULT 0,
			category_id  INT DEFAULT 0,
			first_catid  INT DEFAULT 0,
			grp_id       INT DEFAULT 0,
			detail_id    INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS signal (
			id         INT AUTO_INCREMENT PRIMARY KEY,
			ctime      VARCHAR(12),
			domain_id  INT DEFAULT 0,
			clt_ip_id  INT DEFAULT 0,
			user_id    INT DEFAULT 0
		);
		CREATE TABLE IF NOT EXISTS netflow (
			id        INT AUTO_INCREMENT PRIMARY KEY,
			ctime     VARCHAR(12),
			clt_ip    VARCHAR(40),
			"USER"    VARCHAR(100),
			src_ip    BIGINT,
			dst_ip    BIGINT,
			src_port  INT,
			dst_port  INT,
			protocol  INT,
			size      BIGINT DEFAULT 0
		);
		CREATE INDEX IF NOT EXISTS idx_log_ctime     ON log(ctime);
		CREATE INDEX IF NOT EXISTS idx_block_ctime   ON block(ctime);
		CREATE INDEX IF NOT EXISTS idx_signal_ctime  ON signal(ctime);
		CREATE INDEX IF NOT EXISTS idx_netflow_ctime ON netflow(ctime);
		CREATE TABLE IF NOT EXISTS request_count_1m (ctime VARCHAR(12) PRIMARY KEY, req_cnt BIGINT DEFAULT 0, block_cnt BIGINT DEFAULT 0);
		CREATE TABLE IF NOT EXISTS request_count_5m (ctime VARCHAR(12) PRIMARY KEY, req_cnt BIGINT DEFAULT 0, block_cnt BIGINT DEFAULT 0);
		CREATE TABLE IF NOT EXISTS request_count_1h (ctime VARCHAR(12) PRIMARY KEY, req_cnt BIGINT DEFAULT 0, block_cnt BIGINT DEFAULT 0);
		CREATE TABLE IF NOT EXISTS request_count_1d (ctime VARCHAR(12) PRIMARY KEY, req_cnt BIGINT DEFAULT 0, block_cnt BIGINT DEFAULT 0);
		CREATE TABLE IF NOT EXISTS report_cache (
			id          INT AUTO_INCREMENT PRIMARY KEY,
			ctime       VARCHAR(12),
			kw          VARCHAR(255),
			req_sum     BIGINT DEFAULT 0,
			req_cnt     BIGINT DEFAULT 0,
			block_sum   BIGINT DEFAULT 0,
			block_cnt   BIGINT DEFAULT 0,
			domain_cnt  INT DEFAULT 0,
			user_cnt    INT DEFAULT 0,
			clt_ip_cnt  INT DEFAULT 0,
			chart1      CLOB,
			chart2      CLOB
		);
		CREATE INDEX IF NOT EXISTS idx_report_cache_kw ON report_cache(kw);
		CREATE TABLE IF NOT EXISTS admin_activity (
			id      INT AUTO_INCREMENT PRIMARY KEY,
			ctime   VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			uname   VARCHAR(64),
			clt_ip  VARCHAR(40),
			upage   VARCHAR(255),
			action  VARCHAR(255),
			type    INT DEFAULT 0
		);
		""";

	/**
	 * category_id is a computed column, the category text cast to INT, so inserting a category
	 * that is not a number fails. The unique index allows each domain once, so a second insert of
	 * the same domain fails instead of adding a row. The recat table here has the same layout as
	 * the one in config.
	 */
	private static final String JAHASLIST_TABLES = """
		CREATE TABLE IF NOT EXISTS domain_jahas (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			domain       VARCHAR(255),
			category     VARCHAR(10),
			category_id  INT AS CAST(category AS INT)
		);
		CREATE UNIQUE INDEX IF NOT EXISTS idx_domain_jahas_domain ON domain_jahas(domain);
		CREATE TABLE IF NOT EXISTS domain_excluded (
			id      INT AUTO_INCREMENT PRIMARY KEY,
			ctime   VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			domain  VARCHAR(255),
			reason  VARCHAR(255) DEFAULT ''
		);
		CREATE TABLE IF NOT EXISTS cluster_sync (
			id           INT AUTO_INCREMENT PRIMARY KEY,
			ctime        VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			domain       VARCHAR(255),
			category_id  INT,
			action       INT
		);
		CREATE TABLE IF NOT EXISTS blocklist_cache (
			id            INT AUTO_INCREMENT PRIMARY KEY,
			blocklist_id  INT,
			domain        VARCHAR(255),
			category_id   INT,
			merge_flag    BOOLEAN DEFAULT FALSE
		);
		CREATE INDEX IF NOT EXISTS idx_blocklist_cache_bl ON blocklist_cache(blocklist_id);
		CREATE TABLE IF NOT EXISTS recat (
			id              INT AUTO_INCREMENT PRIMARY KEY,
			ctime           VARCHAR(14) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMddHHmm'),
			domain          VARCHAR(255),
			category_id     INT DEFAULT 0,
			category_name   VARCHAR(64) DEFAULT '',
			blacklist_type  INT DEFAULT 0,
			score           INT DEFAULT 0
		);
		""";

	/**
	 * Admin login for a slave: AppConfig.resetPassword writes here on a slave and to config
	 * otherwise. Unlike config's admin table, it has only name and admin_pw.
	 */
	private static final String LOCAL_TABLES = """
		CREATE TABLE IF NOT EXISTS admin (
			name      VARCHAR(64),
			admin_pw  VARCHAR(64)
		);
		""";

	/**
	 * The same name and admin_pw as the config seed row, inserted only while the table is empty.
	 */
	private static final String[] LOCAL_ROWS = {
		"INSERT INTO admin(name, admin_pw) VALUES('admin', 'd033e22ae348aeb5660fc2140aec35850c4da997')",
	};

	/**
	 * Response cache with one row per domain and record type. The composite primary key rejects a
	 * second row for the same pair, and expire_at and data hold the entry as a number and raw
	 * bytes.
	 */
	private static final String PSTCACHE_TABLES = """
		CREATE TABLE IF NOT EXISTS resp_cache (
			domain     VARCHAR(255),
			type       INT,
			expire_at  BIGINT,
			data       VARBINARY(65535),
			PRIMARY KEY (domain, type)
		);
		""";

	/**
	 * AppConfig.loadDb and ConfigLoader read config, radius, dns_setup and the other single-row
	 * tables; the seed rows make these tables non-empty from the first start.
	 */
	public static boolean createConfigDb(Logger logger)
	{
		return create("config", CONFIG_TABLES, CONFIG_ROWS, logger);
	}

	public static boolean createTrafficDb(Logger logger)
	{
		// No seed rows: traffic tables start empty and fill as requests are logged.
		return create("traffic", TRAFFIC_TABLES, new String[0], logger);
	}

	public static boolean createLocalDb(Logger logger)
	{
		// The only local seed is the admin login.
		return create("local", LOCAL_TABLES, LOCAL_ROWS, logger);
	}

	public static boolean createPstcacheDb(Logger logger)
	{
		// The resp_cache table, with no rows.
		return create("pstcache", PSTCACHE_TABLES, new String[0], logger);
	}

	public static boolean createCacheDb(Logger logger)
	{
		// An empty statement text runs nothing, so this only opens the file and creates it if
		// missing.
		return create("cache", "", new String[0], logger);
	}

	public static boolean createJahaslistDb(Logger logger)
	{
		// Always the local file, because connect builds a local URL, even though DbManager gives a
		// slave the master's copy of jahaslist.
		return create("jahaslist", JAHASLIST_TABLES, new String[0], logger);
	}

	/**
	 * Brings an older config DB up to this version.
	 */
	public static boolean updateConfigDb(Logger logger)
	{
		// Opened through the local creating URL rather than DbManager, so on a slave this raises
		// the local file's version, not the master's.
		try(Database db = connect("config"))
		{
			// Rows whose version is null or below VERSION are raised to it, and a row already at
			// or above VERSION is left as it is, so calling this again changes nothing.
			if(!db.update("update config set version = ? where version is null or version < ?", VERSION, VERSION))
			{
				// false tells the caller the update failed; try-with-resources still closes the
				// connection.
				logger.error("DbSchema.updateConfigDb, DB error!");
				return false;
			}
			return true;
		}
	}

	// Creating a file needs the plain URL; DbManager opens existing files only.
	private static Database connect(String name)
	{
		// Unlike DbManager.localUrl, the URL has no IFEXISTS, so H2 creates the file when it is
		// missing. DB_CLOSE_DELAY=-1 keeps the database open after this connection closes, as
		// DbManager's local URLs do. The user name and password are the same ones DbManager uses,
		// so files made here can be opened there.
		Database db = new Database();
		db.connectH2("jdbc:h2:" + Paths.dbDir + "/" + name + ";DB_CLOSE_DELAY=-1", DbManager.DB_USER, AppConfig.getInstance().dbPassword);
		return db;
	}

	// rows: "INSERT INTO table..." statements, each run only while its table is empty
	private static boolean create(String name, String tables, String[] rows, Logger logger)
	{
		// Holds the statement being run, so the error log names the one that failed. It stays
		// empty when the failure comes before any statement.
		String sql = "";
		// The two resources close in reverse order, the Statement before the Database, on success
		// and on failure alike.
		try(Database db = connect(name); Statement st = db.connection.createStatement())
		{
			// Splitting on ';' leaves the text after the last semicolon, which here is only
			// whitespace. Trimming it and skipping empty pieces keeps it from being executed.
			for(String s: tables.split(";"))
			{
				sql = s.trim();
				// Statements run one at a time. The first one that throws ends the method through
				// the catch, and this method issues no rollback for those already run.
				if(!sql.isEmpty()) st.execute(sql);
			}
			for(String s: rows)
			{
				sql = s;
				// Takes the first word after INSERT INTO, ignoring case. For "INSERT INTO
				// admin(name, admin_pw) VALUES(...)" the word group stops at the parenthesis and
				// yields admin.
				String table = s.replaceFirst("(?i)^insert into (\\w+).*$", "$1");
				// The seed runs only when the count is zero, so a table with any row, including
				// one the user has edited, keeps its contents.
				if(db.queryInt("select count(*) from " + table) == 0) st.execute(sql);
			}
			// Reached only when each table statement and each needed seed ran without an
			// exception.
			return true;
		}
		catch(Exception ex)
		{
			// Any failure is logged with the database name, the error and the statement text, and
			// is reported as false instead of being thrown.
			logger.error("DbSchema.create, {} DB: {} - {}", name, ex.toString(), sql);
			return false;
		}
	}
}
