/*
 * Turns JSON user-log records into Redis list updates keyed by user id, and queues them on a Jedis
 * pipeline. write parses each record and its nested event payload, skips any record it cannot use,
 * and takes an item id from the UPC or, if that is blank, from the id. Depending on the event, it
 * pushes to an NI: list, pushes to a UC: list, or adds to or removes from the UC: list, and it
 * refreshes the UC expiry whenever it touches that list. Commands are only queued, so the caller
 * must sync the pipeline for them to reach Redis, as WriteToRedis does for a single record.
 */
package com.torlelio.walmart.dc.redis;

import com.torlelio.dm.plat.common.PropertiesLoader;
import com.torlelio.walmart.dc.EventRes;
import com.torlelio.walmart.dc.JsonConversion;
import com.torlelio.walmart.dc.UserLog;
import com.torlelio.walmart.dc.UserLogProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class RedisUtils
{
    /**
     * Loaded once when the class initialises, and also read by the consumer for its batch size.
     */
    public static final Properties LOADER = PropertiesLoader.load("kafkaConsumer");

    
    /**
     * 单条数据转存至redis.host:redis.port，UC key一天后过期
     */
    public static void WriteToRedis(String record) {
        Jedis jedis = new Jedis(LOADER.getProperty("redis.host"), Integer.parseInt(LOADER.getProperty("redis.port")));
        Pipeline pipe = jedis.pipelined();
        write(Arrays.asList(record), pipe, 86400);
        // Sync sends the queued commands before the connection is closed; closing first would drop
        // them.
        pipe.sync();
        jedis.close();
    }

    /**
     * 数据转存至redis
     */
    public static void write(List<String> recordList, Pipeline pipe, int seconds) {
        // A bad or incomplete record is skipped on its own, so it does not stop the rest of the
        // batch.
        for (String record : recordList) {
            UserLog ulog = JsonConversion.getUserLogObjectByJson(record);
            if (null == ulog) {
                System.out.println("ulog is null");
                continue;
            }
            
            EventRes eventRes = JsonConversion.getEventResObjectByJson(ulog.getEventRes());
            if (null == eventRes) {
                System.out.println("eventRes is null");
                continue;
            }
            
            String uid = ulog.getOpenId();
            String event = ulog.getEvent();
            if (StringUtils.isBlank(uid) || StringUtils.isBlank(event))
            {
                continue;
            }
            // This gives 0 to 4, so comparing it with 1 trims on about one call in five.
            int rand_int = (int) (Math.random() * 5);
            
            // NI key process
            if (event.equals(UserLogProperties.EVENT_10)) {
                String itemid = eventRes.getUpc();
                if (StringUtils.isBlank(itemid)) {
                    itemid = eventRes.getId();
                    if (StringUtils.isBlank(itemid))
                    {
                        continue;
                    }
                }
                // New items go to the head of the list, so keeping indices 0 to 9 keeps the ten
                // most recent.
                pipe.lpush("NI:" + uid, itemid);
                if (rand_int == 1) {
                    // 1/5概率修剪key
                    pipe.ltrim("NI:" + uid, 0, 9);
                }
            } 
            
            //UC key process
            if (event.equals(UserLogProperties.EVENT_11) || event.equals(UserLogProperties.EVENT_12) || event.equals(UserLogProperties.EVENT_13) || event.equals(UserLogProperties.EVENT_14)) {
                String itemid = eventRes.getUpc();
                if (StringUtils.isBlank(itemid)) {
                    itemid = eventRes.getId();
                    if (StringUtils.isBlank(itemid))
                    {
                        continue;
                    }
                }
                pipe.lpush("UC:" + uid, itemid);
                // The expiry is reset on every write, so the key lives for the given seconds after
                // the user's latest UC event.
                pipe.expire("UC:" + uid, seconds);
            } 
            if (event.equals(UserLogProperties.EVENT_16)) {
                String itemid = eventRes.getUpc();
                if (StringUtils.isBlank(itemid)) {
                    itemid = eventRes.getId();
                    if (StringUtils.isBlank(itemid))
                    {
                        continue;
                    }
                }
                String type = eventRes.getType();
                if (StringUtils.isBlank(type))
                {
                    continue;
                }
                if (type.equals("inc")) {
                    pipe.lpush("UC:" + uid, itemid);
                } else {
                    // Any type other than inc removes one matching entry, the one nearest the
                    // head.
                    pipe.lrem("UC:" + uid, 1, itemid);
                }
                pipe.expire("UC:" + uid, seconds);
            } 
        }
    }

    
}
