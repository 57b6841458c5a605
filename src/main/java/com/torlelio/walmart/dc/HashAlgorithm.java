/*
 * A one-value enum. hash XORs each UTF-8 byte, taken as unsigned, into a 64-bit state and then
 * multiplies by the prime, letting the product wrap.
 */
package com.torlelio.walmart.dc;

import java.nio.charset.StandardCharsets;

public enum HashAlgorithm
{
	/**
	 * 64-bit FNV-1a of the key's UTF-8 bytes.
	 */
	FNV1A_64_HASH;

	private static final long FNV_64_INIT = 0xcbf29ce484222325L;
	private static final long FNV_64_PRIME = 0x100000001b3L;

	public long hash(String key)
	{
		long rv = FNV_64_INIT;
		for (byte b : key.getBytes(StandardCharsets.UTF_8))
		{
			rv ^= b & 0xff;
			rv *= FNV_64_PRIME;
		}
		return rv;
	}
}
