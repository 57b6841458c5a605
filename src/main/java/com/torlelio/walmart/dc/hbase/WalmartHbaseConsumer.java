/*
 * A daemon thread that polls one Kafka topic and writes each message to HBase. Each record gets a
 * row key and goes to the raw-log table; records whose event maps to an event table also go there.
 * Every table name carries today's date. Puts are buffered per table name and flushed in batches
 * once a table reaches cacheLimit, or in full when a poll returns nothing. Any exception,
 * including the wakeup from signalStop, ends the loop, and close() then flushes what is left and
 * closes the shared connection.
 */
package com.torlelio.walmart.dc.hbase;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class WalmartHbaseConsumer extends Thread implements Closeable {
	private Log logger = LogFactory.getLog(WalmartHbaseConsumer.class);
	private Table table;
	/**
	 * Keys are date-suffixed table names, so the buffer for a new day starts under a new key.
	 * Lists are emptied after writing but never removed.
	 */
	private Map<String, List<Put>> putListByTable = new HashMap<>();
	private Properties kafkaProp;
	private KafkaConsumer<String, String> consumer;
	private int cacheLimit;// 本地批量操作记录数量

	public WalmartHbaseConsumer(String topic, Properties kafkaProp) throws IOException {
		this.kafkaProp = kafkaProp;
		consumer = new KafkaConsumer<String, String>(this.kafkaProp);
		// subscribe topic
		consumer.subscribe(Arrays.asList(topic));
		cacheLimit = Integer.parseInt(HBaseUtils.LOADER.getProperty("table.record.limit", String.valueOf(HbaseProperties.TABLE_RECORD_LIMIT)));

		setDaemon(true);
		setName(WalmartHbaseConsumer.class.getName() + "-" + getId());
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Waits up to 100 ms for records.
				ConsumerRecords<String, String> records = consumer.poll(100);
				if (records.count() == 0) {
					// 一个批次没有取出数据，将本地存量数据全部提交
					flushCache(false);
					continue;
				}

				String tableName = null;
				for (ConsumerRecord<String, String> record : records) {
					byte[] rowkey = HBaseUtils.getRowkey(record.value());// 获取唯一rowkey
					if (rowkey == null) {
						continue;
					}

					String rawTableName = DataConversion.getTableName(record.value());

					// Unknown events give "", so only the raw-log Put below is made for them.
					if (rawTableName.equals(HbaseProperties.TB_11) || rawTableName.equals(HbaseProperties.TB_21) || rawTableName.equals(HbaseProperties.TB_62)) {
						String columnFamily = DataConversion.getColumnFamily(record.value());
						Put put = HBaseUtils.generatePut(record.value(), rowkey, columnFamily);
						if (put == null) {
							continue;
						}
						// The date is computed per record, so records after midnight are buffered
						// under the next day's table.
						tableName = ConnectionManager.get().createTableName(rawTableName);
						putToCache(tableName, put);
					}

					// 所有的数据都进入51 log_by_kafka_topic表
					Put put = HBaseUtils.generatePut(record.value(), rowkey, HbaseProperties.CF_51);
					if (put == null) {
						continue;
					}

					tableName = ConnectionManager.get().createTableName(DataConversion.table51);
					putToCache(tableName, put);

				}

				// Only tables whose buffer has reached cacheLimit are written here; smaller
				// batches wait for an empty poll or close().
				flushCache(true);
			}
		} catch (Exception e) {
			// This is where the WakeupException raised after signalStop lands, along with any
			// other exception from polling or conversion.
			logger.warn(null, e);
		} finally {
			close();
		}
	}

	/**
	 * 将Cache中的数据提交到Hbase
	 */
	public void flushCache(boolean isLimit) {

		for (Map.Entry<String, List<Put>> entry : putListByTable.entrySet()) {

			try {
				// With isLimit, smaller buffers are left for a later flush.
				if (isLimit && entry.getValue().size() < cacheLimit)
					continue;
				Table table = ConnectionManager.get().getTable(entry.getKey());
				if (entry.getKey() == null) {
					continue;
				}
				if (table == null) {
					logger.warn(String.format("%s does not exist.", entry.getKey()));
					continue;
				}

				if (entry.getValue() != null) {
					table.put(entry.getValue());
					// The list is cleared only after table.put returns. If the put throws, the
					// catch below leaves the Puts buffered, and the next flush tries them again.
					entry.getValue().clear();
				}

			} catch (Exception e) {
				logger.warn(null, e);
			}
		}

	}

	/**
	 * 将获取的Put放入putListByTable暂存，达到批量提交数据的效果
	 * 
	 * @param tableName 不同的表提交的数据也不同
	 * @param put
	 */
	private void putToCache(String tableName, Put put) {
		List<Put> values = putListByTable.get(tableName);
		if (values == null) {
			values = new ArrayList<Put>();
			putListByTable.put(tableName, values);
		}
		values.add(put);
	}

	/**
	 * Thread-safe: the next poll throws WakeupException, and the loop ends through close().
	 */
	public void signalStop() {
		consumer.wakeup();
	}

	@Override
	public void close() {
		try {
			if (consumer != null) {
				consumer.close();
			}

			// Runs after the Kafka consumer is closed because it only needs HBase; it writes every
			// non-empty buffer regardless of size.
			flushCache(false);

			ConnectionManager.get().close(table);
			// This closes the singleton's shared connection, which every user of
			// ConnectionManager.get() depends on.
			ConnectionManager.get().close();
		} catch (IOException e) {
			logger.warn(null, e);
		}

		logger.info("The consumer is offline.");
	}

}
