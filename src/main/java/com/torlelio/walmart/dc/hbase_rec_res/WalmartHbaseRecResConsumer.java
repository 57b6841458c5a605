/*
 * A daemon thread polls one Kafka topic, turns each pipe-delimited record into a Put with
 * HBaseUtils, and caches the Puts per table name. After each non-empty poll only lists that have
 * reached cacheLimit are written; an empty poll or close writes every list. signalStop wakes the
 * poll, and the thrown exception ends the loop. The finally block then calls close, which closes
 * the consumer, flushes what is left and closes ConnectionManager.
 */
package com.torlelio.walmart.dc.hbase_rec_res;

import com.torlelio.walmart.dc.hbase.ConnectionManager;
import com.torlelio.walmart.dc.hbase.WalmartHbaseConsumer;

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

public class WalmartHbaseRecResConsumer extends Thread implements Closeable{
	
	private Table table;
	private int cacheLimit;
	private Properties kafkaProp;
	private KafkaConsumer<String, String> consumer;
	private Map<String, List<Put>> putListByTable = new HashMap<String, List<Put>>();
	
	private Log logger = LogFactory.getLog(WalmartHbaseRecResConsumer.class);
	
	public WalmartHbaseRecResConsumer(String topic, Properties kafkaProp) throws IOException {
		
		this.kafkaProp = kafkaProp;
		consumer = new KafkaConsumer<String, String>(this.kafkaProp);
        consumer.subscribe(Arrays.asList(topic));
        // Batch size comes from table.record.limit, default 3000.
        cacheLimit = Integer.parseInt(
        		HBaseUtils.LOADER.getProperty("table.record.limit", String.valueOf(HbaseProperties.TABLE_RECORD_LIMIT)));
        setDaemon(true);
		setName(WalmartHbaseConsumer.class.getName() + "-" + getId());

	}

	@Override
	public void run() {
		List<String> recordList = new ArrayList<String>();
		try {
			while (true) {
				ConsumerRecords<String, String> records = consumer.poll(100);
				if (records.count() == 0) {
					// Flushing every list on an idle poll keeps small batches from waiting for
					// more traffic.
					flushCache(false);
					continue;
				}
				String tableName = null;
				for(ConsumerRecord<String, String> record : records) {
					
					// Records with the wrong field count give a null rowkey and are dropped.
					byte[] rowkey = HBaseUtils.getRowkey(record.value());
					if(rowkey == null)
					{
						continue;
					}
					
					Put put = HBaseUtils.generatePut(
								record.value(),
								recordList, 
								rowkey, 
								HbaseProperties.CF_64
							);
					
					if(put == null)
					{
						continue;
					}
					
					tableName = ConnectionManager.get().createTableName(DataConversion.table64);
					putToCache(tableName, put);
				}
				// With a limit of 3000, a list holding 2500 Puts stays cached until it grows or a
				// poll comes back empty.
				flushCache(true);
			}
					
		} catch (Exception e) {
			// Any exception, including the WakeupException from signalStop, ends the loop; the
			// finally block still flushes.
			logger.warn(null, e);
		} finally {
			close();
		}


	}
	public void flushCache(boolean isLimit) {
    	
		for(Map.Entry<String, List<Put>> entry : putListByTable.entrySet()) {
			
			try {
				
				if(isLimit && entry.getValue().size() < cacheLimit)
					continue;
				
				Table table = ConnectionManager.get().getTable(entry.getKey());
				
				if (table == null) {
					logger.warn(String.format("%s does not exist.", entry.getKey()));
					continue;
				}
				
				if(entry.getValue() == null)
					continue;
				

				
				// The list is cleared only after a successful write, so a failed batch is caught
				// below and retried on the next flush.
				table.put(entry.getValue());
				
				entry.getValue().clear();
				
			} catch(Exception e) {
				logger.warn(null, e);
			} 
		}
	}
	
	/**
	 * 把put按表名缓存起来
	 */
	private void putToCache(String tableName, Put put) {

		List<Put> values =  putListByTable.get(tableName);
		if(values == null) {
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
			if(consumer != null) {
				consumer.close();
			}
			
			// Flushing after the consumer closes writes whatever is still cached, regardless of
			// cacheLimit.
			flushCache(false);
			
			ConnectionManager.get().close(table);
			ConnectionManager.get().close();
			
		} catch (IOException e) {
			logger.warn(null, e);
		}
		logger.info("The consumer is offline.");			

	}

}
