package edu.ucsd.cetus;

import java.util.ResourceBundle;

/**
 * Settings of XmlDBUp, read from the resource bundle edu/ucsd/cetus/messages.properties
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("edu.ucsd.cetus.messages");

	private Messages() {
	}

	/**
	 * @param key The setting's name
	 * @return The setting's value
	 */
	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
