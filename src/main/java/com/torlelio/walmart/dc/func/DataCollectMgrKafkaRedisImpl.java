/*
 * Runs as a Spring service that starts a Redis consumer thread once its dependencies are injected
 * (@PostConstruct) and stops it at shutdown (@PreDestroy). init builds the Kafka consumer
 * settings, reading each from the Environment and falling back to a KafkaProperties constant. It
 * then passes the topic, those settings, the sentinel pool and the pipe count to the consumer.
 * When the service is disabled or no pool is available, init returns before creating a consumer,
 * so consumer stays null and destroy skips it.
 */
package com.torlelio.walmart.dc.func;

import com.torlelio.walmart.dc.KafkaProperties;
import com.torlelio.walmart.dc.redis.WalmartRedisConsumer;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.common.errors.InterruptException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisSentinelPool;

@Service("dataCollectMgrRedis")
public class DataCollectMgrKafkaRedisImpl implements DataCollectMgr {
	
	@Autowired
	private JedisSentinelPool jedisSentinelPool;

	@Autowired
	private Environment env;
	
	/**
	 * Defaults to true when the property is absent. Setting it to false makes init return before
	 * anything is started.
	 */
	@Value("${redis.consumer.service.start:true}")
	private boolean enabled;
	/**
	 * Defaults to 10000 when the property is absent.
	 */
	@Value("${redis.consumer.pipe.count:10000}")
	private int count;
	
	private WalmartRedisConsumer consumer;
	
	@Override
	@PostConstruct
	public void init() throws Exception {
		if(!enabled) {
			return;
		}
		// @Autowired is required by default, so Spring fails at startup rather than injecting
		// null. This check only matters when the field is set some other way.
		if(jedisSentinelPool==null){
			System.out.println("Redis connot be connected");
			return;
		}
				
		Properties properties = createConsumerConfig();
		
		String topic = env.getProperty("kafka.redis.topic", KafkaProperties.REDIS_TOPIC);
		
		consumer = new WalmartRedisConsumer(topic, properties, jedisSentinelPool, count);
		consumer.start();
	}
	
	@PreDestroy
	public void destroy() throws InterruptedException {
		// Stays null when init returned early.
		if(consumer!=null) {
			try {
				// Kafka's unchecked InterruptException is ignored so that the join below still
				// runs.
				consumer.signalStop();
			} catch(InterruptException e) {
			}
			// Waits while the consumer writes what it still holds, before the pool closes.
			consumer.join();
		}
	}
	
    private Properties createConsumerConfig( )
    {
		Properties props = new Properties();
		// Each setting prefers the Spring property and falls back to the constant when the
		// property is missing.
		props.put("bootstrap.servers", env.getProperty("kafka.bootstrap.servers", KafkaProperties.BOOTSTRAP_SERVERS));
		props.put("group.id", env.getProperty("kafka.redis.consumer.group.id", KafkaProperties.REDIS_GROUP_ID));
		// Kafka's default auto-commit stores offsets every second, so records read in the last
		// second before a crash can be delivered again.
		props.put("auto.commit.interval.ms", "1000");
		props.put("key.deserializer", KafkaProperties.KEY_DESERIALIZER);
		props.put("value.deserializer", KafkaProperties.VALUE_DESERIALIZER);
        
        return props;
    }
}
