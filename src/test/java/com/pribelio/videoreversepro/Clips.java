/*
 * Builds mp4 test clips in which each frame's picture encodes its own index in stripes and the
 * tone grows louder frame by frame. Reads clips back as decoded frame numbers, picture size and
 * mono samples, and measures samples by loudness and zero-crossing rate. A test can then tell from
 * these readings how a transform changed frame order, size and sound.
 */
package com.pribelio.videoreversepro;

import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.javacpp.opencv_core.cvAvg;
import static org.bytedeco.javacpp.opencv_core.cvCreateImage;
import static org.bytedeco.javacpp.opencv_core.cvRect;
import static org.bytedeco.javacpp.opencv_core.cvReleaseImage;
import static org.bytedeco.javacpp.opencv_core.cvResetImageROI;
import static org.bytedeco.javacpp.opencv_core.cvSetImageROI;
import static org.bytedeco.javacpp.opencv_core.cvScalarAll;
import static org.bytedeco.javacpp.opencv_core.cvSet;
import static org.bytedeco.javacpp.opencv_core.cvSize;

import com.galrono.sunflower.FrameUtils;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Assume;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test clips whose frame n shows n in binary, as eight white or black stripes, with a tone whose
 * loudness rises with time, and what a clip holds read back.
 */
public class Clips {
    /**
     * Eight stripes encode frame numbers 0 to 255. Frame 256 draws the same stripes as frame 0,
     * because only bits 0 to 7 are drawn.
     */
    private static final int BITS = 8;

    /** Skips a test where JavaCV 0.9's native libraries (x86-64 only) do not load. */
    public static void assumeCodecs() {
        // Throwable is caught because native load failures are Errors, not Exceptions. The
        // assumption marks the test as skipped rather than failed.
        try {
            FrameUtils.loadCodecs();
            org.bytedeco.javacpp.Loader.load(org.bytedeco.javacpp.opencv_highgui.class);
        } catch (Throwable e) {
            Assume.assumeNoException(e);
        }
    }

    public static void make(String path, int width, int height, int fps, int frames) throws Exception {
        // The last argument is the audio channel count, so the clip's sound is mono.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, width, height, 1);
        recorder.setVideoCodec(13);
        recorder.setFormat("mp4");
        recorder.setFrameRate(fps);
        recorder.setSampleRate(44100);
        recorder.start();
        IplImage image = cvCreateImage(cvSize(width, height), IPL_DEPTH_8U, 3);
        // Integer division drops any remainder. At 30 fps each frame gets 1470 samples; at 24 fps
        // it gets 1837 instead of 1837.5.
        int samplesPerFrame = 44100 / fps;
        for (int n = 0; n < frames; n++) {
            for (int bit = 0; bit < BITS; bit++) {
                // Bit 0 is the leftmost stripe. With width 320, each stripe is 40 px wide and bit
                // 3 covers x from 120 to 159.
                cvSetImageROI(image, cvRect(bit * width / BITS, 0, width / BITS, height));
                // With the region set, cvSet fills only that stripe, in all channels, white for a
                // 1 bit and black for a 0. For n = 5, stripes 0 and 2 are white.
                cvSet(image, cvScalarAll((n >> bit & 1) == 1 ? 255 : 0));
            }
            // The region must be cleared before recording, or only the last stripe would be
            // written.
            cvResetImageROI(image);
            recorder.record(image);
            short[] tone = new short[samplesPerFrame];
            for (int i = 0; i < tone.length; i++) {
                // t counts samples from the start of the clip, so the sine runs on without a break
                // from one frame to the next.
                int t = n * samplesPerFrame + i;
                // A 440 Hz sine with amplitude 100 * n: frame 0 is silent and frame 10 peaks at
                // 1000. It fits a short only up to n = 327.
                tone[i] = (short) (100 * n * Math.sin(2 * Math.PI * 440 * t / 44100.0));
            }
            recorder.record(44100, 1, ShortBuffer.wrap(tone));
        }
        recorder.stop();
        recorder.release();
        cvReleaseImage(image);
    }

    /** The source frame number that each video frame of a clip shows. */
    public static List<Integer> frameNumbers(String path) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        List<Integer> numbers = new ArrayList<>();
        Frame frame;
        // grabFrame returns audio and video frames alike; only frames with an image are decoded.
        while ((frame = grabber.grabFrame()) != null) {
            if (frame.image != null) {
                int n = 0;
                int width = frame.image.width(), height = frame.image.height();
                for (int bit = 0; bit < BITS; bit++) {
                    // Samples the middle half of each stripe's width and height, away from
                    // neighbouring stripes. With width 320 and bit 0, that is x 10 to 29.
                    cvSetImageROI(frame.image, cvRect(bit * width / BITS + width / BITS / 4, height / 4, width / BITS / 2, height / 2));
                    // cvAvg respects the region, so a mean of channel 0 above 128 sets that bit.
                    n |= (cvAvg(frame.image).val(0) > 128 ? 1 : 0) << bit;
                }
                // The grabber may reuse its image, so the region is cleared before the next frame.
                cvResetImageROI(frame.image);
                numbers.add(n);
            }
        }
        grabber.stop();
        grabber.release();
        return numbers;
    }

    public static int[] size(String path) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        int[] size = {grabber.getImageWidth(), grabber.getImageHeight()};
        grabber.stop();
        grabber.release();
        return size;
    }

    /** The sound of a clip as mono samples in -1..1 and its sample rate. */
    public static float[] sound(String path, int[] sampleRate) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        // The caller's one-element array receives the rate as a second result.
        sampleRate[0] = grabber.getSampleRate();
        List<Float> samples = new ArrayList<>();
        Frame frame;
        while ((frame = grabber.grabFrame()) != null) {
            if (frame.samples != null) {
                Buffer b = frame.samples[0];
                // When one buffer holds all channels interleaved, stepping by the channel count
                // keeps only the first channel: for stereo, indices 0, 2, 4 and so on. Planar
                // audio reads buffer 0 with step 1.
                int step = frame.samples.length == 1 ? frame.audioChannels : 1;
                for (int i = 0; i < b.limit(); i += step) {
                    // Float samples are kept as they are; shorts are divided by 32768, so -32768
                    // maps to -1.
                    samples.add(b instanceof FloatBuffer ? ((FloatBuffer) b).get(i) : ((ShortBuffer) b).get(i) / 32768f);
                }
            }
        }
        grabber.stop();
        grabber.release();
        float[] out = new float[samples.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = samples.get(i);
        }
        return out;
    }

    /**
     * Covers samples from "from" up to but not including "to". When to equals from, the result is
     * NaN, from 0 / 0.
     */
    public static double rms(float[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += s[i] * s[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    /** Zero crossings a second: twice the frequency of a pure tone. */
    public static double crossingsPerSecond(float[] s, int from, int to, int sampleRate) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // A sample of exactly zero counts as non-negative.
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                crossings++;
            }
        }
        // Scales the count to one second: a 440 Hz tone over 44100 samples gives about 880
        // crossings, or about 880 per second.
        return crossings * (double) sampleRate / (to - from);
    }
}
