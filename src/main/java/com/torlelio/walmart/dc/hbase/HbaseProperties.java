/*
 * Default ZooKeeper address, table names, column families, column layouts and batch size for the
 * HBase writer. The ZooKeeper, table and batch values can be overridden through HBaseUtils.LOADER.
 */
package com.torlelio.walmart.dc.hbase;

public interface HbaseProperties {

	// Zookeeper
	static final String ZK_QUORUM = "M2DP152,M2DP153,M2DP154";
	static final String ZK_PROPERTY_CLIENTPORT = "2181";

	// table name
	static final String TB_11 = "tb_view_time";
	static final String TB_21 = "tb_cart_time";
	static final String TB_51 = "log_by_kafka_topic";
	static final String TB_62 = "recom_click_result";

	// cf name
	// 浏览
	static final String CF_11 = "vt";// eventType == 10
	// 点击加购 从购物车加购
	static final String CF_21 = "ct";// eventType = 16 || eventType = 11
	// 日志
	static final String CF_51 = "log";
	// 推荐
	static final String CF_62 = "clr";// eventType = 5 || eventType = 6 || eventType = 7

	// cf column
	static final String[] TB_11_COLUMNS = new String[] { "openid", "sessionid", "id", "ts", "store_id" };
	/**
	 * Each array's order must match the order in which HBaseUtils.generatePut adds values for that
	 * family, since columns are paired with values by index.
	 */
	static final String[] TB_21_COLUMNS = new String[] { "openid", "sessionid", "event", "action", "rec_ID", "id", "ts", "store_id" };
	static final String[] TB_51_COLUMNS = new String[] { "json" };
	static final String[] TB_62_COLUMNS = new String[] { "rec_ID", "sessionid", "ts", "id" };

	// batch
	static final int TABLE_RECORD_LIMIT = 3000;
}
