/*
 * Consumes a topic named in KafkaProperties and passes each record's value to
 * RedisUtils.WriteToRedis. Polls of up to 100 ms repeat at most 1000 times, and the loop stops
 * once three polls in total have returned nothing, printing the elapsed time. Any exception,
 * whether from Kafka or from the Redis write, ends consumption and is only printed.
 */
package com.torlelio.dm.plat.kafka;

import com.torlelio.walmart.dc.KafkaProperties;
import com.torlelio.walmart.dc.redis.RedisUtils;

import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumerRedis extends Thread{

	private final String topic;

	public KafkaConsumerRedis(String topic) {
		this.topic = topic;
	}

	public static void main(String[] args) {
		new KafkaConsumerRedis(KafkaProperties.REDIS_TOPIC).start();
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

		int exitCounter = 0;
		
		long startTime = System.currentTimeMillis();
		
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(createConsumerConfig())){
			
			System.out.println(topic);
			// 订阅主题列表
			consumer.subscribe(Arrays.asList(topic));
			System.out.println(Arrays.asList(topic));
			// 如果超过最大次数，则退出
			for (int i = 0; i < 1000; i++) {
				
				// With a 100 ms timeout, three empty polls can add up to a few hundred ms of idle
				// time before the run ends.
				ConsumerRecords<String, String> records = consumer.poll(100);

				System.out.println("Size: "+records.count());
				if(records.count() == 0) exitCounter++;
				
				if(exitCounter == 3){
					long finishTime = System.currentTimeMillis();
					System.out.println("Running time: " + String.valueOf(finishTime - startTime) + " ms");
					break;
				}
				
				// Values are written in poll order, one call per record.
				for (ConsumerRecord<String, String> record : records) {
					System.out.println("Received a message: "+record.value());
					
					RedisUtils.WriteToRedis(record.value());
				}
				
			}
		} catch (Exception e) {
			// Catching Exception also covers unchecked failures from the Redis helper;
			// try-with-resources closes the consumer either way.
			e.printStackTrace();
		}

	}
	


}
