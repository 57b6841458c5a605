/*
 * Builds HBase Put objects from pipe-delimited messages, composes binary rowkeys from hashes,
 * timestamps and random numbers, and opens Tables on Connections cached per ZooKeeper address. The
 * consumer first calls getRowkey(message), which picks the time and ID fields and hashes the ID.
 * It then calls generatePut with the same message to map each field to a column, and both return
 * null for a message with the wrong field count. The put overloads write a single cell
 * immediately, while addPuts and generatePut only build Puts for later batching.
 */
package com.torlelio.walmart.dc.hbase_rec_res;

import com.hadoop.ot.util.StringUtil;
import com.torlelio.dm.plat.common.HdfsFileSystem;
import com.torlelio.dm.plat.common.PropertiesLoader;
import com.torlelio.walmart.dc.HashAlgorithm;
import com.torlelio.walmart.dc.UserLogProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.util.HeapMemorySizeUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.VersionInfo;

public class HBaseUtils {
	
	public static final Properties LOADER = PropertiesLoader.load("kafkaConsumer");

	/**
	 * One Connection for each zk address, shared by the tables that initTable returns.
	 */
	private static Map<String, Connection> connections = new HashMap<String, Connection>();
	
	/**
	 * put data to table
	 * @throws IOException 
	 */
	public static void put(String message, Table table, byte[] rowkey, String columnFamily, String column) throws IOException {

		Put put = new Put(rowkey);

		//column:
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), Bytes.toBytes(message));
		table.put(put);


	}
	
	
	/**
	 * put data to table
	 * @throws IOException 
	 */
	public static void put(String message, Table table, short hash, int timestamp, String columnFamily, String column) throws IOException {
		
		// Rowkey is the 2-byte hash followed by the 4-byte big-endian timestamp, 6 bytes in all.
		Put put = new Put(Bytes.add(Bytes.toBytes(hash),Bytes.toBytes(timestamp)));
		
		//column:
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), Bytes.toBytes(message));
		table.put(put);

	}
	
	/**
	 * put data to table
	 * @throws IOException 
	 */
	public static void put(String message, Table table, String hostSerialNumber, short hash, int timestamp, String columnFamily, String column) throws IOException {
		
		// Rowkey is the serial number's UTF-8 bytes, then 2 hash bytes, then 4 timestamp bytes.
		Put put = new Put(Bytes.add(Bytes.toBytes(hostSerialNumber),Bytes.toBytes(hash),Bytes.toBytes(timestamp)));
		
		//column:
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), Bytes.toBytes(message));
		table.put(put);

	}
	/**
	 * put data to table with a random rowkey
	 * @throws IOException 
	 */
	public static void put(String message, Table table, String columnFamily, String column) throws IOException {
			Random random = new Random();
			// Keys range over rowkey0 to rowkey999999999, and a repeated value writes into the
			// same row.
			long randomValue = random.nextInt(1000000000);
			String rowkey = "rowkey" + randomValue;
			Put put = new Put(Bytes.toBytes(rowkey));

			//column:
			put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), Bytes.toBytes(message));
			table.put(put);
	}
	
	public static void addPuts(List<Put> putList, String message, byte[] rowkey, String columnFamily, String column){
		Put put = new Put(rowkey);
	
		//column:
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), Bytes.toBytes(message));
		// Only queues the Put; nothing reaches HBase until the caller writes the list.
		putList.add(put);
	}


	
	public static void putAddColumn(Put put, String message, byte[] rowkey, String columnFamily, String column){
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), Bytes.toBytes(message));
	}
	
	public static Put generatePut(String message, List<String> recordList, byte[] rowkey, String columnFamily,
			String[] columnNames, int listSize) throws IOException{
		
		// recordList is a caller-owned scratch buffer, cleared here so one list can be reused
		// across messages.
		recordList.clear();
		StringUtil.fastSplit(message, '|', 0, recordList);
		
		// A wrong field count is printed to stderr and yields null, which callers must skip;
		// columnNames needs at least listSize entries.
		if(recordList.size() != listSize)
		{
			System.err.println(message);
			return null;
		}
		
		Put put = new Put(rowkey);
		
		for (int i = 0; i < listSize; i++) {
			
			put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(columnNames[i]), Bytes.toBytes(recordList.get(i)));
		}
		

		return put;
		
	}
	
	public static Put generatePut(String message, List<String> recordList, byte[] rowkey, String columnFamily) throws IOException{
		
		recordList.clear();
		StringUtil.fastSplit(message, "|", 0, recordList);
		
		// Two checks apply: the field count must equal RESPONSE_NUM_COLUMN and also the length of
		// TB_64_COLUMNS (four); the second failure returns null without printing.
		if(recordList.size() != UserLogProperties.RESPONSE_NUM_COLUMN)
		{
			System.err.println(message);
			return null;
		}
		
		Put put = new Put(rowkey);
		
		// Column names are the same for any family, so field i always lands in TB_64_COLUMNS[i].
		String[] columnList = DataConversion.getColumnArray(columnFamily);
		
		if (recordList.size() != columnList.length) {
			return null;
		}
		
		for (int i = 0; i < recordList.size(); i++) {
			
			put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(columnList[i]), Bytes.toBytes(recordList.get(i)));
		}
		

		return put;
		
	}
	
	public static Table initTable(String tableName, String ipAddr) throws IOException {

		
		Configuration conf = createConfiguration();
		
		// ipAddr must be host:port; without a colon indexOf gives -1 and substring throws.
		String ip = ipAddr.substring(0, ipAddr.indexOf(':'));
		String port = ipAddr.substring(ipAddr.indexOf(':') + 1, ipAddr.length());
		
		//address of zk
		conf.set("hbase.zookeeper.quorum", ip);
		conf.set("hbase.zookeeper.property.clientPort", port);
		
		// Calls with the same address share one Connection.
		return getConnection(conf).getTable(TableName.valueOf(tableName));
	}

	
	public static Table initTable(String tableName) throws IOException {

		
		Configuration conf = createConfiguration();
		
		//address of zk
		conf.set("hbase.zookeeper.quorum", LOADER.getProperty("hbase.zookeeper.quorum", HbaseProperties.ZK_QUORUM));
		// Loader properties override the built-in quorum and port defaults.
		conf.set("hbase.zookeeper.property.clientPort", LOADER.getProperty("hbase.zookeeper.property.clientPort", HbaseProperties.ZK_PROPERTY_CLIENTPORT));
		
		return getConnection(conf).getTable(TableName.valueOf(tableName));
	}

	/**
	 * Synchronized so concurrent callers open at most one Connection per quorum:port key, which
	 * all Tables for that address share.
	 */
	private static synchronized Connection getConnection(Configuration conf) throws IOException {
		String address = conf.get("hbase.zookeeper.quorum") + ":" + conf.get("hbase.zookeeper.property.clientPort");
		if (!connections.containsKey(address)) {
			connections.put(address, ConnectionFactory.createConnection(conf));
		}
		return connections.get(address);
	}


	public static long hashingUserid(String userid)
	{
		return HashAlgorithm.FNV1A_64_HASH.hash(userid);
	}


	/**
	 * Rowkey is the 8-byte FNV-1a hash of userid, the bytes of its last two characters, the 4-byte
	 * timestamp and a 2-byte random value; for an ASCII userid that is 8+2+4+2 = 16 bytes. The
	 * random suffix makes it unlikely that two records with the same userid and timestamp share a
	 * row. A userid shorter than two characters throws.
	 */
	public static byte[] getRowkey(String userid, int timestamp)
	{
		long hashcode = HBaseUtils.hashingUserid(userid);
		
		String lastTwoBytes = userid.substring(userid.length()-2, userid.length());
		
		Random r = new Random();
		// nextInt(Short.MAX_VALUE) yields 0..32766, so the value always fits a short.
		short randomNum = (short) r.nextInt(Short.MAX_VALUE);
		
		byte[] part1 = Bytes.add(Bytes.toBytes(hashcode),Bytes.toBytes(lastTwoBytes));
		byte[] part2 = Bytes.add(Bytes.toBytes(timestamp),Bytes.toBytes(randomNum));
		
		
		

		return Bytes.add(part1, part2);
	}
	
	/*
	 * get the timestamp by day
	 */
	public static int getTimestampByDay(String ts) throws NumberFormatException {
		// Returns ts minus ts with its last 9 digits zeroed. E.g. "1505058344806" gives
		// 1505058344806 - 1505000000000 = 58344806. Fewer than 9 characters throws.
		long timestamp = Long.parseLong(ts);
		// For a positive ts the difference is below 10^9 and fits an int, so the cast keeps it
		// exactly.
		String tsZero = ts.substring(0, ts.length() - 9) + "000000000";
		
		long timestampZero = Long.parseLong(tsZero);
		
		return (int) (timestamp - timestampZero);
	}
	
	/**
	 * Parses the message, returns null on a wrong field count, and builds the rowkey from the MD5
	 * ID field and the day offset of the time field. A non-numeric time throws
	 * NumberFormatException to the caller.
	 */
	public static byte[] getRowkey(String message)
	{
		List<String> recordList = new ArrayList<String>();
		StringUtil.fastSplit(message, "|", 0, recordList);
		
		if(recordList.size() != UserLogProperties.RESPONSE_NUM_COLUMN)
		{
			return null;
		}
		
		String recom_time = recordList.get(UserLogProperties.RECOM_TIME);
		String recom_id_md5 = recordList.get(UserLogProperties.RECOM_ID_MD5);
		
		int ts = getTimestampByDay(recom_time);
		
		return getRowkey(recom_id_md5, ts);
	}

	/**
	 * Returns null when HBASE_HOME is blank in both the environment and system properties.
	 * Otherwise the files under $HBASE_HOME/conf are added after the classpath copies, so their
	 * values win, and then the defaults version is checked.
	 */
	public static Configuration createCustomizedConfiguration() {
		/*
		 * 这里把 hbase-default.xml，hbase-site.xml
		 * 通过系统环境变量HBASE_HOME找到并加载进去
		 */
		Configuration conf = HdfsFileSystem.createConf();
		
		conf.setClassLoader(HBaseConfiguration.class.getClassLoader());
		conf.addResource("hbase-default.xml");
		conf.addResource("hbase-site.xml");
		
		String hbaseHome = System.getenv("HBASE_HOME");
		if (StringUtils.isBlank(hbaseHome))
			hbaseHome = System.getProperty("HBASE_HOME");
		
		if (StringUtils.isBlank(hbaseHome))
			return null;
		
		String xmlPath = hbaseHome + File.separator + "conf" + File.separator;
		
		Path hbaseDefaultXml = new Path(xmlPath + "hbase-default.xml");
		Path hbaseSiteXml = new Path(xmlPath + "hbase-site.xml");
		conf.addResource(hbaseDefaultXml);
		conf.addResource(hbaseSiteXml);
		
		checkDefaultsVersion(conf);
		HeapMemorySizeUtil.checkForClusterFreeMemoryLimit(conf);
		
		return conf;
	}
	
	private static void checkDefaultsVersion(Configuration conf) {
		 // Setting hbase.defaults.for.version.skip to true bypasses the check; otherwise any
		 // mismatch between the loaded defaults version and the running client version throws
		 // RuntimeException.
		 if (conf.getBoolean("hbase.defaults.for.version.skip", Boolean.FALSE)) {
			 return;
		 }
		 
		 String defaultsVersion = conf.get("hbase.defaults.for.version");
		 String thisVersion = VersionInfo.getVersion();
		 if (!thisVersion.equals(defaultsVersion)) {
			 throw new RuntimeException(
					 "hbase-default.xml file seems to be for an older version of HBase (" +
					 defaultsVersion + "), this version is " + thisVersion);
		 }
	}
	
	/**
	 * Both initTable overloads start from this plain classpath configuration, not the customized
	 * one.
	 */
	public static Configuration createConfiguration() {
		
		return HBaseConfiguration.create();
	}
	
}
