/*
 * Defaults for the ZooKeeper address, target table, column family, column names and batch limit;
 * the loader can override the address, table and limit.
 */
package com.torlelio.walmart.dc.hbase_rec_res;

/**
 * HBase相关的常量配置
 */
public interface HbaseProperties {

	String ZK_QUORUM = "zk1.example,zk2.example,zk3.example";
	
	String ZK_PROPERTY_CLIENTPORT = "2181";
	
	String TB_64 = "recom_response_result";
	
	String CF_64 = "r";
	
	String[] TB_64_COLUMNS = {"resp_time", "recom_ID_MD5", "recom_groupID", "response"};
	
	int TABLE_RECORD_LIMIT = 3000;

}
