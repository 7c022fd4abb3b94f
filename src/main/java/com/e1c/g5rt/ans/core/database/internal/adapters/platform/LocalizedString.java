/*
 * Holds one English and one alternative text. forLocale returns the English text only for
 * Language.EN, and the other text for any other language, including null.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

public class LocalizedString {

	private final String enValue;
	private final String otherValue;
	
	public LocalizedString(String enValue, String otherValue) {
		this.enValue = enValue;
		this.otherValue = otherValue;
	}
	
	public String forLocale(Language language) {
		return language == Language.EN ? this.enValue : this.otherValue;
	}
}
