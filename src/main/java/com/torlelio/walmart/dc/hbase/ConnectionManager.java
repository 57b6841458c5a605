/*
 * Holds one process-wide HBase connection behind a lazily built singleton and hands out tables
 * from it. The first get() builds the configuration, preferring the HBASE_HOME-based one from
 * HBaseUtils and falling back to HBaseConfiguration defaults. It then overrides the ZooKeeper
 * settings and opens the connection. Every caller of get() shares that connection, so close()
 * affects all of them.
 */
package com.torlelio.walmart.dc.hbase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;

/**
 * 维护 HConnection.<br>
 * 集成公共的一些方法.<br>
 */
public class ConnectionManager {

	/**
	 * volatile is what makes the double-checked locking in get() work: other threads see either
	 * null or a fully constructed instance.
	 */
	private volatile static ConnectionManager instance;

	/**
	 * 声明一个全局的connection，首次获取实例时进行构建
	 */
	private Connection globalConnection;

	/**
	 * 单例，双重检查加锁
	 * 
	 * @return
	 * @throws IOException
	 */
	public static ConnectionManager get() throws IOException {
		if (instance == null) {
			synchronized (ConnectionManager.class) {
				if (instance == null) {
					instance = new ConnectionManager();
				}
			}
		}
		return instance;
	}

	private ConnectionManager() throws IOException {
		// createCustomizedConfiguration returns null when HBASE_HOME is unset in both the
		// environment and system properties.
		Configuration conf = HBaseUtils.createCustomizedConfiguration();
		if (conf == null) {
			conf = HBaseUtils.createConfiguration();
		}

		// These are set after the XML resources are loaded, so the properties file (or the
		// HbaseProperties defaults) wins over any quorum or port in hbase-site.xml.
		conf.set("hbase.zookeeper.quorum", HBaseUtils.LOADER.getProperty("hbase.zookeeper.quorum", HbaseProperties.ZK_QUORUM));
		conf.set("hbase.zookeeper.property.clientPort", HBaseUtils.LOADER.getProperty("hbase.zookeeper.property.clientPort", HbaseProperties.ZK_PROPERTY_CLIENTPORT));

		globalConnection = ConnectionFactory.createConnection(conf);
	}

	public Connection getConnection() {
		return globalConnection;
	}

	/**
	 * 获取一个新的table，注意使用完毕后关闭
	 * 
	 * @param tableName
	 * @return
	 * @throws IOException
	 */
	public Table getTable(String tableName) throws IOException {
		return globalConnection.getTable(TableName.valueOf(tableName));
	}

	/**
	 * 关闭table
	 * 
	 * @param table
	 * @throws IOException
	 */
	public void close(Table table) throws IOException {
		if (table == null) {
			return;
		}

		table.close();
	}

	/**
	 * 因为HConnection是支持多线程的，所以是这里防止并发的多次关闭
	 * 
	 * @param con
	 * @throws IOException
	 */
	public synchronized void close(Connection con) throws IOException {
		if (con != null) {
			con.close();
		}
	}

	/**
	 * 关闭全局connection，加锁防止并发的多次关闭
	 * 
	 * @throws IOException
	 */
	public synchronized void close() throws IOException {
		if (globalConnection != null) {
			globalConnection.close();
		}
	}

	/**
	 * 在表名后追加当天日期(yyyyMMdd).
	 * 
	 * @param tableName
	 * @return
	 */
	public String createTableName(String tableName) {
		// The date uses the JVM default time zone, so the suffix changes at local midnight. A new
		// SimpleDateFormat is built per call because that class is not thread-safe.
		return tableName + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
