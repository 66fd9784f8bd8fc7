package app.logging;

import android.util.Log;

import timber.log.Timber;

/**
 * The app's logging facade. Every call is static and handed on to Timber, whose tree the application
 * plants. A message is formatted only when arguments follow it; a lone Throwable argument is logged as
 * the cause.
 */
public final class Logger {

	private Logger() {
	}

	public static void log(String message, Object... args) {
		emit(Log.DEBUG, null, message, args);
	}

	public static void log(Throwable t, String message) {
		emit(Log.DEBUG, t, message);
	}

	public static void d(String message) {
		emit(Log.DEBUG, null, message);
	}

	public static void debug(String message) {
		emit(Log.DEBUG, null, message);
	}

	public static void verbose(String message) {
		emit(Log.VERBOSE, null, message);
	}

	public static void info(String message) {
		emit(Log.INFO, null, message);
	}

	public static void warn(String message) {
		emit(Log.WARN, null, message);
	}

	public static void warn(Throwable t, String message) {
		emit(Log.WARN, t, message);
	}

	public static void error(String message, Object... args) {
		emit(Log.ERROR, null, message, args);
	}

	public static void logError(String message) {
		emit(Log.ERROR, null, message);
	}

	public static void logError(Throwable t, String message) {
		emit(Log.ERROR, t, message);
	}

	public static void logException(Throwable t, String message) {
		emit(Log.ERROR, t, message);
	}

	public static void logMessage(String message) {
		emit(Log.INFO, null, message);
	}

	private static void emit(int priority, Throwable t, String message, Object... args) {
		if (t == null && args.length == 1 && args[0] instanceof Throwable) {
			t = (Throwable) args[0];
			args = new Object[0];
		}
		Timber.log(priority, t, message, args);
	}
}
