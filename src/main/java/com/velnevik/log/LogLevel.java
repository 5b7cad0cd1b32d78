package com.velnevik.log;

/**
 * Log output level. The value rises with verbosity: a message is written when the global level's
 * value and the logger's own level's value are both at least the message level's value. The
 * constant names are read from logger.json.
 */
public enum LogLevel {
	LOG_LEVEL_ERROR(1),
	LOG_LEVEL_WARN(2),
	LOG_LEVEL_INFO(3),
	LOG_LEVEL_DEBUG(4);

	private final int value;

	LogLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
