/*
 * A Spring service that, once its Environment is injected, builds two Kafka consumer threads: one
 * for user logs bound for HBase and one for recommendation responses. Each has its own topic and
 * group, read from properties with constant defaults. Both share the broker list and deserializers
 * through createConsumerConfig. init starts both, and destroy only signals them to stop when the
 * context closes.
 */
package com.torlelio.walmart.dc.func;

import com.torlelio.walmart.dc.KafkaProperties;
import com.torlelio.walmart.dc.hbase.WalmartHbaseConsumer;
import com.torlelio.walmart.dc.hbase_rec_res.WalmartHbaseRecResConsumer;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service("dataCollectMgrHbase")
public class DataCollectMgrKafkaHbaseImpl implements DataCollectMgr {

	@Autowired
	private Environment env;

	private WalmartHbaseConsumer consumer;

	private WalmartHbaseRecResConsumer recResConsumer;

	@Override
	@PostConstruct
	public void init() throws Exception {
		// Each setting falls back to its constant when the property is absent.
		consumer = new WalmartHbaseConsumer(env.getProperty("kafka.hbase.topic", KafkaProperties.HBASE_TOPIC),
				createConsumerConfig("kafka.hbase.consumer.group.id", KafkaProperties.HBASE_GROUP_ID));
		recResConsumer = new WalmartHbaseRecResConsumer(env.getProperty("kafka.hbase.rec.res.topic", KafkaProperties.HBASE_REC_RES_TOPIC),
				createConsumerConfig("kafka.hbase.rec.res.consumer.group.id", KafkaProperties.HBASE_REC_RES_GROUP_ID));
		// Both consumers are built before either starts, so if a constructor throws, no thread is
		// left running.
		consumer.start();
		recResConsumer.start();
	}

	@PreDestroy
	public void destroy() {
		// The null checks cover an init that threw before assigning the field.
		if (consumer != null) {
			consumer.signalStop();
		}
		if (recResConsumer != null) {
			recResConsumer.signalStop();
		}
	}

	private Properties createConsumerConfig(String groupKey, String defaultGroup) {
		Properties props = new Properties();
		props.put("bootstrap.servers", env.getProperty("kafka.bootstrap.servers", KafkaProperties.BOOTSTRAP_SERVERS));
		props.put("group.id", env.getProperty(groupKey, defaultGroup));
		// Only the commit interval is set here; whether auto-commit is on is left to the Kafka
		// client default.
		props.put("auto.commit.interval.ms", "1000");
		props.put("key.deserializer", KafkaProperties.KEY_DESERIALIZER);
		props.put("value.deserializer", KafkaProperties.VALUE_DESERIALIZER);
		return props;
	}
}
