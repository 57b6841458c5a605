package com.torlelio.dm.plat.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader
{
	/**
	 * Reads the classpath resource name + ".properties"; without one the Properties stay empty, so
	 * every caller falls back on its default.
	 */
	public static Properties load(String name)
	{
		Properties properties = new Properties();
		try (InputStream in = PropertiesLoader.class.getClassLoader().getResourceAsStream(name + ".properties"))
		{
			if (in != null)
			{
				properties.load(in);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return properties;
	}
}
