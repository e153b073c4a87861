/*
 * Provides static logging calls at five levels, numbered 1 for info through 5 for fatal, each
 * wrapping the level, throwable and message in a Logger pushed onto the shared LoggerQueue.
 * Loading the class gets the queue instance, which starts its file-writing thread.
 */
package com.lanvatia.cube.util.logger;

public class LoggerHelper {

	private static LoggerQueue loggerQueue;

	static {
		loggerQueue = LoggerQueue.getInstance();
	}

	public static void info(Throwable throwable, String msg) {
		handlerLogger(1, throwable, msg);
	}

	public static void debug(Throwable throwable, String msg) {
		handlerLogger(2, throwable, msg);
	}

	public static void warn(Throwable throwable, String msg) {
		handlerLogger(3, throwable, msg);
	}

	public static void error(Throwable throwable, String msg) {
		handlerLogger(4, throwable, msg);
	}

	public static void fatal(Throwable throwable, String msg) {
		handlerLogger(5, throwable, msg);
	}

	/**
	 * Entries are placed at the head of the deque, which is also where the writer takes them from.
	 */
	private static void handlerLogger(int tag, Throwable throwable, String msg) {
		Logger logger = new Logger(tag);
		logger.setError(throwable);
		logger.setMsg(msg);
		loggerQueue.offerFirst(logger);
	}

}
