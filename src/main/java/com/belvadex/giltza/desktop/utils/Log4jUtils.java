/*
 * Configures log4j from the giltzaDesktopLib-log4j.properties classpath resource. start loads the
 * properties, closes the stream and applies them. Any failure, including a missing resource, is
 * wrapped in an IllegalStateException.
 */
package com.belvadex.giltza.desktop.utils;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public final class Log4jUtils {

	private static final Log4jUtils INSTANCE = new Log4jUtils();

	private Log4jUtils() {
	}

	public static Log4jUtils getInstance() {
		return INSTANCE;
	}

	public void start() {
		try {

			String log4jPATH = "/giltzaDesktopLib-log4j.properties";

			InputStream inputStream = Log4jUtils.class.getResourceAsStream(log4jPATH);

			Properties props = new Properties();
			try (inputStream) {
				props.load(inputStream);
			}

			PropertyConfigurator.configure(props);

		} catch (Exception e) {

			throw new IllegalStateException("Error al inicializar el log4j", e);

		}
	}

}
