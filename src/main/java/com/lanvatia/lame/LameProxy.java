package com.lanvatia.lame;

/**
 * Static front over the single Lames instance, so every caller in the process drives the same
 * encoder through it.
 */
public final class LameProxy {

    /**
     * @param inSampleRate Input sample rate in Hz.
     * @param inChannel Number of channels.
     * @param outSampleRate Output sample rate in Hz.
     * @param outBitrate Output bit rate.
     * @param quality Encoding quality.
     */
    public static void init(int inSampleRate, int inChannel,
        int outSampleRate, int outBitrate, int quality) {
        Lames.getInstance().init(inSampleRate, inChannel, outSampleRate,
            outBitrate, quality);
    }

    /**
     * Encode buffer to mp3.
     * 
     * @param pcmLeft -- input pcm data, left channel
     * @param pcmRight -- input pcm data, right channel
     * @param samples -- number of samples per channel.
     * @param mp3buf -- Encoded MP3 frame will be copied to mp3buf
     */
    public static int encode(short[] pcmLeft, short[] pcmRight, int samples,
        byte[] mp3buf) {
        // The native return value is passed back unchanged.
        return Lames.getInstance().encode(pcmLeft, pcmRight, samples, mp3buf);
    }

    /**
     * Flush LAME buffer.
     * 
     * @param mp3buf -- mp3 buffer array to recoder
     */
    public static int flush(byte[] mp3buf) {
        return Lames.getInstance().flush(mp3buf);
    }

    /**
     * Release buffer.
     */
    public static void close() {
        Lames.getInstance().close();
    }

    /**
     * Throwing here means no copy of this class can be made by cloning.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
