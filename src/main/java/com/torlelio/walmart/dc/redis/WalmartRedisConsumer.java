/*
 * Runs as a daemon thread that polls a Kafka topic, buffers the message values, and writes them to
 * Redis in batches through RedisUtils.write on a pipeline taken from a sentinel pool. A batch is
 * flushed when it reaches the configured size or when a poll returns nothing, and whatever remains
 * is flushed once the loop ends. signalStop ends the loop, and run then closes the Kafka consumer
 * itself.
 */
package com.torlelio.walmart.dc.redis;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;

public class WalmartRedisConsumer extends Thread implements Closeable
{
    private Log log = LogFactory.getLog(RedisUtils.class);

    private Log logger = LogFactory.getLog(WalmartRedisConsumer.class);

    private Properties kafkaProp;

    private KafkaConsumer<String, String> consumer;

    private JedisSentinelPool jedisSentinelPool;

    /**
     * Seconds passed to RedisUtils.write as the UC key expiry, which is one day.
     */
    private int expireTime = 86400;
    
    /**
     * Batch size limit, which defaults to RedisProperties.Pipe_RECORD_LIMIT when the property is
     * absent.
     */
    private int count;
    
    /**
     * Volatile, so the polling loop sees the stop flag when another thread sets it.
     */
    private volatile boolean running = true;

    /**
     * 每批次处理的数据集合大小取自配置 redis.consumer.pipe.count，参数 count 不使用
     */
    public WalmartRedisConsumer(String topic, Properties kafkaProp, JedisSentinelPool jedisSentinelPool, int count)
        throws IOException
    {
        this.kafkaProp = kafkaProp;
        this.jedisSentinelPool = jedisSentinelPool;

        this.consumer = new KafkaConsumer<String, String>(this.kafkaProp);
        this.consumer.subscribe(Arrays.asList(topic));
        this.count = Integer.parseInt(RedisUtils.LOADER.getProperty("redis.consumer.pipe.count", String.valueOf(RedisProperties.Pipe_RECORD_LIMIT)));
        setDaemon(true);
        setName(WalmartRedisConsumer.class.getName() + "-" + this.getId());
    }
    
    @Override
    public void run()
    {
        List<String> recordBatch = new ArrayList<String>();
        try
        {
            while (running)
            {
                ConsumerRecords<String, String> records = consumer.poll(100);
                Jedis jedis = null;
                try
                {
                    // A pooled connection is borrowed on every poll and returned in finally,
                    // including after continue.
                    jedis = jedisSentinelPool.getResource();
                    Pipeline pipe = jedis.pipelined();
                    if (records.count() == 0)
                    {
                        // An idle poll writes out whatever is buffered, so a partial batch waits
                        // only until the topic goes quiet.
                        flushCache(recordBatch, pipe);
                        continue;
                    }
                    
                    for (ConsumerRecord<String, String> record : records)
                    {
                        // This is checked before adding, so the batch never exceeds count: with
                        // 3000, the 3001st record flushes the first 3000 and then starts a new
                        // batch.
                        if (recordBatch.size() >= this.count)
                        {
                            flushCache(recordBatch, pipe);
                        }
                        recordBatch.add(record.value());
                    }
                }
                catch (Exception e)
                {
                    // The failure is logged and polling goes on, and records that were not yet
                    // cleared stay buffered for the next flush.
                    log.warn(null, e);
                }
                finally
                {
                    if (jedis != null)
                    {
                        jedis.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.warn(null, e);
        }
        finally
        {
            // Writes what is still buffered before the consumer closes.
            try (Jedis jedis = jedisSentinelPool.getResource())
            {
                flushCache(recordBatch, jedis.pipelined());
            }
            catch (Exception e)
            {
                logger.warn(null, e);
            }
            close();
        }
    }

    private void flushCache(List<String> recordBatch, Pipeline pipe)
    {
        // Write queues the commands, sync sends them, and only then is the batch cleared, so a
        // failed send leaves the records buffered.
        RedisUtils.write(recordBatch, pipe, expireTime);
        pipe.sync();
        recordBatch.clear();
        try
        {
            pipe.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void close()
    {
        try
        {
            if (consumer != null)
            {
                // Only the Kafka consumer is closed here; the sentinel pool passed in is left
                // open.
                consumer.close();
            }
        }
        catch (Exception e)
        {
            logger.warn(null, e);
        }
        logger.info("The consumer is offline.");
    }
    
    public void signalStop()
    {
        try
        {
            // The interrupt can make a blocked poll throw; either way run leaves its loop, and its
            // finally flushes the buffer and closes the consumer.
            running = false;
            if (!isInterrupted())
            {
                interrupt();
            }
        }
        catch (Exception e)
        {}
    }
}
