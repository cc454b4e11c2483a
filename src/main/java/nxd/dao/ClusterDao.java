/*
 * Keeps cluster settings in the property file Paths.cfgFile and reads node status rows from the
 * cluster_monitor table. The cluster_mode, master_ip and slave_ip properties are read and written
 * one key at a time. isMaster and isSlave read the mode again on each call, so they see the latest
 * saved value. selectCount and selectList let generic list pages reach the node methods.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import admin.Paths;
import nxd.data.ClusterData;
import nxd.data.NodeData;
import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;
import app.file.StringUtil;

public class ClusterDao extends FirstDao {

	public ClusterData selectOne() {
		ClusterData data = new ClusterData();
		Map<String,String> map = FileUtil.readPropertyMap(Paths.cfgFile);
		data.clusterMode = StringUtil.toInt(map.get("cluster_mode"));
		data.masterIp = StringUtil.toStr(map.get("master_ip"));
		data.slaveIp = StringUtil.toStr(map.get("slave_ip"));
		return data;
	}

	public boolean update(ClusterData data) {
		data.sanitize();
		// Each property is written by a separate call; the method returns true whatever those
		// calls did.
		FileUtil.updateProperty(Paths.cfgFile, "cluster_mode", data.clusterMode + "");
		FileUtil.updateProperty(Paths.cfgFile, "master_ip", data.masterIp);
		FileUtil.updateProperty(Paths.cfgFile, "slave_ip", data.slaveIp);
		return true;
	}

	public boolean isSlave() {
		String s = FileUtil.lookupValue(Paths.cfgFile, "cluster_mode");
		// Mode 2 means slave and mode 1 means master; any other value, including a missing key, is
		// neither.
		return StringUtil.toInt(s) == 2;
	}

	public boolean isMaster() {
		String s = FileUtil.lookupValue(Paths.cfgFile, "cluster_mode");
		return StringUtil.toInt(s) == 1;
	}

	public boolean delete(int id) {
		String sql = "delete from cluster_monitor where id = ?";
		// On a failed delete the error is logged and false is returned.
		boolean success = DaoUtil.getDbConfig().updateAndClose(sql, id);
		if (success) return true;
		logger.error("DB error!");
		return false;
	}

	public int selectNodeCount() {
		String sql = "select count(*) from cluster_monitor";
		Database db = DaoUtil.getDbConfig();
		int cnt = db.queryInt(sql);
		db.close();
		return cnt;
	}

	public int selectCount() {
		return selectNodeCount();
	}

	public List<NodeData> selectNodeList() {	
		List<NodeData> dlist = new ArrayList<>();
		Database db = DaoUtil.getDbConfig();
		// Nodes are listed in node_ip order, compared as text.
		String sql = "select * from cluster_monitor order by node_ip";
		DbQuery rs = db.query(sql);
		while (rs.next()) {
			NodeData data = new NodeData();
			data.id = rs.getInt("id");
			data.nodeIp = rs.getString("node_ip");
			data.atime = rs.getString("atime");
			data.reqCnt = rs.getInt("req_cnt");
			data.blockCnt = rs.getInt("block_cnt");
			data.userCnt = rs.getInt("user_cnt");
			data.cltIpCnt = rs.getInt("clt_ip_cnt");
			dlist.add(data);
		}
		rs.close();
		db.close();
		return dlist;
	}

	public List<NodeData> selectList() {
		return selectNodeList();
	}

}
