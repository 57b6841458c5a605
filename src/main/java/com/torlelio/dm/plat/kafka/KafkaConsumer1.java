/*
 * Consumes '|'-separated log lines from a Kafka topic and writes each as one HBase row, buffering
 * Puts and flushing them in batches. generatePut parses each value into the eight named columns
 * and rejects lines with a different field count. The table comes from HBaseUtils.initTable and is
 * released through closeTable in finally. Consumption ends after three empty polls in total or
 * after 10,000 polls, whichever comes first.
 */
package com.torlelio.dm.plat.kafka;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumer1 extends Thread{

	private final String topic;

	// 数据库表内的列名，注意顺序，需要与消息内的一致
	private String[] columnNames = { "uid", "shopid", "timestamp", "page",
			"pageid", "action", "object", "other" };
	// 列簇名
	private String columnFamilyName = "userLog";
	// HBase表名
	private String tableName = "WALMART_TEST";

	public KafkaConsumer1(String topic) {
		this.topic = topic;
	}

	// 消费KafkaProducer1发往hbase_test的消息
	public static void main(String[] args) {
		new KafkaConsumer1("hbase_test").start();
	}

	private static Properties createConsumerConfig() {
		Properties props = new Properties();
		// 设置kafka的broker地址和端口号
		props.put("bootstrap.servers", "cluster-node1.example:9092");
		// 设置消费组
		props.put("group.id", "walmart-consumer-group");
		// 设置自动提交间隔
		props.put("auto.commit.interval.ms", "1000");
		props.put("key.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");
		props.put("value.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");
		return props;
	}

	@Override
	public void run() {
		
		Table table = null;
		
		// Scratch list handed to generatePut for every record, so no list is allocated per
		// message.
		List<String> recordList = new ArrayList<String>();
		
		int exitCounter = 0;
		long finishTime = 0;
		List<Put> putList = new ArrayList<Put>();
		
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(createConsumerConfig())){
			//指定HBase表
			table = HBaseUtils.initTable(tableName);
			
			// 订阅主题列表
			consumer.subscribe(Arrays.asList(topic));
			
			long startTime = System.currentTimeMillis();
			
			//如果超过最大次数，则退出
			for (int i = 0; i < 10000; i++) {
				
				// Blocks for up to 2000 ms waiting for records.
				ConsumerRecords<String, String> records = consumer.poll(2000);
				
				System.out.println("Size: "+records.count());

				// An empty poll flushes the buffer, so rows are not left waiting for the 3000
				// threshold once traffic stops.
				if(records.count() == 0){
					//本次没有取到数据且列表中仍有数据时，提交剩余数据
					if(putList.size() > 0){
						System.out.println("Size: "+putList.size());
						//提交剩余数据
						table.put(putList);
						
						//清空列表
						putList.clear();
					}
					// exitCounter is never reset, so three empty polls end the run even if data
					// arrived between them.
					exitCounter++;
					// Only the first empty poll sets finishTime, so the reported running time ends
					// at the first lull, not at exit.
					if(finishTime == 0){
						finishTime = System.currentTimeMillis();
					}
				}
				
				// After a break the buffer is already empty, because this empty poll flushed it;
				// only a loop that runs all 10,000 polls leaves rows for the put after the loop.
				if(exitCounter == 3){
					System.out.println("Running time: " + String.valueOf(finishTime - startTime) + " ms");
					break;
				}
				
				// Each rowkey is the 36-character UUID string's bytes plus the 8-byte millisecond
				// time, 44 bytes in all, so rows written in the same millisecond still differ.
				for (ConsumerRecord<String, String> record : records) {

					//生成随机uuid，与时间戳拼在一起，作为rowkey
					byte[] rowkey = Bytes.add(Bytes.toBytes(UUID.randomUUID().toString()),
							Bytes.toBytes(System.currentTimeMillis()));
					//生成一个Put对象
					Put put = HBaseUtils.generatePut(record.value(), recordList, 
							rowkey, columnFamilyName,  columnNames, 8);
					//列数不符的消息不写入
					if (put != null) {
						putList.add(put);
					}
					
				}
				
				// Batches of 3000 or more go out in one call; a single large poll can push the
				// list well past 3000.
				if(putList.size() >= 3000){
					table.put(putList);
					//清空列表
					putList.clear();
				}
				
			}
			//退出循环后提交剩余数据
			table.put(putList);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			//关闭表
			try {
				// Runs after try-with-resources has already closed the consumer.
				HBaseUtils.closeTable(table);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
