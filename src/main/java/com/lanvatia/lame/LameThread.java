/*
 * Encodes recorded 16-bit PCM blocks to MP3 through LameProxy and writes them to a file. Callers
 * queue copies of sample buffers with addTask, and each periodic AudioRecord notification encodes
 * one queued block. The thread runs a Looper whose handler, obtained with getHandler, performs the
 * stop sequence. On PROCESS_STOP the handler drains the remaining blocks, flushes the encoder,
 * closes the file and LameProxy, and quits the looper so run returns.
 */
package com.lanvatia.lame;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class LameThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

	static final String TAG = "LameThread";

	public static final int PROCESS_STOP = 1;

	private LameHandler lameHandler;

	private FileOutputStream mFileOutputStream;
	private byte[] mMp3Buffer;
	private CountDownLatch handlerLatch = new CountDownLatch(1);

	public LameThread(File file, int bufferSize) throws FileNotFoundException {
		super();
		mFileOutputStream = new FileOutputStream(file);
		// Example: a bufferSize of 1000 gives 7200 + 1000 * 2 * 1.25 = 9700 bytes for encoded
		// output.
		mMp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
	}

	public Handler getHandler() {
		try {
			// Blocks until run has created the handler; if interrupted, it returns whatever
			// lameHandler holds at that moment, possibly null.
			handlerLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return lameHandler;
	}

	@Override
	public void run() {
		Looper.prepare();
		lameHandler = new LameHandler(this);
		// The latch is released only after the handler exists, so getHandler never returns before
		// that point unless interrupted.
		handlerLatch.countDown();
		Looper.loop();
		Log.d(TAG, "LameThread end");
	}

	/**
	 * Filled by addTask and emptied by encodeBlock, which both the recorder callback and the stop
	 * handler call; the synchronized wrapper guards each single list call.
	 */
	private List<Block> blocks = Collections.synchronizedList(new ArrayList<Block>());

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		encodeBlock();
	}

	private int encodeBlock() {
		// Takes the oldest block and returns 1 once it is handled, even if encoding yields no
		// bytes; an empty list returns 0, which ends the drain loop in the handler.
		if ( blocks.size() > 0) {
			Block b = blocks.remove(0);
			int size = b.getSize();
			short[] data = b.getData();
			// The same samples are passed as both the left and the right input.
			int encode_size = LameProxy.encode(data, data, size, mMp3Buffer);
			if (encode_size > 0) {
				try {
					mFileOutputStream.write(mMp3Buffer, 0, encode_size);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return 1;
		}
		return 0;
	}

	private int flushAndRelease() {
		// Writes any bytes the encoder still holds, then closes the file and the encoder in
		// finally, so they close even if the write fails.
		final int flushResult = LameProxy.flush(mMp3Buffer);
		try {
			if (flushResult > 0) {
				mFileOutputStream.write(mMp3Buffer, 0, flushResult);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mFileOutputStream != null) {
				try {
					mFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
			LameProxy.close();
		}
		return 0;
	}

	public void addTask(short[] buffer, int size){
		Block b= new Block(buffer,size);
		blocks.add(b);
	}

	private class Block{

		private short[] buffer;
		private int size;

		public Block(short[] buffer, int size){
			// The copy lets the caller reuse its buffer once addTask returns.
			this.buffer = buffer.clone();
			this.size = size;
		}

		public short[] getData(){
			return this.buffer;
		}

		public int getSize(){
			return this.size;
		}

	}

	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	static class LameHandler extends Handler {
		/**
		 * A soft reference, so the handler does not keep the thread strongly reachable.
		 */
		SoftReference<LameThread> lameThread;

		public LameHandler(LameThread lameThread) {
			this.lameThread = new SoftReference<LameThread>(lameThread);
		}
		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG, "LamerHandler[" + this + "] handler what " + msg.what);
			switch (msg.what) {
			case PROCESS_STOP:

				Log.d(TAG, "LamerHandler[" + this + "] process stop");
				LameThread l = lameThread.get();
				while (l.encodeBlock() > 0) ;
				// Drops messages still pending before the encoder is closed.
				this.removeCallbacksAndMessages(null);
				l.flushAndRelease();
				Log.e(TAG, "Looper[" + getLooper() + "] quit");
				// Quitting the looper lets run return and log its end.
				this.getLooper().quit();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

}
