/*
 * Holds the default batch size for pipelined Redis writes.
 */
package com.torlelio.walmart.dc.redis;

public interface RedisProperties
{
    int Pipe_RECORD_LIMIT = 3000;
}
