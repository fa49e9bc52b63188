package com.galrono.sunflower;

import android.os.AsyncTask;

import com.galrono.sunflower.editor.VideoReverser;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.swresample;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.bytedeco.javacpp.opencv_core.cvCloneImage;
import static org.bytedeco.javacpp.opencv_core.cvCreateImage;
import static org.bytedeco.javacpp.opencv_core.cvReleaseImage;
import static org.bytedeco.javacpp.opencv_core.cvSize;
import static org.bytedeco.javacpp.opencv_imgproc.cvResize;

/**
 * Decoding for the video engine: picked video frames as owned images, and a range's sound
 * reversed.
 */
public class FrameUtils {
    private static boolean codecsLoaded = false;

    /**
     * FFmpeg's swresample must be loaded before the first grabber or recorder, or its library is
     * not found.
     */
    public static synchronized void loadCodecs() {
        if (!codecsLoaded) {
            Loader.load(avutil.class);
            Loader.load(swresample.class);
            codecsLoaded = true;
        }
    }

    /**
     * A decoded frame that owns its data: an image, or the samples of a piece of sound.
     */
    public static class DecodedFrame {
        private IplImage image;
        private final int sampleRate;
        private final int audioChannels;
        private final Buffer[] samples;

        DecodedFrame(IplImage image) {
            this.image = image;
            this.sampleRate = 0;
            this.audioChannels = 0;
            this.samples = null;
        }

        DecodedFrame(int sampleRate, int audioChannels, Buffer[] samples) {
            this.image = null;
            this.sampleRate = sampleRate;
            this.audioChannels = audioChannels;
            this.samples = samples;
        }

        public IplImage getImage() {
            return image;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getAudioChannels() {
            return audioChannels;
        }

        public Buffer[] getSamples() {
            return samples;
        }

        void release() {
            if (image != null) {
                cvReleaseImage(image);
                image = null;
            }
        }
    }

    /**
     * Reads a video's frames forward, by source frame number, scaled to the output size.
     */
    public static class FrameGrabberManager {
        private final FFmpegFrameGrabber grabber;
        private int outputWidth, outputHeight;
        /** The frame number of the last video frame read, -1 before the first. */
        private int currentFrameNumber = -1;
        private IplImage lastImage;
        private final List<DecodedFrame> heldFrames = new ArrayList<>();

        /**
         * Opens and starts the grabber, so that its properties can be read at once.
         */
        public FrameGrabberManager(String path) throws FrameGrabber.Exception {
            loadCodecs();
            grabber = new FFmpegFrameGrabber(path);
            grabber.start();
            outputWidth = grabber.getImageWidth();
            outputHeight = grabber.getImageHeight();
        }

        public FFmpegFrameGrabber getGrabber() {
            return grabber;
        }

        public void setOutputSize(int width, int height) {
            outputWidth = width;
            outputHeight = height;
        }

        /**
         * Adds to frames one owned image for each requested frame number, in the order asked; a
         * number below 0 means frame 0. The numbers must not fall below those of an earlier call.
         * Frames past the end of the video are left out, and a cancelled task stops the reading.
         * The images of the previous call are freed.
         */
        public void grabFrames(List<Integer> frameNumbers, List<DecodedFrame> frames, AsyncTask task) throws FrameGrabber.Exception {
            clearFrames();
            for (int requested : frameNumbers) {
                int target = Math.max(requested, 0);
                while (currentFrameNumber < target && (task == null || !task.isCancelled())) {
                    Frame frame = grabber.grabFrame();
                    if (frame == null) {
                        return;
                    }
                    if (frame.image != null) {
                        currentFrameNumber++;
                        lastImage = frame.image;
                    }
                }
                if (task != null && task.isCancelled()) {
                    return;
                }
                DecodedFrame decoded = new DecodedFrame(copyScaled(lastImage));
                heldFrames.add(decoded);
                frames.add(decoded);
            }
        }

