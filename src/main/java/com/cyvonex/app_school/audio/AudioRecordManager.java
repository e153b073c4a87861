/*
 * Records microphone PCM with AudioRecord and encodes it to a file through EncoderThread and
 * LameUtils, posting start, volume, finish and file errors to a RecordListener on the main thread.
 * start builds the recorder, buffer, output stream and encoder through initRecorder when none
 * exists, then queues a read loop on a one-thread executor. The loop feeds each buffer to the
 * encoder and refreshes the amplitude. stop only clears the recording flag, after which the loop
 * releases the recorder, signals and joins the encoder, posts onFinished and closes the stream.
 * Each session ends with the recorder set to null, so the next start builds a new recorder and
 * encoder.
 */
package com.cyvonex.app_school.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvonex.appschool.lame.LameUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Manage a recording task of mp3 lame encoding
 */
public class AudioRecordManager {

  private AudioRecord audioRecord = null;
  /**
   * Computed in initRecorder as a byte count; it also sets the length of buffer and the number of
   * shorts each read asks for.
   */
  private int bufferSize;
  private FileOutputStream outputStream = null;
  private short[] buffer;
  private EncoderThread encoder;
  /**
   * The read loop runs while this is true; stop clears it, and start sets it only after the
   * recorder reports it is recording.
   */
  private boolean recording = false;
  private File outputFile;
  /**
   * A single worker thread, so a queued loop cannot run until the previous one has ended.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(1);
  /**
   * The last read loop queued on the worker.
   */
  private Future<?> readLoop;
  /**
   * Listener callbacks are posted here, except the "no permission" error, which is called directly
   * on the thread that called start.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  private RecordListener listener;
  /**
   * Root mean square of the last buffer read; getVolume maps it to 0–100.
   */
  private int amplitude;

  private int sampleRate;
  private int channelConfig;
  private PcmFormat format;

  public interface RecordListener {

    /**
     * audio start recording.
     */
    void onStart();

    /**
     * stop listening.
     *
     * @param outputFile audio file
     */
    void onFinished(File outputFile);

    /**
     * change audio volume.
     */
    void onVolumeChanged(int volume);

    /**
     * 没权限等
     */
    void onError(int errorCode, String errorInfo);

    /**
     * the output file could not be opened
     */
    void onFileError();
  }

  public AudioRecordManager(int sampleRate, int channelConfig, PcmFormat pcmFormat) {
    this.sampleRate = sampleRate;
    this.channelConfig = channelConfig;
    this.format = pcmFormat;
  }

  /***
   * 44.1 kHz, mono, 16-bit PCM
   */
  public AudioRecordManager() {
    this(44100, AudioFormat.CHANNEL_IN_MONO, PcmFormat.PCM_16BIT);
  }

