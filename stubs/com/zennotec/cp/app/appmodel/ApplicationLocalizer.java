package com.zennotec.cp.app.appmodel;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for the gateway's application model: the localized strings of a bundle, read from
 * its OSGI-INF/l10n/bundle.properties.
 */
public class ApplicationLocalizer {

	private Properties properties = new Properties();

	public ApplicationLocalizer(ClassLoader loader) {
		try {
			InputStream in = loader.getResourceAsStream("OSGI-INF/l10n/bundle.properties");
			if (in != null) {
				properties.load(in);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the property formatted with the arguments, or the key when it is not defined
	 */
	public String getLocalizedProperty(String key, Object[] args) {
		return MessageFormat.format(properties.getProperty(key, key), args);
	}
}
