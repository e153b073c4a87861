/*
 * Plays a frame-by-frame animation, described by an XML resource, on an ImageView. Each frame's
 * bitmap is decoded only shortly before it is needed. A background thread parses the item elements
 * into Frame records that hold the raw image bytes and a duration, then posts the list to the main
 * looper, where onStart runs and frame 0 is shown. Each shown frame starts a timer for its
 * duration while a worker thread decodes the next frame, and whichever of the two finishes second
 * advances the animation through the ready flag. Showing a frame recycles the previous frame's
 * bitmap, so only the current and next frames hold decoded bitmaps.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 帧动画播放
 */

public class FrameAnimator {

    /**
     * Receives the parsed frame list; parseFrames always invokes it on the main looper.
     */
    public interface FrameListener {
        void onFramesLoaded(List<Frame> frames);
    }

    /**
     * data holds the encoded image bytes read from the raw resource, drawable holds its decoded
     * form (null until built or after recycling), and duration is the display time in
     * milliseconds.
     */
    public static class Frame {
        byte[] data;
        Drawable drawable;
        int duration;
        /**
         * Acts as a rendezvous between the display timer and the decoder: the first to finish sets
         * it, and the second sees true and shows the frame.
         */
        boolean ready = false;
    }

    //播放帧动画
    public static void playFrames(final int resId, final ImageView imageView, final Runnable onStart, final Runnable onEnd) {
        // Parsing runs off the main thread, but the callback is posted back to the main looper, so
        // onStart and the first frame run there.
        loadFrames(resId, imageView.getContext(), new FrameListener() {
            @Override
            public void onFramesLoaded(List<Frame> frames) {
                if (onStart != null) {
                    onStart.run();
                }
                startAnimation(frames, imageView, onEnd);
            }
        });
    }

    //加载帧动画列表
    private static void loadFrames(final int resId, final Context context, final FrameListener listener) {
        parseFrames(resId, context, listener);
    }

    //开始播放动画
    private static void startAnimation(List<Frame> frames, ImageView imageView, Runnable onEnd) {
        showFrame(frames, imageView, onEnd, 0);
    }

    //展示帧动画
    private static void showFrame(final List<Frame> frames, final ImageView imageView, final Runnable onEnd, final int index) {
        final Frame frame = frames.get(index);
        // Frame 0 has no previous step that pre-decoded it, so it is decoded here on the calling
        // thread. Every later frame was decoded by the previous step's worker.
        if (index == 0) {
            //是否是第一帧
            //是就buildBitmap
            frame.drawable = buildDrawable(imageView, frame);
        } else {
            //不是就释放上一帧图片
            recycleFrame(frames.get(index - 1));
        }
        imageView.setImageDrawable(frame.drawable);
        // The timer advances only while the view still shows this frame's drawable. Setting
        // another image on the view therefore stops the chain, because the decoder callback then
        // only sets ready.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //异步播放图片，并且在图片显示结束后，开始显示下一帧
                if (imageView.getDrawable() == frame.drawable) {
                    if (index + 1 < frames.size()) {
                        Frame nextFrame = frames.get(index + 1);
                        // Example: frame 3 lasts 100 ms and frame 4 takes 150 ms to decode. The
                        // timer fires first and sets ready, and the decoder callback at 150 ms
                        // sees true and shows frame 4. If decoding takes only 40 ms, the roles
                        // swap.
                        if (nextFrame.ready) {
                            showFrame(frames, imageView, onEnd, index + 1);
                        } else {
                            nextFrame.ready = true;
                        }
                    } else {
                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }
                }
            }
        }, frame.duration);
        // Decodes the next frame in parallel with the current frame's display time, so decoding
        // does not block the main thread.
        if (index + 1 < frames.size()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Frame nextFrame = frames.get(index + 1);
                    nextFrame.drawable = buildDrawable(imageView, nextFrame);
                    // ready is read and written only inside main-looper callbacks, so the timer
                    // and the decoder never race on it.
                    new Handler(imageView.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (nextFrame.ready) {
                                showFrame(frames, imageView, onEnd, index + 1);
                            } else {
                                nextFrame.ready = true;
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private static Drawable buildDrawable(ImageView imageView, Frame frame) {
        return new BitmapDrawable(imageView.getContext().getResources(), BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length));
    }

    /**
     * Frees the bitmap and clears drawable and ready but keeps data, so the frame could be decoded
     * again. The cast holds because buildDrawable always produces a BitmapDrawable.
     */
    private static void recycleFrame(Frame frame) {
        BitmapDrawable oldDraw = (BitmapDrawable) frame.drawable;
        oldDraw.getBitmap().recycle();
        frame.drawable = null;
        frame.ready = false;
    }

    private static void parseFrames(final int resId, final Context context, final FrameListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Frame> frames = new ArrayList<>();
                XmlResourceParser xmlResourceParser = context.getResources().getXml(resId);
                try {
                    int event = xmlResourceParser.getEventType();
                    byte[] data = null;
                    int duration;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT :
                                break;
                            case XmlPullParser.START_TAG :
                                // Only item elements become frames; the root element, the document
                                // events and the end tags are skipped.
                                if (xmlResourceParser.getName().equals("item")) {
                                    data = null;
                                    // Per-item defaults: 1000 ms duration, and null data when the
                                    // item has no drawable attribute.
                                    duration = 1000;
                                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                                        if (xmlResourceParser.getAttributeName(i).equals("drawable")) {
                                            String value = xmlResourceParser.getAttributeValue(i);
                                            // In a compiled XML resource, a reference reads as "@"
                                            // followed by the decimal resource id, so dropping the
                                            // first character leaves a number to parse, for
                                            // example "@123" → 123.
                                            int resourceId = Integer.parseInt(value.substring(1));
                                            InputStream inputStream = context.getResources().openRawResource(resourceId);
                                            try {
                                                // Reads the whole raw resource into memory; decoding
                                                // happens later, per frame.
                                                data = IOUtils.toByteArray(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                        } else if (xmlResourceParser.getAttributeName(i).equals("duration")) {
                                            // Falls back to 1000 ms if the attribute cannot be
                                            // read as an integer.
                                            duration = xmlResourceParser.getAttributeIntValue(i, 1000);
                                        }
                                    }
                                    Frame frame = new Frame();
                                    frame.data = data;
                                    frame.duration = duration;
                                    frames.add(frame);
                                }
                                break;
                            case XmlPullParser.END_TAG :
                                break;
                        }
                        event = xmlResourceParser.next();
                    }
                } catch (IOException e) {
                    // After an IO or parse error the loop stops, but the frames collected so far
                    // are still delivered below.
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } finally {
                    xmlResourceParser.close();
                }
                // Delivers the list on the main thread, because the listener starts touching the
                // ImageView.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFramesLoaded(frames);
                        }
                    }
                });
            }
        }).start();
    }
}
