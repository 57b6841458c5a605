/*
 * Sends one fixed '|'-separated record to topic hbase_test as many times as the first argument
 * says, for the consumers to parse. The record has eight fields, matching the eight columns
 * KafkaConsumer1 expects.
 */
package com.torlelio.dm.plat.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaProducer1 {
	public static void main(String[] args)
			throws NumberFormatException {
		/*
		 * 一，配置属性
		 * serializer.class : 如何序列化发送消息
		 */
		Properties props = new Properties();
		props.put("zookeeper.connect", "cluster-node1.example:2181,cluster-node2.example:2181,cluster-node3.example:2181");
		props.put("serializer.class", "kafka.serializer.StringEncoder");
		props.put("metadata.broker.list", "cluster-node1.example:9092,cluster-node2.example:9092,cluster-node3.example:9092");
		props.put("bootstrap.servers", "cluster-node1.example:9092");
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		/*
		 * 二，创建producer
		 */
		Producer<String, String> producer = new KafkaProducer<>(props);

		System.out.println("Starting to send messages.");
		/*
		 * 三，发送消息
		 */
		for (int i = 0; i < Integer.parseInt(args[0]); i++) {
				// Records carry no key, so the producer chooses the partition itself. The loop
				// bound reparses args[0] on each pass; a missing argument throws
				// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
				producer.send(new ProducerRecord<String, String>("hbase_test",
			 			"1111111111111|3402|20180818T131028.391|itempage_miaosha_soldout|1693768376041|cart_recommendation|1693768376041,1693768376041,1693768376041,1693768376041,1693768376041,1693768376041,1693768376041,1693768376041,1693768376041,1693768376041|1111111111111_1693768376041_20180818T131028.391_1234567890123"
			));
		}
		/*
		 * 四，关闭资源
		 */
		producer.close();
		// Printed after close, which waits for buffered sends to complete, so every record has
		// been handed off by this point.
		System.out.println("Finished.");
	}
}