        private IplImage copyScaled(IplImage source) {
            if (source.width() == outputWidth && source.height() == outputHeight) {
                return cvCloneImage(source);
            }
            IplImage scaled = cvCreateImage(cvSize(outputWidth, outputHeight), source.depth(), source.nChannels());
            cvResize(source, scaled);
            return scaled;
        }

        /**
         * Frees the images this manager handed out.
         */
        public void clearFrames() {
            releaseFrames(heldFrames);
            heldFrames.clear();
        }

        public void close() throws FrameGrabber.Exception {
            grabber.stop();
            grabber.release();
        }
    }

    /**
     * Fills frames with the sound between the two times, last piece first and the samples of each
     * piece reversed, so that played in order it is the range's sound backwards.
     */
    public static void extractReversedAudio(String path, long startMillis, long endMillis, List<DecodedFrame> frames,
                                            AsyncTask task, VideoReverser.ReverseListener listener) throws FrameGrabber.Exception {
        loadCodecs();
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        listener.onStart();
        List<DecodedFrame> pieces = new ArrayList<>();
        try {
            Frame frame;
            while ((task == null || !task.isCancelled()) && (frame = grabber.grabFrame()) != null) {
                long timeMillis = grabber.getTimestamp() / 1000;
                if (frame.samples == null || timeMillis < startMillis) {
                    continue;
                }
                if (timeMillis >= endMillis) {
                    break;
                }
                pieces.add(new DecodedFrame(frame.sampleRate, frame.audioChannels, reversedCopy(frame.samples, frame.audioChannels)));
                listener.onProgress((int) ((timeMillis - startMillis) * 10000 / Math.max(1, endMillis - startMillis)));
            }
        } finally {
            grabber.stop();
            grabber.release();
        }
        Collections.reverse(pieces);
        frames.addAll(pieces);
        listener.onFinish(task == null || !task.isCancelled(), null);
    }

    /**
     * Copies each buffer with its samples in reverse order. A single buffer of several channels
     * holds them interleaved, so whole groups of one sample a channel are reversed.
     */
    static Buffer[] reversedCopy(Buffer[] samples, int channels) {
        int group = samples.length == 1 ? Math.max(channels, 1) : 1;
        Buffer[] copies = new Buffer[samples.length];
        for (int i = 0; i < samples.length; i++) {
            Buffer source = samples[i];
            int n = source.limit() - source.limit() % group;
            copies[i] = allocate(source, n);
            for (int k = 0; k < n; k++) {
                int from = n - group - (k - k % group) + k % group;
                copySample(source, from, copies[i], k);
            }
        }
        return copies;
    }

    private static Buffer allocate(Buffer like, int n) {
        if (like instanceof ByteBuffer) {
            return ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder());
        }
        ByteBuffer bytes = ByteBuffer.allocateDirect(n * 8).order(ByteOrder.nativeOrder());
        if (like instanceof ShortBuffer) {
            return bytes.asShortBuffer().limit(n);
        } else if (like instanceof IntBuffer) {
            return bytes.asIntBuffer().limit(n);
        } else if (like instanceof FloatBuffer) {
            return bytes.asFloatBuffer().limit(n);
        }
        return bytes.asDoubleBuffer().limit(n);
    }

    private static void copySample(Buffer from, int i, Buffer to, int k) {
        if (from instanceof ByteBuffer) {
            ((ByteBuffer) to).put(k, ((ByteBuffer) from).get(i));
        } else if (from instanceof ShortBuffer) {
            ((ShortBuffer) to).put(k, ((ShortBuffer) from).get(i));
        } else if (from instanceof IntBuffer) {
            ((IntBuffer) to).put(k, ((IntBuffer) from).get(i));
        } else if (from instanceof FloatBuffer) {
            ((FloatBuffer) to).put(k, ((FloatBuffer) from).get(i));
        } else {
            ((DoubleBuffer) to).put(k, ((DoubleBuffer) from).get(i));
        }
    }

    public static void releaseFrames(List<DecodedFrame> frames) {
        if (frames != null) {
            for (DecodedFrame frame : frames) {
                frame.release();
            }
        }
    }
}
