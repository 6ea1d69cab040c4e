/*
 * Enumerates login methods, each with a stable int id separate from its ordinal. fromValue decodes
 * an id and throws IllegalArgumentException for unknown ones such as 0.
 */
package com.solralor.dailyfeed.api.enumeration;

public enum ApiLoginEnum {
	Basic(1),
	Oauth(2),
	BasicWithServer(3);

	private final int value;

	ApiLoginEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static ApiLoginEnum fromValue(int value) {
		ApiLoginEnum result = null;
		for (ApiLoginEnum apiLoginEnum : values()) {
			if (apiLoginEnum.value == value) {
				result = apiLoginEnum;
				break;
			}
		}

		if (result == null) {
			throw new IllegalArgumentException();
		}

		return result;
	}
}
