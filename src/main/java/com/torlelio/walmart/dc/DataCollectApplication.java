package com.torlelio.walmart.dc;

import java.util.Arrays;
import java.util.HashSet;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

import redis.clients.jedis.JedisSentinelPool;

/**
 * Starts the data collection service: every DataCollectMgr in func, with the settings of
 * kafkaConsumer.properties.
 */
@Configuration
@ComponentScan("com.torlelio.walmart.dc.func")
@PropertySource("classpath:" + KafkaProperties.KAFKA_CONFIG_FILE + ".properties")
public class DataCollectApplication
{
	/**
	 * redis.sentinel.nodes lists the sentinels as host:port, separated by commas.
	 */
	@Bean
	public JedisSentinelPool jedisSentinelPool(Environment env)
	{
		return new JedisSentinelPool(env.getProperty("redis.sentinel.master"),
				new HashSet<String>(Arrays.asList(env.getProperty("redis.sentinel.nodes").split(","))));
	}

	public static void main(String[] args) throws InterruptedException
	{
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DataCollectApplication.class);
		// The consumers are daemon threads: the context closes at JVM shutdown, and main keeps the
		// JVM up until then.
		context.registerShutdownHook();
		Thread.currentThread().join();
	}
}
