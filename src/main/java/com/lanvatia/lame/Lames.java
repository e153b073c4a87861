package com.lanvatia.lame;

final class Lames {
	static {
		// Runs the first time Lames is used, so a missing native library shows up as an
		// UnsatisfiedLinkError on the first LameProxy call.
		System.loadLibrary("mp3lame");
	}
	/**
	 * Created eagerly, and the private constructor keeps it the only instance.
	 */
	private static Lames instance = new Lames();

	public static Lames getInstance() {
		return instance;
	}

	private Lames() {

	}

	/**
	 * @param inSampleRate
	 *            Input sample rate in Hz.
	 * @param inChannel
	 *            Number of channels.
	 * @param outSampleRate
	 *            Output sample rate in Hz.
	 * @param outBitrate
	 *            Output bit rate.
	 * @param quality
	 *            Encoding quality.
	 */
	protected native void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality);

	/**
	 * 
	 * @param pcmLeft
	 *            -- input pcm data, left channel
	 * @param pcmRight
	 *            -- input pcm data, right channel
	 * @param samples
	 *            -- number of samples per channel.
	 * @param mp3buf
	 *            -- Encoded MP3 frame will be copied to mp3buf
	 */
	protected native int encode(short[] pcmLeft, short[] pcmRight, int samples, byte[] mp3buf);


	/**
	 * 
	 * @param mp3buf
	 *            -- mp3 buffer array to recoder
	 */
	protected native int flush(byte[] mp3buf);


	protected native void close();
}
