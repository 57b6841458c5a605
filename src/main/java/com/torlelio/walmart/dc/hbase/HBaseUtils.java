/*
 * Turns a JSON user-log message into an HBase row key and a Put, and builds the Hadoop
 * configuration the connection uses. getRowkey(message) derives the key from the user's openId and
 * the milliseconds elapsed since midnight in UTC+8. generatePut then fills one column family with
 * values taken from the message in the order of that family's column array. LOADER is the shared
 * "kafkaConsumer" properties object that the other classes read for their overrides.
 */
package com.torlelio.walmart.dc.hbase;

import com.torlelio.dm.plat.common.HdfsFileSystem;
import com.torlelio.dm.plat.common.PropertiesLoader;
import com.torlelio.walmart.dc.EventRes;
import com.torlelio.walmart.dc.HashAlgorithm;
import com.torlelio.walmart.dc.JsonConversion;
import com.torlelio.walmart.dc.UserLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.util.HeapMemorySizeUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.VersionInfo;

/**
 * 转换相关的函数.
 */
public class HBaseUtils {

	public static final Properties LOADER = PropertiesLoader.load("kafkaConsumer");

	/**
	 * 按列族把消息转换成Put，无法转换时返回null
	 * 
	 * @param message
	 * @param rowkey
	 * @param columnFamily
	 * @return
	 * @throws IOException
	 */
	public static Put generatePut(String message, byte[] rowkey, String columnFamily) throws IOException {
		Put put = new Put(rowkey);
		// This is looked up before the message is parsed, so an unknown family still fails fast in
		// getColumnArray when it is null.
		String columnList[] = DataConversion.getColumnArray(columnFamily);

		UserLog userLog = JsonConversion.getUserLogObjectByJson(message);
		List<String> tableRecords = new ArrayList<String>();
		if (userLog == null) {
			return null;
		}

		// Every family, including the raw-log one, needs both the outer message and its nested
		// eventRes JSON to parse; otherwise no Put is produced.
		EventRes eventRes = JsonConversion.getEventResObjectByJson(userLog.getEventRes());
		if (eventRes == null) {
			return null;
		}

		switch (columnFamily) {
		case HbaseProperties.CF_62:
			// An empty or missing recommendation id is stored as "NA", and the UPC is preferred
			// over the plain id when present. The four values line up with rec_ID, sessionid, ts
			// and id.
			if (eventRes.getRid() == null || "".equals(eventRes.getRid())) {
				tableRecords.add("NA");
			} else {
				tableRecords.add(eventRes.getRid());
			}
			tableRecords.add(userLog.getSessionId());
			tableRecords.add(String.valueOf(userLog.getTs()));

			if (eventRes.getUpc() == null || eventRes.getUpc().equals("")) {
				tableRecords.add(eventRes.getId());
			} else {
				tableRecords.add(eventRes.getUpc());
			}
			break;
		case HbaseProperties.CF_21:
			// Eight values in the order openid, sessionid, event, action, rec_ID, id, ts,
			// store_id; a null type becomes "" here, and other nulls become "" when written below.
			tableRecords.add(userLog.getOpenId());
			tableRecords.add(userLog.getSessionId());
			tableRecords.add(userLog.getEvent());
			if (eventRes.getType() == null) {
				tableRecords.add("");
			} else {
				tableRecords.add(eventRes.getType());
			}
			if (eventRes.getRid() == null || "".equals(eventRes.getRid())) {
				tableRecords.add("NA");
			} else {
				tableRecords.add(eventRes.getRid());
			}
			if (eventRes.getUpc() == null || eventRes.getUpc().equals("")) {
				tableRecords.add(eventRes.getId());
			} else {
				tableRecords.add(eventRes.getUpc());
			}
			tableRecords.add(String.valueOf(userLog.getTs()));
			tableRecords.add(userLog.getStoreId());
			break;
		case HbaseProperties.CF_11:
			tableRecords.add(userLog.getOpenId());
			tableRecords.add(userLog.getSessionId());
			if (eventRes.getUpc() == null || eventRes.getUpc().equals("")) {
				tableRecords.add(eventRes.getId());
			} else {
				tableRecords.add(eventRes.getUpc());
			}
			tableRecords.add(String.valueOf(userLog.getTs()));
			tableRecords.add(userLog.getStoreId());
			break;
		case HbaseProperties.CF_51:
			// The log family stores the whole raw message as its single json column.
			tableRecords.add(message);
			break;
		default:
			return null;
		}

		// Guards against the value list and the column array drifting apart; a mismatch drops the
		// record instead of mislabeling columns.
		if (tableRecords.size() != columnList.length) {
			return null;
		}

		for (int i = 0; i < tableRecords.size(); i++) {
			if (tableRecords.get(i) == null)
				put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(columnList[i]), Bytes.toBytes(""));
			else
				put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(columnList[i]), Bytes.toBytes(tableRecords.get(i)));
		}

		return put;
	}

	/**
	 * 
	 * Hash Key
	 * 
	 * @param userid
	 * @return
	 */
	public static long hashingUserid(String userid) {
		return HashAlgorithm.FNV1A_64_HASH.hash(userid);
	}

	/**
	 * 
	 * RowKey 的组成： 哈希UserId+后两位账号+时间戳+随机数
	 * @param userid
	 * @param timestamp
	 * @return
	 */
	public static byte[] getRowkey(String userid, int timestamp) {
		// Key layout: 8-byte FNV-1a hash of userid, last two characters of userid, 4-byte time of
		// day, 2-byte random number. With an ASCII userid the key is 16 bytes, and rows sort by
		// user hash before time.
		// A userid shorter than two characters gets no rowkey, and the consumer skips that record.
		if (userid == null || userid.length() < 2) {
			return null;
		}
		long hashcode = hashingUserid(userid);
		String lastTwoBytes = userid.substring(userid.length() - 2, userid.length());
		Random r = new Random();
		// nextInt(Short.MAX_VALUE) yields 0 to 32766, which fits a positive short. It separates
		// rows for the same user and millisecond in most cases.
		short randomNum = (short) r.nextInt(Short.MAX_VALUE);

		byte[] part1 = Bytes.add(Bytes.toBytes(hashcode), Bytes.toBytes(lastTwoBytes));
		byte[] part2 = Bytes.add(Bytes.toBytes(timestamp), Bytes.toBytes(randomNum));
		return Bytes.add(part1, part2);
	}

	/**
	 * 获取时间戳的后9位
	 * 
	 * @param ts
	 *            时间戳
	 * @return ts与其后9位置零后的值的差
	 * @throws NumberFormatException
	 */

	public static int getTimestampByDay(String ts) throws NumberFormatException {
		// input:ts=1505058344806
		long timestamp = Long.parseLong(ts);
		// Works on decimal digits: "1505058344806" becomes 1505000000000, and the result is
		// 58344806. The input needs more than nine digits, or substring throws.
		String tsZero = ts.substring(0, ts.length() - 9) + "000000000";// 将后9位置零
		long timestampZero = Long.parseLong(tsZero);

		return (int) (timestamp - timestampZero);
	}

	public static int getTimestampByDay(long timestamp) throws NumberFormatException {
		// 东八区当天内已过的毫秒数
		long todayMillis = (timestamp + 8 * 3600 * 1000) % (24 * 3600 * 1000);

		return (int) todayMillis;
	}

	/**
	 * 生成rowkey
	 * 
	 * @param message 
	 * @return
	 */
	public static byte[] getRowkey(String message) {
		UserLog userLog = JsonConversion.getUserLogObjectByJson(message);
		if (userLog == null) {
			return null;
		}

		// A null or one-character openId makes getRowkey(String, int) return null, and the
		// consumer then drops the record.
		String userid = userLog.getOpenId();
		long timestamp = userLog.getTs();
		int ts = getTimestampByDay(timestamp);

		return getRowkey(userid, ts);
	}

	public static Configuration createConfiguration() {
		return HBaseConfiguration.create();
	}

	/**
	 * 构建Configuration，额外加载HBASE_HOME/conf下的配置文件，未设置HBASE_HOME时返回null
	 * 
	 * @return
	 */
	public static Configuration createCustomizedConfiguration() {
		Configuration conf = HdfsFileSystem.createConf();
		conf.setClassLoader(HBaseConfiguration.class.getClassLoader());
		// The classpath resources are added first and the HBASE_HOME files afterwards. Hadoop lets
		// later resources override earlier ones, so the files under HBASE_HOME take precedence.
		conf.addResource("hbase-default.xml");
		conf.addResource("hbase-site.xml");

		String hbaseHome = System.getenv("HBASE_HOME");
		// The environment variable is checked first, and the system property is only a fallback
		// when it is blank.
		if (StringUtils.isBlank(hbaseHome)) {
			hbaseHome = System.getProperty("HBASE_HOME");
		}

		if (StringUtils.isBlank(hbaseHome)) {
			return null;
		}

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
		// Setting hbase.defaults.for.version.skip to true turns this check off. Otherwise a
		// hbase-default.xml whose version differs from the client library aborts configuration
		// with a RuntimeException.
		if (conf.getBoolean("hbase.defaults.for.version.skip", Boolean.FALSE))
			return;
		String defaultsVersion = conf.get("hbase.defaults.for.version");
		String thisVersion = VersionInfo.getVersion();
		if (!thisVersion.equals(defaultsVersion)) {
			throw new RuntimeException("hbase-default.xml file seems to be for an older version of HBase (" + defaultsVersion + "), this version is " + thisVersion);
		}
	}

}
