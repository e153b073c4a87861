package com.cyvonex.app_school.audio;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvonex.appschool.lame.LameUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes the PCM blocks AudioRecordManager reads to MP3 through LameUtils, on its own Looper
 * thread. Each periodic AudioRecord notification encodes one block; message PROCESS_STOP drains
 * the rest, flushes and quits the looper. The stream belongs to the caller, which closes it.
 */
public final class EncoderThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

    static final String TAG = "EncoderThread";

    public static final int PROCESS_STOP = 1;

    private EncoderHandler handler;

    private FileOutputStream outputStream;
    private byte[] mp3Buffer;
    private CountDownLatch handlerLatch = new CountDownLatch(1);

    private List<Block> blocks = Collections.synchronizedList(new ArrayList<Block>());

    public EncoderThread(FileOutputStream outputStream, int bufferSize) {
        this.outputStream = outputStream;
        mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
    }

    public Handler getHandler() {
        try {
            handlerLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new EncoderHandler(this);
        handlerLatch.countDown();
        Looper.loop();
        if (DebugConfig.debug) Log.d(TAG, "EncoderThread end");
    }

    /**
     * Queues a copy of the samples, so the caller may reuse its buffer at once.
     */
    public void encode(short[] buffer, int size) {
        blocks.add(new Block(buffer, size));
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        encodeBlock();
    }

    /**
     * Encodes at most one block: 1 when one was taken, 0 when the queue is empty. Mono, so the
     * same samples go as both channels.
     */
    private int encodeBlock() {
        if (blocks.size() > 0) {
            Block b = blocks.remove(0);
            int encodeSize = LameUtils.encode(b.buffer, b.buffer, b.size, mp3Buffer);
            write(encodeSize);
            return 1;
        }
        return 0;
    }

    private void flush() {
        write(LameUtils.flush(mp3Buffer));
    }

    private void write(int size) {
        if (size > 0) {
            try {
                outputStream.write(mp3Buffer, 0, size);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class Block {
        private short[] buffer;
        private int size;

        Block(short[] buffer, int size) {
            this.buffer = buffer.clone();
            this.size = size;
        }
    }

    static class EncoderHandler extends Handler {
        SoftReference<EncoderThread> encoderThread;

        EncoderHandler(EncoderThread encoderThread) {
            this.encoderThread = new SoftReference<EncoderThread>(encoderThread);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROCESS_STOP) {
                EncoderThread thread = encoderThread.get();
                while (thread.encodeBlock() > 0) ;
                removeCallbacksAndMessages(null);
                thread.flush();
                getLooper().quit();
            }
        }
    }
}