  /**
   * start a recording task
   *
   * @param file the target audio file
   */
  public void start(final File file) {
    // A start right after stop waits here for the previous loop to release its recorder, so the
    // new recording does not reuse it.
    if (!recording && readLoop != null) {
      try {
        readLoop.get();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    synchronized (this) {
      if (recording) {
        if (listener != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onError(1, "the recording is running");
            }
          });
        }
        return;
      }

      if (DebugConfig.debug) {
        Log.d("AudioRecordManager", "Start recording");
      }

      outputFile = file;

      if (audioRecord == null) {
        initRecorder();
        // The output file could not be opened, so nothing is recorded.
        if (audioRecord == null) {
          return;
        }
      }

      try {
        audioRecord.startRecording();
      } catch (IllegalStateException e) {
      }

      int recordingState = audioRecord.getRecordingState();
      if (DebugConfig.debug) {
        Log.d("AudioRecordManager", "RecordingState: " + recordingState);
      }

      // State 1 is AudioRecord.RECORDSTATE_STOPPED, meaning startRecording did not take effect;
      // the exception above is swallowed, so this is where that case is reported. The read loop is
      // still queued, and because recording stays false it goes straight to releasing the recorder
      // and posting onFinished.
      if (recordingState == 1) {
        if (listener != null) {
          listener.onError(0, "no permission");
        }
      } else {
        recording = true;
        if (listener != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onStart();
            }
          });
        }
      }

    }

    Runnable r = new Runnable() {
      @Override
      public void run() {
        while (recording) {
          // Blocks until up to bufferSize samples arrive; a zero or negative result is only
          // logged, and the loop checks the flag again.
          int readSize = audioRecord.read(buffer, 0, bufferSize);
          if (readSize > 0) {
            encoder.encode(buffer, readSize);
            updateAmplitude(buffer, readSize);
            if (listener != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  listener.onVolumeChanged(getVolume());
                }
              });
            }
          }
          if (DebugConfig.debug) {
            Log.d("AudioRecordManager", "abc  readSize:  " + readSize);
          }
        }
        try {

          // Locks the same monitor as start's block, so releasing the recorder and nulling it
          // cannot interleave with a start that is setting up a new one.
          synchronized (AudioRecordManager.this) {
            if (audioRecord != null) {
              audioRecord.stop();
              audioRecord.release();
              audioRecord = null;
            }
          }
          // Sends message code 1 to the encoder's handler, then join blocks until that thread
          // ends, so onFinished is posted only after encoding has stopped.
          Message.obtain(encoder.getHandler(), 1).sendToTarget();
          if (DebugConfig.debug) Log.d("AudioRecordManager", "waiting for encoding thread");
          encoder.join();
          if (DebugConfig.debug) Log.d("AudioRecordManager", "done encoding thread");
          if (listener != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.onFinished(file);
              }
            });
          }

        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          // The stream is closed whether or not the join was interrupted; an interrupted join
          // skips onFinished.
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    };

    readLoop = executor.submit(r);
  }

  /**
   * stop a recording task
   */
  public void stop() {
    if (DebugConfig.debug) {
      Log.d("AudioRecordManager", "stop recording");
    }
    // Returns at once; the worker finishes the session, and a later start waits for it through
    // readLoop.
    recording = false;
  }

  /**
   * update amplitude
   */
  private void updateAmplitude(short[] buffer, int readSize) {
    // Example: samples 3 and -4 give a sum of 9 + 16 = 25, and 25 / 2 = 12.5, so sqrt gives 3.53,
    // stored as 3. A read of zero samples leaves the previous amplitude unchanged.
    double amplitudeSum = 0.0d;
    for (int i = 0; i < readSize; i++) {
      amplitudeSum += buffer[i] * buffer[i];
    }
    if (readSize > 0) {
      amplitude = (int) Math.sqrt(amplitudeSum / readSize); // 平均能量--振幅
    }
  }

  public int getVolume() {
    // Scales amplitudes 0–1999 to 0–99, so 1000 gives 50. At 2000 or above, the volume is 100.
    if (amplitude < 2000) {
      return amplitude * 100 / 2000;
    }
    return 100;
  }

  /**
   * init the records
   */
  private void initRecorder() {
    int bytesPerSample = format.getBytesPerSample();

    // getMinBufferSize returns bytes, so dividing by bytesPerSample gives the minimum size in
    // samples.
    int frameSize =
        AudioRecord.getMinBufferSize(sampleRate, channelConfig, format.getEncoding()) / bytesPerSample;

    if (DebugConfig.debug) {
      Log.d("AudioRecordManager", "Frame size: " + frameSize);
    }

    // Rounds up to a multiple of 160 samples, the same period used for position notifications. For
    // example, 1792 leaves a remainder of 32 and grows by 128 to 1920.
    if (frameSize % 160 != 0) {
      frameSize = frameSize + (160 - frameSize % 160);
      if (DebugConfig.debug) {
        Log.d("AudioRecordManager", "Frame size 1: " + frameSize);
      }
    }

    // Converts back to bytes, so 1920 samples of 16-bit PCM give 3840.
    bufferSize = frameSize * bytesPerSample;

    audioRecord = new AudioRecord(
        MediaRecorder.AudioSource.MIC,
        sampleRate,
        channelConfig,
        format.getEncoding(),
        bufferSize);
    if (DebugConfig.debug) {
      Log.d("AudioRecordManager", "abc   state:  " + audioRecord.getState());
    }

    buffer = new short[bufferSize];

    LameUtils.initWithDefaults(sampleRate, 1, sampleRate, 32);

    // outputFile must already be set when this runs. On failure, onFileError is posted, the
    // recorder is released and no encoder is created.
    try {
      outputStream = new FileOutputStream(outputFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      if (listener != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onFileError();
          }
        });
      }
      audioRecord.release();
      audioRecord = null;
      return;
    }
    encoder = new EncoderThread(outputStream, bufferSize);
    encoder.start();

    // The encoder receives the recorder's position callbacks on its own handler every 160 frames.
    audioRecord.setRecordPositionUpdateListener(encoder, encoder.getHandler());
    audioRecord.setPositionNotificationPeriod(160);
  }

  public void setListener(RecordListener listener) {
    this.listener = listener;
  }
}
