/*
 * Writes rows to HBase tables. The put helpers build Put objects from a message string under
 * several row-key schemes; some send them at once, and others hand them back so the caller can
 * send them as a batch. initTable opens each table on its own Connection and records the pair in
 * the connections map, and closeTable removes that entry and closes both. A Table from initTable
 * must therefore be released through closeTable, or its Connection stays open.
 */
package com.torlelio.dm.plat.kafka;

import com.hadoop.ot.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseUtils {
	
	// initTable打开的表及其连接，closeTable时一并关闭
	private static Map<Table, Connection> connections = new ConcurrentHashMap<Table, Connection>();

	// 定义方法：添加单列数据
	public static void put(String message,Table table, byte[] rowkey, String columnFamily,
			String column) throws IOException {
		Put put = new Put(rowkey);
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column),
				Bytes.toBytes(message));
		// table.put sends this single-cell row immediately; callers writing many rows use addPuts
		// or generatePut and put a whole list instead.
		table.put(put);
	}

	// 定义方法：添加单列数据
	public static void put(String message,Table table, short hash, int timestamp,
			String columnFamily, String column) throws IOException {
		
//		用hash值和timestamp作为rowkey的组成部分
		Put put = new Put(Bytes.add(Bytes.toBytes(hash), Bytes.toBytes(timestamp)));
		// The rowkey built above is 6 bytes: the 2-byte big-endian short hash, then the 4-byte int
		// timestamp, so rows sharing a hash sort by timestamp.
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column),
				Bytes.toBytes(message));
		table.put(put);
	}

	// 定义方法：添加单列数据
	public static void put(String message,Table table, String hostSerialNumber, short hash, int timestamp,
			String columnFamily, String column) throws IOException {
		
//		用序列号、hash值和timestamp作为rowkey的组成部分
		Put put = new Put(Bytes.add(Bytes.toBytes(hostSerialNumber), Bytes.toBytes(hash), 
				Bytes.toBytes(timestamp)));
		// Here the key is the serial number's UTF-8 bytes, then 2 hash bytes, then 4 timestamp
		// bytes; because serial numbers can differ in length, the hash has no fixed offset.
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column),
				Bytes.toBytes(message));
		table.put(put);
	}

	// 定义方法：添加单列数据，用随机数作为rowkey
	public static void put(String message,Table table, String columnFamily,
			String column) throws IOException {
		
		//生成随机数作为rowkey值
		Random random = new Random();
		// Keys are "rowkey" plus a number from 0 to 999,999,999, e.g. "rowkey42". A repeated
		// number lands on the existing row.
		long randomValue = random.nextInt(1000000000);
		String rowkey = "rowkey" + randomValue;
		
		Put put = new Put(Bytes.toBytes(rowkey));
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column),
				Bytes.toBytes(message));
		table.put(put);
	}
	
	//生成Put对象并加入列表
	public static void addPuts(List<Put> putList, 
			String message,byte[] rowkey, String columnFamily,
			String column){
		Put put = new Put(rowkey);
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column),
				Bytes.toBytes(message));
		// Only appends to the list; nothing reaches HBase until the caller puts the list.
		putList.add(put);
	}
	
	//向Put对象添加一列
	public static void putAddColumn(Put put, 
			String message,byte[] rowkey, String columnFamily,
			String column){
		// Adds one more cell to a Put the caller already built, so the Put keeps its own row.
		put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column),
				Bytes.toBytes(message));
	}
	
	// 按'|'分割消息并生成Put对象，列数不符时返回null
	public static Put generatePut(String message, 
			List<String> recordList,
			byte[] rowkey, String columnFamily,
			String[] columnNames, int listSize) throws IOException{
		
		//清空列表
		recordList.clear();
		//按'|'分割为多列
		StringUtil.fastSplit(message, '|', 0, recordList);
		// recordList is scratch space, cleared first so one list can serve a whole poll loop. The
		// message must split into exactly listSize fields, e.g. 8 for the producer's sample
		// record, or it is echoed to stderr and skipped.
		if(recordList.size() != listSize){
			System.err.println(message);
			return null;
		}
		
		Put put = new Put(rowkey);
		
		// columnNames needs at least listSize entries, matched to the fields by position.
		for(int i = 0; i < listSize; i++){
			put.addColumn(Bytes.toBytes(columnFamily), 
					Bytes.toBytes(columnNames[i]),
					Bytes.toBytes(recordList.get(i)));
		}
		

		
		return put;

	}

	// 初始化表对象
	public static Table initTable(String tableName, String ipAddr)
			throws IOException {
		Configuration conf = HBaseConfiguration.create();
        //ipAddr格式为 主机:端口
        String ip = ipAddr.substring(0, ipAddr.indexOf(':'));
        String port = ipAddr.substring(ipAddr.indexOf(':') + 1, ipAddr.length());
        conf.set("hbase.zookeeper.quorum", ip);
        conf.set("hbase.zookeeper.property.clientPort", port);
		// Each call opens a new Connection, which closeTable closes with the returned Table.
		Connection connection = ConnectionFactory.createConnection(conf);
		Table table = connection.getTable(TableName.valueOf(tableName));
		connections.put(table, connection);
		return table;
	}
	
	// 初始化表对象
	public static Table initTable(String tableName)
			throws IOException {
		// Same as the other overload, but with a fixed three-host quorum on port 2181.
		Configuration conf = HBaseConfiguration.create();
        //使用默认的zookeeper地址和端口
        String ip = "data-node1.example,data-node2.example,data-node3.example";
        String port = "2181";
        conf.set("hbase.zookeeper.quorum", ip);
        conf.set("hbase.zookeeper.property.clientPort", port);
		Connection connection = ConnectionFactory.createConnection(conf);
		Table table = connection.getTable(TableName.valueOf(tableName));
		connections.put(table, connection);
		return table;
	}

	public static void closeTable(Table table) throws IOException {
		// A null table, as when initTable threw, is ignored, so finally blocks can call this
		// without a check. The table is closed before its connection.
		if (table != null) {
			table.close();
			Connection connection = connections.remove(table);
			if (connection != null) {
				connection.close();
			}
		}
	}

}
