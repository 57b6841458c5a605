/*
 * Reads a Kafka topic and appends each record's value as a line to the HDFS stream shared through
 * HDFSUtils. That stream must be set before the thread starts, as KafkaHdfsTest does. Polling
 * stops after three empty polls in total or after 1000 polls.
 */
package com.torlelio.dm.plat.kafka;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumer2 extends Thread {

	private final String topic;
	// 同步锁
	public static String lock = "lock";

	public KafkaConsumer2(String topic) {
		this.topic = topic;
	}

	private static Properties createConsumerConfig() {
		// The group id matches KafkaConsumer1 and KafkaConsumerRedis, so consumers run at the same
		// time split the topic's partitions between them rather than each seeing every record.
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

		int exitCounter = 0;

		long startTime = System.currentTimeMillis();

		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(
				createConsumerConfig())) {

			// 订阅主题列表
			consumer.subscribe(Arrays.asList(topic));

			// 如果超过最大次数，则退出
			for (int i = 0; i < 1000; i++) {

				ConsumerRecords<String, String> records = consumer
						.poll(1000);

				System.out.println("Size: " + records.count());
				
				// Empty polls are counted in total, not consecutively.
				if(records.count() == 0) exitCounter++;
				
				if(exitCounter == 3){
					// Running time is taken at the third empty poll, so it includes those idle
					// waits of up to 1 s each.
					long finishTime = System.currentTimeMillis();
					System.out.println("Running time: " + String.valueOf(finishTime - startTime) + " ms");
					break;
				}

				for (ConsumerRecord<String, String> record : records) {

					System.out.println("Received a message: " + record.value());

					// The stream is fetched for each record; an IOException from a write ends the
					// loop through the catch below.
					writeFile(HDFSUtils.getHdfsOutStream(), record.value());
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Bytes use the platform default charset, and a newline follows each message. A write error is
	 * thrown on, and ends the consumption.
	 */
	private void writeFile(FSDataOutputStream hdfsOutStream, String message) throws IOException {
		hdfsOutStream.write(message.getBytes());
		hdfsOutStream.write("\n".getBytes());
	}

}
