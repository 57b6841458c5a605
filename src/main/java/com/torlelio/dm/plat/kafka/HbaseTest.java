/*
 * Checks HBase connectivity. A Connection is created once in the static initializer; main uses it
 * to open one table, print its name and close the table, then closes the shared connection. The
 * static block always runs before main.
 */
package com.torlelio.dm.plat.kafka;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;

public class HbaseTest {
	
	// 声明静态配置
	public static final Configuration configuration;
	/**
	 * Shared by every getTableName call; main closes it as its last step.
	 */
	public static Connection connection=null;
	static {
		configuration = HBaseConfiguration.create();
		configuration.set("hbase.zookeeper.quorum", "cluster-node1.example,cluster-node2.example,cluster-node3.example");
		configuration.set("hbase.zookeeper.property.clientPort", "2181");
		try {
			// If creation fails, the class fails to load, with the exception as its cause.
			connection=ConnectionFactory.createConnection(configuration);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void main(String[] args) throws IOException {
		// 此处指向HBase中特定的表名，这里以KAFKA_TEST为例
		getTableName("KAFKA_TEST");
		connection.close();
	}

	// 连接指定表并打印表名
	public static void getTableName(String tableName) throws IOException {
		Table table = connection.getTable(TableName.valueOf(tableName));
		System.out.println("Connected the table: " + table.getName());
		// A nanosecond reading, meaningful only when compared with another System.nanoTime value.
		System.out.println(System.nanoTime());

		// Only the table is closed; the shared connection stays open for later calls.
		table.close();
	}

}
