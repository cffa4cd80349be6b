/*
 * Keeps an in-memory history of log messages, capped at 500 entries, and mirrors each saved one to
 * the Android system log. Every level helper funnels into log. log asks CanSaveLogMessage whether
 * the logger is enabled and the level's rank reaches the current threshold. It then trims the
 * oldest entries when the history is full, appends a timestamped Message and forwards it to
 * LogInternalMessage. The messages vector also serves as the lock for the threshold fields.
 */
package dalbetia.mobile.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class BxLogger {

	/**
	 * Holds one log call; time is in epoch milliseconds, and 0 means no timestamp.
	 */
	public static class Message {
		
		private final String level;
		private final String tag;
		private final String message;
		private final Throwable cause;
		/**
		 * Not final because the five-argument constructor sets it after delegating to the
		 * four-argument one.
		 */
		private long time;
		
		private Message(String level, String tag, String message,
				Throwable cause, long time) {
			this(level, tag, message, cause);
			this.time = time;
		}
		
		private Message(String level, String tag, String message,
				Throwable cause) {
			this.level = level;
			this.tag = tag;
			this.message = message;
			this.cause = cause;
		}
				
		public String GetLevel() {
			return level;
		}
		
		public String GetTag() {
			return tag;
		}
		
		public String GetMessage() {
			return message;
		}
		
		public Throwable GetCause() {
			return cause;
		}

		/**
		 * Builds a new Date on each call and returns null when time is 0, which is what the
		 * four-argument constructor leaves.
		 */
		public Date GetTime() {
			if (time > 0) {
				return new Date(time);
			}
			
			return null;
		}
		
		/**
		 * Example with a time, tag "Net" and an IOException cause: "12:03:04.567: [e - Net] failed
		 * - java.io.IOException", with two spaces before the dash because the cause part brings
		 * its own leading space. While the logger is disabled, Object's default string is returned
		 * instead.
		 */
		@Override
		public String toString() {
			if (!BxLogger.IsEnabled()) {
				return super.toString();
			}
			
			return String.format("%s[%s%s] %s %s", 
					(time > 0 ? timeFormatter.format(GetTime()) + ": " : ""), 
					level, 
					(tag != null && tag.length() > 0 ? " - " + tag : ""), 
					message, 
					(cause != null ? " - " + cause.toString() : ""));
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cause == null) ? 0 : cause.hashCode());
			result = prime * result + ((level == null) ? 0 : level.hashCode());
			result = prime * result + ((tag == null) ? 0 : tag.hashCode());
			result = prime * result + ((message == null) ? 0 : message.hashCode());
			// Time takes part in the hash, as it does in equals, so otherwise identical messages
			// from different milliseconds are distinct.
			result = prime * result + (int) (time ^ (time >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Message other = (Message) obj;
			if (cause == null) {
				if (other.cause != null)
					return false;
			} else if (!cause.equals(other.cause))
				return false;
			if (level == null) {
				if (other.level != null)
					return false;
			} else if (!level.equals(other.level))
				return false;
			if (tag == null) {
				if (other.tag != null)
					return false;
			} else if (!tag.equals(other.tag))
				return false;
			if (message == null) {
				if (other.message != null)
					return false;
			} else if (!message.equals(other.message))
				return false;
			if (time != other.time)
				return false;
			return true;
		}

	}

	public static final String LEVEL_TRACE = "t";
	public static final String LEVEL_DEBUG = "d";
	public static final String LEVEL_INFO = "i";
	public static final String LEVEL_WARN = "w";
	public static final String LEVEL_ERROR = "e";
	public static final String LEVEL_FATAL = "f";

	private static final String LOG_TAG = "BxLogger";

	private static final double CAPACITY_FREE_PERCENT = 0.25d;
	private static final int LOG_CAPACITY = 500;
	/**
	 * round(500 * 0.25) = 125.
	 */
	private static final int FREE_ELEMENTS_COUNT = Math.round(LOG_CAPACITY*(float)CAPACITY_FREE_PERCENT);

	private static final String DEFAULT_LOGGER_LEVEL = LEVEL_INFO;
	private static String currLogLevel = DEFAULT_LOGGER_LEVEL;
	/**
	 * Rank of currLogLevel in LOG_PRIORITIES_ARRAY; with the default info level it is 2.
	 */
	private static int currLogPriority;
	
	private static final String[] LOG_PRIORITIES_ARRAY = new String[] { LEVEL_TRACE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARN, LEVEL_ERROR, LEVEL_FATAL };
	/**
	 * Maps each level letter to its rank, trace 0 up to fatal 5.
	 */
	private static final Map<String, Integer> LOG_PRIORITIES_MAP = new HashMap<String, Integer>(LOG_PRIORITIES_ARRAY.length);
	
	/**
	 * Saved messages, oldest first; also the monitor for currLogLevel and currLogPriority.
	 */
	private static final Vector<Message> messages = new Vector<Message>(LOG_CAPACITY);
	
	private static final String TIME_FORMATTER_PATTERN = "HH:mm:ss.SSS";
	private static final DateFormat timeFormatter = new SimpleDateFormat(TIME_FORMATTER_PATTERN, Locale.getDefault());
	
	static {
		for(int idx = LOG_PRIORITIES_ARRAY.length-1; idx >= 0; idx--) {
			LOG_PRIORITIES_MAP.put(LOG_PRIORITIES_ARRAY[idx], idx);
		}
		// the priority map must be filled before the current priority is resolved
		currLogPriority = GetLogPriority(currLogLevel);
	}

	public static boolean IsError() {
		return CanSaveLogMessage(LEVEL_ERROR);
	}
	
	public static void error(String message) {
		error(null, message, (Throwable)null);
	}
	
	public static void error(String tag, String message) {
		error(tag, message, (Throwable)null);
	}
	
	public static void error(String message, Throwable cause) {
		error(null, message, cause);
	}
	
	public static void error(String tag, String message, Throwable cause) {
		log(LEVEL_ERROR, tag, message, cause);
	}
	
	public static boolean IsWarn() {
		return CanSaveLogMessage(LEVEL_WARN);
	}
	
	public static void warn(String message) {
		warn(null, message, (Throwable)null);
	}
	
	public static void warn(String tag, String message) {
		warn(tag, message, (Throwable)null);
	}
	
	public static void warn(String message, Throwable cause) {
		warn(null, message, cause);
	}
	
	public static void warn(String tag, String message, Throwable cause) {
		log(LEVEL_WARN, tag, message, cause);
	}

	public static boolean IsInfo() {
		return CanSaveLogMessage(LEVEL_INFO);
	}
	
	public static void info(String message) {
		info(null, message);
	}
	
	public static void info(String tag, String message) {
		log(LEVEL_INFO, tag, message, null);
	}
	
	public static boolean IsDebug() {
		return CanSaveLogMessage(LEVEL_DEBUG);
	}
	
	public static void debug(String message) {
		debug(null, message, (Throwable)null);
	}
	
	public static void debug(String tag, String message) {
		debug(tag, message, (Throwable)null);
	}
	
	public static void debug(String message, Throwable cause) {
		debug(null, message, cause);
	}
	
	public static void debug(String tag, String message, Throwable cause) {
		log(LEVEL_DEBUG, tag, message, cause);
	}
	
	public static boolean IsTrace() {
		return CanSaveLogMessage(LEVEL_TRACE);
	}
	
	public static void trace(String message) {
		trace(null, message);
	}
	
	public static void trace(String tag, String message) {
		log(LEVEL_TRACE, tag, message, null);
	}
			
	public static void log(String level, String message) {
		log(level, null, message, null);
	}
	
	public static void log(String level, String tag, String message) {
		log(level, tag, message, null);
	}
	
	/**
	 * A null or unknown level is dropped, since its rank of -1 is below every threshold.
	 */
	public static void log(String level, String tag, String message, Throwable cause) {
		if (!CanSaveLogMessage(level)) {
			return;
		}
		
		// With 500 messages held, the loop from 125 down to 0 removes the 126 oldest, leaving 374
		// before the new one is added. The size is checked again under the lock, so a thread that
		// waited for the lock does not trim a vector another thread has already trimmed.
		if (messages.size() >= LOG_CAPACITY) {
			synchronized (messages) {
				if (messages.size() >= LOG_CAPACITY) {
					for(int idx = FREE_ELEMENTS_COUNT; idx >= 0; idx--) {
						messages.removeElementAt(0);
					}
				}
			}
		}
		
		Message newLogMessage = new Message(level, tag, message, cause, System.currentTimeMillis());
		messages.addElement(newLogMessage);
		LogInternalMessage(newLogMessage);				
	}

	/**
	 * An empty or null tag is replaced by the level letter, so the system log always gets a tag.
	 * Trace goes out as verbose with a "[t]" prefix, and fatal uses the error priority.
	 */
	private static void LogInternalMessage(Message message) {
		if (message == null) {
			return;
		}

		String messageTag = message.GetTag();
		if (messageTag == null || messageTag.length() == 0) {
			messageTag = message.GetLevel();
		}
		
		if (LEVEL_TRACE.equals(message.GetLevel())) {
			Log.v(messageTag, String.format("[%s] %s", message.GetLevel(), message.GetMessage()), message.GetCause());
		} else if(LEVEL_DEBUG.equals(message.GetLevel())) {
			Log.d(messageTag, message.GetMessage(), message.GetCause());
		} else if(LEVEL_INFO.equals(message.GetLevel())) {
			Log.i(messageTag, message.GetMessage(), message.GetCause());
		} else if(LEVEL_WARN.equals(message.GetLevel())) {
			Log.w(messageTag, message.GetMessage(), message.GetCause());
		} else if(LEVEL_ERROR.equals(message.GetLevel())) {
			Log.e(messageTag, message.GetMessage(), message.GetCause());
		} else if(LEVEL_FATAL.equals(message.GetLevel())) {
			Log.e(messageTag, message.GetMessage(), message.GetCause());
		}
	}

	/**
	 * Saves when the level's rank is at or above the threshold. With threshold info (2), "w" (3)
	 * passes and "d" (1) is dropped.
	 */
	private static boolean CanSaveLogMessage(String level) {
		if (!IsEnabled()) {
			return false;
		}
		
		synchronized (messages) {
			if (currLogPriority <= GetLogPriority(level)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean loggerEnabled = true;
	public static boolean IsEnabled(){
		return loggerEnabled;
	}
	public static void SetEnabled(boolean enabled) {
		loggerEnabled = enabled;
	}

	/**
	 * Returns -1 for a null, empty or unknown level, otherwise its rank.
	 */
	private static int GetLogPriority(String level) {
		int logPriority = -1;
		if (TextUtils.isEmpty(level)) {
			return logPriority;
		}
		
		Integer priorityWrapper = LOG_PRIORITIES_MAP.get(level);
		if (priorityWrapper != null) {
			logPriority = priorityWrapper.intValue();
		}
		
		return logPriority;
	}
	
	/**
	 * An unknown or empty level is ignored and the threshold stays as it was. The announcement is
	 * filtered by the new threshold, so after switching to "e" it is not saved.
	 */
	public static void SetCurrLoggerLevel(String newLevel) {
		int newLogPriority = GetLogPriority(newLevel);
		if (newLogPriority < 0) {
			return;
		}
		
		synchronized (messages) {
			currLogLevel = newLevel;
			currLogPriority = newLogPriority;
		}

		info(LOG_TAG, "Logger lever changed to: " + newLevel);
	}

	/**
	 * Returns the live vector, so later logging and trimming show through to the caller.
	 */
	public static Vector<Message> GetMessages() {
		return messages;
	}
}
