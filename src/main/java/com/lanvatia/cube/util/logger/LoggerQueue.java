/*
 * A single shared deque of Logger entries that is also the Runnable writing them to the file at
 * SDKControl.lOG_FILE_PATH. Producers add entries at the head with offerFirst and run takes from
 * the head with poll, so entries waiting together are written newest first. Each getInstance call
 * starts another thread running run on the same instance.
 */
package com.lanvatia.cube.util.logger;

import com.lanvatia.core.SDKControl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingDeque;

public class LoggerQueue extends LinkedBlockingDeque<Logger> implements Runnable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = LoggerQueue.class.getSimpleName();

	private static LoggerQueue instance;

	static {
		instance = new LoggerQueue();
	}

	public static LoggerQueue getInstance() {
		new Thread(instance).start();
		return instance;
	}

	@Override
	public boolean offerFirst(Logger e) {
		// Locks on the queue object around the insert; poll takes no such lock.
		synchronized (this) {
			boolean offerResult = super.offerFirst(e);
			return offerResult;
		}	
	}

	@Override
	public Logger poll() {
		return super.poll();
	}

	// Appends every queued entry to the log file
	@Override
	public void run() {
		FileOutputStream outputStream = null;
		File logFile = new File(SDKControl.lOG_FILE_PATH);
		// Missing parent directories are created once, before the loop starts.
		if(logFile != null) {
			File parent = logFile.getParentFile();
			if(parent != null && !parent.exists()) {
				parent.mkdirs();
			}
		}
		Logger logger = null;
		// The loop never ends or blocks: on an empty queue poll returns null at once and the loop
		// tries again.
		while (true) {
			logger = poll();

			if (logger != null ) {
				try {
					// The file is opened in append mode for each entry and closed after it, so
					// earlier content is kept; a failed write drops that entry silently.
					outputStream = new FileOutputStream(logFile,true); 
					outputStream.write(logger.toString().getBytes());
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

}
