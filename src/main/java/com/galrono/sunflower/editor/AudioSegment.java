/*
 * Reads audio frames from one source file through an FFmpeg frame grabber, limited to a window
 * that starts sourceStartMillis into the file and lasts lengthMillis. It can also fade the volume
 * in and out at the window's edges. A caller runs startGrabber() before seekAndGrab(), calls
 * seekAndGrab() repeatedly to pull frames in order, and ends with stopGrabber() or release(); the
 * grabber field is the state they all share. Each returned frame is stamped with its offset in
 * milliseconds from the window start. Fading goes from seekAndGrab() to applyFade(), which asks
 * computeFadeScale() for a factor and lets scaleVolume() multiply the samples in place.
 */
package com.galrono.sunflower.editor;

import android.media.MediaPlayer;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Timer;

import com.remote.log.RemoteLog;
import com.galrono.sunflower.AppLog;
import com.galrono.sunflower.playback.PlaybackListener;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class AudioSegment {

  private static String TAG = AudioSegment.class.getSimpleName();
  private FrameGrabber grabber;
  /**
   * Offset into the source file where the window begins; seekAndGrab() and computeFadeScale() both
   * convert it to microseconds.
   */
  private long sourceStartMillis = 0;
  private long timelineStartMillis = 0;
  /**
   * Window length; the window ends at sourceStartMillis plus this value.
   */
  private long lengthMillis = 0;
  private boolean fadeEnabled = false;
  /**
   * Length of each of the two ramps, the fade-in at the window start and the fade-out at its end.
   */
  private long fadeDurationMillis = 0;
  private String filePath;
  private MediaPlayer mediaPlayer = null;
  private Timer timer = null;
  private PlaybackListener listener = null;

  /**
   * Only stores the values; no file is opened until startGrabber() or getChannelCount() creates
   * the grabber.
   */
  public AudioSegment(String path, long sourceStartAtTimeMillis, long timelineStartAtTimeMillis, long lengthInMillis, boolean enableFade, long fadeDurationMillis) {
    AppLog.Logger.debug(TAG, String.format("%s, %d, %d, %d", path, sourceStartAtTimeMillis, timelineStartAtTimeMillis, lengthInMillis));
    this.filePath = path;
    this.sourceStartMillis = sourceStartAtTimeMillis;
    this.timelineStartMillis = timelineStartAtTimeMillis;
    this.lengthMillis = lengthInMillis;
    this.fadeEnabled = enableFade;
    this.fadeDurationMillis = fadeDurationMillis;
  }

  /**
   * Creates the grabber lazily without starting it. The count is known only once startGrabber()
   * has opened the file, so it is read after that.
   */
  public int getChannelCount() {
    if (grabber == null) {
      grabber = new FFmpegFrameGrabber(filePath);
    }
    return grabber.getAudioChannels();
  }

  /**
   * Reuses a grabber already created by getChannelCount(), so calling that first does not open a
   * second one. grabber.start() opens the file, and after that the stream properties logged below
   * are filled in.
   */
  public void startGrabber() throws FrameGrabber.Exception {
    if (grabber == null) {
      grabber = new FFmpegFrameGrabber(filePath);
    }

    grabber.start();
    AppLog.Logger.debug(TAG, "audioGrabber.getFrameRate():" + grabber.getFrameRate());
    AppLog.Logger.debug(TAG, "audioGrabber.getLengthInFrames():" + grabber.getLengthInFrames());
    AppLog.Logger.debug(TAG, "audioGrabber.getLengthInTime():" + grabber.getLengthInTime());
    AppLog.Logger.debug(TAG, "audioGrabber.getFrameNumber():" + grabber.getFrameNumber());
    AppLog.Logger.debug(TAG, "audioGrabber.getSampleRate():" + grabber.getSampleRate());


    RemoteLog.log(Log.INFO, TAG, "audioGrabber.getAudioChannels():" + grabber.getAudioChannels());


    RemoteLog.log(Log.INFO, TAG, "audioGrabber.getFrameRate():" + grabber.getFrameRate());
    RemoteLog.log(Log.INFO, TAG, "audioGrabber.getLengthInFrames():" + grabber.getLengthInFrames());
    RemoteLog.log(Log.INFO, TAG, "audioGrabber.getLengthInTime():" + grabber.getLengthInTime());
    RemoteLog.log(Log.INFO, TAG, "audioGrabber.getFrameNumber():" + grabber.getFrameNumber());
    RemoteLog.log(Log.INFO, TAG, "audioGrabber.getSampleRate():" + grabber.getSampleRate());

  }

  public void stopGrabber() throws FrameGrabber.Exception {
    grabber.stop();
  }

  /**
   * Returns the next audio frame inside the window, or null once the source runs out or the
   * frame's timestamp reaches the window end. Example: sourceStartMillis 2000 and lengthMillis
   * 3000 give a window of 2,000,000 to 5,000,000 micros; a frame at 2,500,000 micros comes back
   * stamped 500 ms, and a frame at 5,000,000 gives null.
   */
  public AudioTrack.TimedFrame seekAndGrab() throws FrameGrabber.Exception {
    long audioStartTimeMicros = sourceStartMillis*1000;
    long audioEndTimeMicros = sourceStartMillis*1000 + lengthMillis*1000;
    long currFrameTimeStampMicros = 0;
    Frame tmpAudioFrame = null;

    // Seek: skip frames before the start time and frames that carry an image
    int frameCount=0;
    // Keeps grabbing until the timestamp reaches the window start and the frame carries no image,
    // or the source runs out. Each call after the first seek simply reads the next frame, because
    // its timestamp is already past the start.
    do {
      tmpAudioFrame = grabber.grabFrame();
      currFrameTimeStampMicros = grabber.getTimestamp();

      AppLog.Logger.debug(TAG, "audio seek frame count:" + (++frameCount));
      AppLog.Logger.debug(TAG, "audioGrabber.getTimestamp():" + currFrameTimeStampMicros);

    } while (tmpAudioFrame!=null && (currFrameTimeStampMicros < audioStartTimeMicros || tmpAudioFrame.image!=null));

    // Grab
    Frame retAudioFrame = null;
    // The strict comparison excludes a frame stamped exactly at the window end. If the loop
    // stopped because grabFrame() returned null, tmpAudioFrame is null and the result stays null
    // even when the timestamp is inside the window.
    if (currFrameTimeStampMicros < audioEndTimeMicros) {
      if (fadeEnabled && tmpAudioFrame != null) {
        applyFade(tmpAudioFrame, currFrameTimeStampMicros);
      }
      retAudioFrame = tmpAudioFrame;
    }
    // The offset is measured from the window start, not the file start, and integer division
    // truncates to whole milliseconds, so 2,500,999 minus 2,000,000 gives 500.
    return (retAudioFrame != null) ? new AudioTrack.TimedFrame(retAudioFrame, (int) ((currFrameTimeStampMicros - audioStartTimeMicros) / 1000)) : null;
  }

  /**
   * Frees the grabber and sets it to null, so a later startGrabber() or getChannelCount() creates
   * a new one; a failed release is only logged.
   */
  public void release() {
    if (grabber != null) {
      try {
        grabber.release();
      } catch (FrameGrabber.Exception e) {
        AppLog.Logger.error(TAG, "Can not release audio grabber: " + e.toString());
      }
      grabber = null;
    }
  }

  /**
   * Maps a timestamp in micros to a gain: a linear ramp up over the first fadeDurationMillis of
   * the window, a linear ramp down over the last, and 1 between them. Example: start 0, length
   * 10,000 ms, fade 1,000 ms; 500,000 micros gives 0.5, 9,750,000 gives 1 - 0.75 = 0.25, and
   * 5,000,000 gives 1.
   */
  private float computeFadeScale(long timeStampInMicros) {
    long audioStartTimeMicros = sourceStartMillis*1000;
    long audioEndTimeMicros = sourceStartMillis*1000 + lengthMillis*1000;
    long audioFadeDurationMicros = fadeDurationMillis*1000;
    long audioFadeInStartMicros = audioStartTimeMicros;
    long audioFadeInEndMicros = audioFadeInStartMicros + audioFadeDurationMicros;
    long audioFadeOutEndMicros = audioEndTimeMicros;
    long audioFadeOutStartMicros = audioEndTimeMicros - audioFadeDurationMicros;

    float scale = 1;
    // A timestamp strictly between the end of the fade-in and the start of the fade-out keeps the
    // scale at 1.
    if (timeStampInMicros <= audioFadeInEndMicros || timeStampInMicros >= audioFadeOutStartMicros) {
      if (timeStampInMicros < audioFadeInEndMicros) {
        scale = (float)(timeStampInMicros - audioFadeInStartMicros) / (audioFadeInEndMicros - audioFadeInStartMicros);
      } else {
        scale = 1 - (float)(timeStampInMicros - audioFadeOutStartMicros) / (audioFadeOutEndMicros - audioFadeOutStartMicros);
      }
    }

    // Out-of-range values are only logged here; the assert below has an effect only when Java
    // assertions are enabled.
    if (scale < 0 || scale > 1) {
      AppLog.Logger.debug(TAG, "audioStartTimeMicros: " + audioStartTimeMicros);
      AppLog.Logger.debug(TAG, "audioEndTimeMicros: " + audioEndTimeMicros);
      AppLog.Logger.debug(TAG, "audioFadeDurationMicros: " + audioFadeDurationMicros);
      AppLog.Logger.debug(TAG, "audioFadeInStartMicros: " + audioFadeInStartMicros);
      AppLog.Logger.debug(TAG, "audioFadeInEndMicros: " + audioFadeInEndMicros);
      AppLog.Logger.debug(TAG, "audioFadeOutEndMicros: " + audioFadeOutEndMicros);
      AppLog.Logger.debug(TAG, "audioFadeOutStartMicros: " + audioFadeOutStartMicros);
      AppLog.Logger.debug(TAG, "timeStampInMicros: " + timeStampInMicros);
      AppLog.Logger.debug(TAG, "scale: " + scale);
    }

    assert(scale>=0 && scale<=1);

    return scale;
  }

  /**
   * Skips the pass over the samples when the scale is 1, as it is for every frame strictly between
   * the two ramps.
   */
  private void applyFade(Frame audioFrame, long timeStampMicros) {
    float volumeScale = computeFadeScale(timeStampMicros);
    if (volumeScale < 1) {
      scaleVolume(audioFrame, volumeScale);
    }
  }

  /**
   * Multiplies every element of each sample buffer by the scale and writes it back in place with
   * absolute get/put, so buffer positions do not move. Float samples keep the product as it is.
   * Short samples are cast back to short, which truncates toward zero, so 1001 at scale 0.5
   * becomes 500. Buffers of any other type are left unchanged.
   */
  private void scaleVolume(Frame audioFrame, float scale) {

    // A frame whose samples array is null goes back to the caller unchanged.
    if (audioFrame.samples != null) {
      // Scale the sample values in place

      AppLog.Logger.debug(TAG, "changeAudioVolumn scale:" + scale);
      AppLog.Logger.debug(TAG, "audioFrame.samples.length: " + audioFrame.samples.length);
      AppLog.Logger.debug(TAG, "audioFrame.samples[0]: " + audioFrame.samples[0].getClass());

      for (int s = 0; s < audioFrame.samples.length; ++s) {
        Buffer sample = audioFrame.samples[s];

        if (sample instanceof FloatBuffer) {
          AppLog.Logger.debug(TAG, "FloatBuffer");
          for (int t = 0; t < sample.capacity(); ++t) {
            float value = ((FloatBuffer)sample).get(t);

            value = value * scale;
            ((FloatBuffer)sample).put(t, value);
          }
        } else if (sample instanceof ShortBuffer) {
          AppLog.Logger.debug(TAG, "ShortBuffer");
          for (int t = 0; t < sample.capacity(); ++t) {
            float value = ((ShortBuffer)sample).get(t);

            value = value * scale;
            ((ShortBuffer)sample).put(t, (short)value);
          }
        }
      }
    }
  }
}
