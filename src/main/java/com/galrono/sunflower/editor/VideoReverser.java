/*
 * Reverses a trimmed segment of a video in the background and writes the result, plus a thumbnail,
 * to given paths. An AsyncTask running on this class's five-thread pool checks free storage,
 * splits the wanted output frames across one to four video worker tasks and an optional audio
 * task, shows about four seconds of progress, then starts the workers. Each worker grabs its
 * frames in memory-bounded batches and records every batch backwards into a temporary part file.
 * The main task joins the part files from last to first, adds reversed source audio or a looped
 * background track and optional end credits, then moves or rewrites the file with the source
 * rotation. Progress is a sum of weighted increments capped at 10000. Cancellation is polled
 * between steps.
 */
package com.galrono.sunflower.editor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.galrono.sunflower.AppLog;
import com.galrono.sunflower.FrameUtils;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.PGApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_highgui;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Reverses a video segment.
 */
public class VideoReverser {
    private static String TAG = VideoReverser.class.getSimpleName();

    /**
     * Runs the ReverseTask and its worker FutureTasks. It is shut down when the task finishes, so
     * each VideoReverser instance can run only one reverse.
     */
    private ExecutorService executor;
    /**
     * Non-null from reverse() until onFinish or cancellation clears it; isRunning() and cancel()
     * rely on this.
     */
    private ReverseTask reverseTask = null;

    /**
     * Path to the original source file.
     */
    private String videoSourcePath;
    /**
     * Trimmed start and end.
     */
    private long startTimeMillis, endTimeMillis;
    private Context context;
    private String audioPath = null;
    /**
     * Background track length and the offset into it where playback starts, in milliseconds. A
     * length of zero or less disables the background track.
     */
    private long  audioLengthMillis = 0, audioStartMillis = 0;

    public VideoReverser(Context context,
			     String videoSourcePath,
			     long timeStartMillis,
			     long timeEndMillis) {
        this.context = context;
        this.videoSourcePath = videoSourcePath;
        this.startTimeMillis = timeStartMillis;
        this.endTimeMillis = timeEndMillis;
        // Five threads: the ReverseTask itself holds one while it waits on the others. At most
        // four worker tasks run at once, so with four video tasks the audio task waits in the
        // queue.
        this.executor = Executors.newFixedThreadPool(5, Executors.defaultThreadFactory());
    }
	
	/**
	 * Fields are read on the background thread during the reverse, so this takes effect only if
	 * called before reverse().
	 */
	public void setBackgroundAudio(String audioPath, long audioLengthMillis, long audioStartMillis) {
		this.audioPath = audioPath;
		this.audioLengthMillis = audioLengthMillis;
		this.audioStartMillis = audioStartMillis;
	}

    /**
     * Length of the trimmed segment; the output's reversed part has this length before any end
     * credits.
     */
    public long getDuration() {
        return endTimeMillis - startTimeMillis;
    }

    public void reverse(final String outpath,
    					final String thumbPath,
    					boolean appendClosingCredit,
			    		final ReverseListener listener) {
    	// Wraps the caller's listener so that finishing, including finishing after cancellation,
    	// clears the task and shuts the pool down.
    	reverseTask = new ReverseTask(new ReverseListener() {

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onProgress(int status) {
				listener.onProgress(status);
			}

			@Override
			public void onFinish(boolean ret, String errorMessage) {
				// Clear the task before notifying, so a listener that checks isRunning() sees no task
				// in progress. The pool is shut down, as each reverser runs one reverse.
				reverseTask= null;
				executor.shutdown();
				listener.onFinish(ret, errorMessage);
			}
    		
    	});
    	// Argument order must match the casts in doInBackground: source, output, thumbnail, start,
    	// end, credit flag. Timing values are boxed as Long and the flag as Boolean.
    	reverseTask.executeOnExecutor(executor,
								    	videoSourcePath,
								        outpath,
								        thumbPath,
			                            startTimeMillis,
								        endTimeMillis,
								        appendClosingCredit);
    }

    public boolean isRunning() {
        return reverseTask != null;
    }

    public void cancel() {
        if (reverseTask != null) {
            // Does not interrupt threads; the running loops check isCancelled() and stop early.
            // AsyncTask then calls onCancelled instead of onPostExecute, which reports a failure
            // with a cancel message.
            reverseTask.cancel(false);
            AppLog.Logger.debug(TAG, "Cancel producing task");
        }
    }

    /**
     * onProgress receives the summed progress, from 0 to 10000. onFinish runs on the UI thread
     * with the result and an error message that is null on success.
     */
    public interface ReverseListener {
        public void onStart();
        public void onProgress(int status);
        public void onFinish(boolean ret, String errorMessage);
    }

    /**
     * Holds the progress weights and the trim window for one run. Its helpers run on pool threads,
     * while onProgressUpdate and the finish callbacks run on the UI thread.
     */
    private class ReverseTask extends AsyncTask<Object, Double, Boolean> {
    	public ReverseTask(ReverseListener listener) {
    		this.listener = listener;
    	}
        private final int fakeDurationMillis = 4000; // 4 sec of fake progress before processing starts
        // Relative weight of each process in terms of progress (all together 10000)
        private float audioWeight = 1000, videoWeight = 4500,
        		mergeWeight = 1000,
                audioProgressBudget = 3000, // progress for audio, given to video if there is no audio at all
                extraDelayMillis = 500; // progress for the ending credit
        /**
         * Overwritten from the arguments in doInBackground before createReverse reads it.
         */
        private boolean addClosingCredit = true;
        /**
         * Touched only in onProgressUpdate, so all increments published from any pool thread are
         * summed on the UI thread.
         */
        private double progress = 0;

        private ReverseListener listener;
        private String errorMessage = null;
        /**
         * Shadow the outer fields of the same names. Set from the task arguments, so the task
         * reads the window it was started with.
         */
        private long startTimeMillis, endTimeMillis;

        private void releaseResources() {
            // nothing to release
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            // Casts follow the argument order built in reverse(); a different order fails here
            // with a ClassCastException, which is caught below.
            String inputVideoPath = (String) args[0];
            String outputVideoPath = (String) args[1];
            String outputThumbPath = (String) args[2];
            startTimeMillis = (Long)args[3];
            endTimeMillis = (Long)args[4];
            addClosingCredit = (Boolean) args[5];
            boolean ret = true;
            try {
                long tStart = System.currentTimeMillis();
                createReverse(inputVideoPath, outputVideoPath);
                AppLog.Logger.debug(TAG, String.format("createReverse time: %d", System.currentTimeMillis() - tStart));
                // On cancellation the output file is never moved to its final path, so no
                // thumbnail is made either.
                if (!isCancelled()) {
                    // create thumbnail if not canceled yet
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(outputVideoPath,
                            MediaStore.Images.Thumbnails.MINI_KIND);
                    if (thumb != null) {
                        AppLog.saveBitmap(thumb, outputThumbPath, 80);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // Some exceptions have no message, so the exception's string form is used and the
                // listener always gets some text.
                errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                ret = false;
                Crashlytics.log(Log.INFO, TAG, "Failed to reverse, " + ex.getMessage());
                Crashlytics.logException(ex);
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                ret = false;
                Crashlytics.log(Log.INFO, TAG, "Failed to reverse, " + ex.getMessage());
                Crashlytics.logException(ex);
            }

            return ret;
        }

        @Override
        protected void onCancelled(Boolean result) {
            // called in UI thread
            errorMessage = "errcode: cancel";
            // errorMessage is set before notifying, because notifyResult passes the field to
            // onFinish.
            notifyResult(false);

            releaseResources();
        }

        // UI listening is handled in onProgressUpdate
        @Override
        protected void onProgressUpdate(Double... incProgress) {
            // Increments come from fake progress, workers, merging, audio and credits, plus a
            // final 10000 that forces the bar to its end.
            progress += incProgress[0];
            // Capping keeps the value within 0..10000 even after the final 10000 is added to
            // earlier increments.
            progress = progress > 10000 ? 10000 : progress;
            listener.onProgress((int)progress);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // called in UI thread
            notifyResult(b);
        }

        protected void notifyResult(Boolean ret) {
            listener.onFinish(ret, errorMessage);
        }

        /**
         * Runs on the task's pool thread and drives the whole pipeline. The temporary folder is
         * deleted in the finally block whether the run succeeds, fails or is cancelled.
         */
        private void createReverse(String inputVideoSource, String outpath) throws Exception {
            Crashlytics.log(Log.INFO, TAG, "inputVideoSource:" + inputVideoSource);
            AppLog.Logger.verbose(TAG, "CreateReverse thread priority: " + Thread.currentThread().getPriority());
            FrameRecorder recorder = null;
            FrameUtils.FrameGrabberManager videoReader = new FrameUtils.FrameGrabberManager(inputVideoSource);
            if (videoReader.getGrabber() != null) {
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getImageWidth():" + videoReader.getGrabber().getImageWidth());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getImageHeight():" + videoReader.getGrabber().getImageHeight());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getFrameRate():" + videoReader.getGrabber().getFrameRate());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getLengthInFrames():" + videoReader.getGrabber().getLengthInFrames());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getLengthInTime():" + videoReader.getGrabber().getLengthInTime());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getFrameNumber():" + videoReader.getGrabber().getFrameNumber());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getFormat():" + videoReader.getGrabber().getFormat());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getPixelFormat():" + videoReader.getGrabber().getPixelFormat());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getBitsPerPixel():" + videoReader.getGrabber().getBitsPerPixel());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getSampleRate():" + videoReader.getGrabber().getSampleRate());
			    Crashlytics.log(Log.INFO, TAG, "videoGrabber.getAudioChannels():" + videoReader.getGrabber().getAudioChannels());
            }

            // Scales the output so its shorter side is at most 540 pixels, for example 1920x1080
            // becomes 960x540.
            Map<String, Integer> resolution = computeResolution(videoReader.getGrabber().getImageWidth(),
                    videoReader.getGrabber().getImageHeight());
            int outWidth = resolution.get("w"), outHeight = resolution.get("h");

            double srcFrameRate = videoReader.getGrabber().getFrameRate();
            double dstFrameRate = ReverseConfig.frameRate; // 25 fps for all devices
            int audioChannels = videoReader.getGrabber().getAudioChannels();
            // Read from the source file because frames are recorded unrotated; the rotation is
            // written back into the output header at the end.
            int orientation = readOrientation(inputVideoSource);

            // increase progress budget if no ending credit
            if(!addClosingCredit)
            	this.videoWeight += extraDelayMillis;
            // increase progress budget if no audio
            if(audioChannels == 0 && audioPath == null) {
            	// With no credits and no audio, videoWeight becomes 4500 + 500 + 3000 = 8000. The
            	// per-part budgets then still add up to 10000 with the fake, merge and other
            	// shares.
            	this.videoWeight += audioProgressBudget;
            }
            try {
                // Grabber length is divided by 1000 to give milliseconds. The check runs before
                // any worker starts, so a full disk fails early with a localized message.
                if (!hasEnoughStorage(inputVideoSource, videoReader.getGrabber().getLengthInTime()/1000, startTimeMillis, endTimeMillis)) {
                    throw new Exception(PGApp.getAppString(R.string.error_insufficient_storage_available));
                }

                // create tasks to reverse all video frames
                RunnableFuture[] reversePartialVideoTasks = createVideoTasks(inputVideoSource,
                		outWidth, outHeight, srcFrameRate, dstFrameRate);

                // create task to reverse audio frames
                RunnableFuture reverseAudioTask = null;
                // Source audio is reversed only when the source has audio and no background track
                // is set; a background track replaces the source audio.
                if (audioChannels > 0 && audioPath == null) {
                    reverseAudioTask = createReverseAudioTask(inputVideoSource);
                }

                // give progress feedback for about 4 secs before processing starts
                int step = 100;
                // 1000 * 100 / 4000 = 25 per step, and 40 steps of 100 ms publish the full 1000
                // share of the weights.
                double progress1000 = audioWeight * step / fakeDurationMillis;
                for (int elapsed = 0; elapsed < fakeDurationMillis; elapsed += step) {
                    Thread.sleep(step);
                    publishProgress(progress1000);
                }

                if (!isCancelled()) {
                    // start execution after giving progress feedback
                    for (int i = reversePartialVideoTasks.length - 1; i >= 0; i--) {
                        // Tasks are queued last part first, since the merge below waits on the
                        // last part first.
                        executor.execute(reversePartialVideoTasks[i]);
                    }
                    if (reverseAudioTask != null) {
                        executor.execute(reverseAudioTask);
                    }
                } else {
                    // Nulled tasks were never started, so the merge loop skips them instead of
                    // blocking on get().
                    Arrays.fill(reversePartialVideoTasks, null);
                    reverseAudioTask = null;
                }

                AudioTrack audioTrack = null;
                // The output is first written inside the temporary folder, which the finally block
                // deletes, so it must be moved or rewritten before then.
                String outpathTmp = new File(getTempDir(), "reverse_out.tmp").getAbsolutePath();
				AppLog.Logger.debug(TAG, "mAudioPath:"+audioPath);
				if(audioPath != null && !audioPath.isEmpty()) {
					audioTrack = buildAudioTrack(this.endTimeMillis-this.startTimeMillis, audioPath, audioLengthMillis, audioStartMillis);
				}
				if(audioTrack != null) {
					audioTrack.startAll();
					// The recorder takes the background track's channel count, as its audio
					// replaces the source audio.
					audioChannels = audioTrack.getChannelCount();
				}
				AppLog.Logger.debug(TAG, "newAudioChannels:"+audioChannels);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, outWidth:"+outWidth);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, outHeight:"+outHeight);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, newAudioChannels:"+audioChannels);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, setVideoCodec:"+ReverseConfig.videoCodec);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, dstFrameRate:"+dstFrameRate);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, setVideoQuality:"+ReverseConfig.videoQuality);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, setPixelFormat:"+ReverseConfig.pixelFormat);
				AppLog.Logger.debug(TAG, "FFmpegFrameRecorder, setFormat:"+ReverseConfig.outputFormat);
                // Created only after the workers start, so its setup overlaps with their decoding.
                // It uses the same codec, quality, pixel format and container settings as the part
                // recorders.
                recorder = new FFmpegFrameRecorder(outpathTmp, outWidth, outHeight, audioChannels);
                recorder.setVideoCodec(ReverseConfig.videoCodec);
                recorder.setFrameRate(dstFrameRate);
                recorder.setVideoQuality(ReverseConfig.videoQuality);
                recorder.setPixelFormat(ReverseConfig.pixelFormat);
                recorder.setFormat(ReverseConfig.outputFormat);
                recorder.start();

			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, outWidth:"+outWidth);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, outHeight:"+outHeight);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, newAudioChannels:"+audioChannels);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, setVideoCodec:"+ReverseConfig.videoCodec);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, dstFrameRate:"+dstFrameRate);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, setVideoQuality:"+ReverseConfig.videoQuality);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, setPixelFormat:"+ReverseConfig.pixelFormat);
			    Crashlytics.log(Log.INFO, TAG, "FFmpegFrameRecorder, setFormat:"+ReverseConfig.outputFormat);

                long tMergeStart = System.currentTimeMillis();
                // merging with order from the last to the first
                for (int i = reversePartialVideoTasks.length - 1; i >= 0; i--) {
                    RunnableFuture<List<String>> videoTask = reversePartialVideoTasks[i];
                    if (videoTask != null) {
                        AppLog.Logger.verbose(TAG, String.format("Wait for reversed video part %d", i));
                        // Blocks until that worker ends. A failure inside it comes back wrapped in
                        // an ExecutionException and is reported by doInBackground.
                        List<String> partialReversedVideoPaths = videoTask.get();
                        AppLog.Logger.verbose(TAG, String.format("Wait for reversed video part %d end", i));
                        // merge in reverse order
                        double mergeProgress1000 = mergeWeight / (reversePartialVideoTasks.length * partialReversedVideoPaths.size());
                        for (int j = partialReversedVideoPaths.size() - 1; j >= 0 && !isCancelled(); j--) {
                            AppLog.Logger.verbose(TAG, "Going to merge: " + partialReversedVideoPaths.get(j));
                            FrameGrabber videoGrabber = new FFmpegFrameGrabber(partialReversedVideoPaths.get(j));
                            videoGrabber.start();
                            while (!isCancelled()) {
                                Frame frame = videoGrabber.grabFrame();
                                if (frame == null) {
                                    break;
                                }
                                // Part files already hold their frames in reverse order, so
                                // copying them in reverse file order gives the fully reversed
                                // clip.
                                recorder.record(frame);
                            }
                            videoGrabber.stop();
                            videoGrabber.release();
                            // one progress update per merged file
                            publishProgress(mergeProgress1000);

                            // Each part is deleted once copied, so the temporary files shrink
                            // while merging.
                            File f = new File(partialReversedVideoPaths.get(j));
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                }
                AppLog.Logger.verbose(TAG, String.format("MergeTime: %d", System.currentTimeMillis() - tMergeStart));


                if(audioTrack != null) {
	                // record background audio
	                double progress = audioProgressBudget;
	                AppLog.Logger.verbose(TAG, "record background audio - start");
	                // The whole 3000 audio share is published once the background track is
	                // recorded.
	                recordAudioTrack(recorder, audioTrack, progress);
	                audioTrack.stopAll();
	                audioTrack.releaseAll();
	                AppLog.Logger.verbose(TAG, "record background audio - end");
                } else if (reverseAudioTask != null) {
                    // The audio share is split 60/40: the first part is published after extraction
                    // and the second after recording.
                    double progress1 = audioProgressBudget * 0.6;
                    double progress2 = audioProgressBudget * 0.4;

                    AppLog.Logger.verbose(TAG, "Wait for audio extraction");
                    // Raw cast, because the audio FutureTask is untyped; its Callable returns a
                    // List of DecodedFrame.
                    List<FrameUtils.DecodedFrame> reversedAudioFrames = (List) reverseAudioTask.get();
                    publishProgress(progress1);
                    AppLog.Logger.verbose(TAG, "Wait for audio extraction end");

                    if (!isCancelled()) {
                        recordAudioFrames(recorder, reversedAudioFrames, progress2);
                    }

                    // Reversed audio frames are released even after cancellation, once the audio
                    // task has finished.
                    FrameUtils.releaseFrames(reversedAudioFrames);
                }
            
                if (!isCancelled() && addClosingCredit) {
                    // The credit share of 500 is published frame by frame inside appendEndCredits.
                    appendEndCredits(outWidth, outHeight, orientation, recorder, extraDelayMillis);
            	}
                // The recorder must be stopped, finishing the file, before it is renamed or its
                // header is rewritten.
                recorder.stop();
                
                if(!isCancelled()) {
	                // An unrotated source needs no header change, so a rename is enough. Any other
	                // angle needs the MP4 header rewritten into the final path.
	                if (orientation == 0) {
	                    if (!new File(outpathTmp).renameTo(new File(outpath))) {
	                        throw new IOException("Can not move the video to " + outpath);
	                    }
	                } else {
	                    writeMP4OrientationHeader(orientation, outpathTmp, outpath);
	                }
                }
                
                // make sure the progress reaches the end
                publishProgress(10000.0);

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Runs even when a worker fails. Deleting the temporary folder also removes any
                // part files that were never merged.
                videoReader.close();
                if (recorder != null) {
                    recorder.release();
                }
                AppLog.deleteFolder(getTempDir().getAbsolutePath());
            }
        }

        private RunnableFuture[] createVideoTasks(final String inputVideoSource, final int outWidth, final int outHeight, double srcFrameRate, final double dstFrameRate) throws IOException {
            long maxBufferSize = getMaxBufferSize();
            // Number of frames of outWidth * outHeight * 3 bytes that fit the memory budget, e.g.
            // 83886080 / (960 * 540 * 3) = 53 frames.
            final int bufferedFrameCount = (int) (maxBufferSize / (outWidth * outHeight * 3));
            AppLog.Logger.verbose(TAG, String.format("maxBufferSize=%dMB", maxBufferSize / (1024 * 1024)));
            AppLog.Logger.verbose(TAG, String.format("reverse mReverseStartTimeMillis=%d", startTimeMillis));
            AppLog.Logger.verbose(TAG, String.format("reverse mReverseEndTimeMillis=%d", endTimeMillis));
            AppLog.Logger.verbose(TAG, String.format("bufferedFrameCount=%d", bufferedFrameCount));

            // Trim bounds are turned into source frame numbers, using the source rate. The output
            // frame count uses the fixed output rate.
            int srcTrimStartFrame = (int) Math.round(startTimeMillis * srcFrameRate / 1000);// position start from 0
            int srcTrimEndFrame = (int) Math.round(endTimeMillis * srcFrameRate / 1000);
            // E.g. a 2000 ms trim at 25 fps gives 50 output frames.
            final int totalFrameCount = (int) ((endTimeMillis - startTimeMillis) * dstFrameRate / 1000);

            AppLog.Logger.verbose(TAG, String.format("srcTrimStartFrame=%d", srcTrimStartFrame));
            AppLog.Logger.verbose(TAG, String.format("srcTrimEndFrame=%d", srcTrimEndFrame));
            AppLog.Logger.verbose(TAG, String.format("totalFrameCount=%d", totalFrameCount));

            List<Integer> requestFrameNumbers = new ArrayList<>(totalFrameCount);
            for (int i = totalFrameCount; i > 0; i--) {
                // Builds ascending source frame numbers so that output frames step back from the
                // trim end at the source-to-output rate ratio. E.g. with srcTrimEndFrame 60, 30
                // fps source and 25 fps output, i = 1 gives round(60 - 1.2) - 1 = 58 and i = 25
                // gives 29.
                int srcFrameNumber = (int) Math.round((srcTrimEndFrame - i * srcFrameRate / dstFrameRate)) - 1;
                requestFrameNumbers.add(srcFrameNumber);
            }

            final String tmpFolder = getTempDir().getAbsolutePath();

            int videoThreads = getVideoThreadCount();
            AppLog.Logger.verbose(TAG, "videoThreads: " + videoThreads);
            // Contiguous slices: 50 frames on 4 threads gives 13 per thread, so slices start at 0,
            // 13, 26 and 39. The last slice is clamped to end at 50.
            final int framesPerThread = (int) Math.ceil((float) requestFrameNumbers.size() / videoThreads);
            // Each thread gets an equal share of the frame memory budget as its batch size, e.g.
            // 53 / 4 = 13 frames.
            final int bufferFramesPerThread = bufferedFrameCount / videoThreads;

            RunnableFuture[] reversePartialVideoTasks = new RunnableFuture[videoThreads];
            for (int i = 0; i < reversePartialVideoTasks.length; i++) {
                final int videoThreadIndex = i;

                // Task i covers slice i of the ascending frame list, so task 0 holds the earliest
                // source frames, which come last in the output.
                reversePartialVideoTasks[i] = new FutureTask(new Callable<List>() {

                    @Override
                    public List call() throws Exception {
                        return runTask();
                    }

                    public List<String> runTask() throws Exception {
                        AppLog.Logger.verbose(TAG, String.format("reversePartialVideoTasks %d, thread priority: %d", videoThreadIndex, Thread.currentThread().getPriority()));
                        AppLog.Logger.verbose(TAG, String.format("reversePartialVideoTasks %d start", videoThreadIndex));
                        long tStart = System.currentTimeMillis();
                        int startIndex = videoThreadIndex * framesPerThread;
                        int endIndex = startIndex + framesPerThread;
                        // Clamps the slice end; a slice starting past the list end leaves endIndex
                        // below startIndex, and the batch loop then does not run.
                        endIndex = endIndex >= requestFrameNumbers.size() ? requestFrameNumbers.size() : endIndex;
                        
                        // The file pattern holds the thread index and the part index, so part
                        // files of different threads never collide in the shared temporary folder.
                        List<String> ret = reverseVideoPart(tmpFolder, inputVideoSource, outWidth, outHeight, dstFrameRate,
                                requestFrameNumbers,
                                startIndex, endIndex, bufferFramesPerThread,
                                "reverx_t%02d_%06d.mp4",
                                videoThreadIndex,
                                videoWeight / reversePartialVideoTasks.length);
                        AppLog.Logger.verbose(TAG, String.format("reversePartialVideoTasks %d time: %d", videoThreadIndex, System.currentTimeMillis() - tStart));
                        return ret;
                    }
                });
            }
            return reversePartialVideoTasks;
        }

        /**
         * The list the task returns is filled by FrameUtils.extractReversedAudio; its own listener
         * ignores callbacks. Audio progress is published by createReverse after get().
         */
        private RunnableFuture createReverseAudioTask(final String inputVideoSource) {
            RunnableFuture task = new FutureTask(new Callable<List>() {
                @Override
                public List call() throws Exception {
                    return runTask();
                }

                public List<FrameUtils.DecodedFrame> runTask() throws Exception {
                    AppLog.Logger.verbose(TAG, "reverseAudioFutureTask thread priority: " + Thread.currentThread().getPriority());
                    AppLog.Logger.verbose(TAG, "reverseAudioFutureTask start");
                    long tStart = System.currentTimeMillis();
                    List<FrameUtils.DecodedFrame> reverseAudioList = new ArrayList<>();
                    FrameUtils.extractReversedAudio(inputVideoSource,
                            startTimeMillis,
                            endTimeMillis,
                            reverseAudioList,
                            ReverseTask.this,
                            new ReverseListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onProgress(int progress) {
                                }

                                @Override
                                public void onFinish(boolean ret, String errMsg) {
                                }
                            });
                    AppLog.Logger.verbose(TAG, String.format("reverseAudioFutureTask time: %d", System.currentTimeMillis() - tStart));
                    return reverseAudioList;
                }
            });
            return task;
        }

        // Use iso parser to set orientation matrix
        private void writeMP4OrientationHeader(int rotation, String pathIn, String pathOut) throws IOException {
            AppLog.Logger.debug(TAG, String.format("writeMP4OrientationHeader %d", rotation));
            IsoFile isoFile = new IsoFile(pathIn);
            // Only the first track's header matrix is set.
            TrackHeaderBox tkhd = (TrackHeaderBox) Path.getPath(isoFile, "/moov/trak[0]/tkhd");
            switch (rotation) {
                case 0:
                    tkhd.setMatrix(Matrix.ROTATE_0);
                    break;
                case 90:
                    tkhd.setMatrix(Matrix.ROTATE_90);
                    break;
                case 180:
                    tkhd.setMatrix(Matrix.ROTATE_180);
                    break;
                case 270:
                    tkhd.setMatrix(Matrix.ROTATE_270);
                    break;
                // Other angles leave the track matrix as recorded.
                default:
                    break;
            }
            // The whole container is written to the output path; the source stays in the temporary
            // folder and is removed there.
            try (FileOutputStream out = new FileOutputStream(pathOut)) {
                isoFile.writeContainer(out.getChannel());
            } finally {
                isoFile.close();
            }
        }

        /**
         * Handles one thread's slice [startIndex, endIndex) in batches of at most
         * bufferedFrameCount frames. Each batch is decoded to memory, then recorded backwards into
         * its own part file. Returns the paths, in batch order, of the parts that got at least one
         * image.
         */
        private List<String> reverseVideoPart(String tmpFolder,
                                              String inputVideoPath,
                                              int outWidth,
                                              int outHeight,
                                              double framerate,
                                              final List<Integer> requestFrameNumbers,
                                              int startIndex, int endIndex,
                                              int bufferedFrameCount,
                                              String partialFileNamePattern,
                                              int videoThreadIndex,
                                              double totalProgress) throws Exception {
            FrameUtils.FrameGrabberManager videoReader = null;
            FrameRecorder partialRecorder = null;
            List<String> retPartialFilesPaths = new ArrayList<>();
            try {
                videoReader = new FrameUtils.FrameGrabberManager(inputVideoPath);
                videoReader.setOutputSize(outWidth, outHeight);

                int partialFrameCount = endIndex - startIndex;
                // process the frames in chunks of bufferedFrameCount
                int dstStartFrameIndex = startIndex;
                // E.g. a slice of 13 frames with a batch of 5 yields batches 0..5, 5..10 and
                // 10..13.
                int dstEndFrameIndex = dstStartFrameIndex + bufferedFrameCount >= endIndex ? endIndex : dstStartFrameIndex + bufferedFrameCount;
                int partialFileIndex = 0;

                // The thread's share divided by the number of batches, e.g. 1125 over three
                // batches gives 375 per batch. Half is published after decoding and half after
                // recording.
                double progressInner = totalProgress / Math.ceil((double) (endIndex - startIndex) / (dstEndFrameIndex - dstStartFrameIndex));
                double progressExtractFrame = progressInner / 2;// extract Frames
                double progressRecordFrame = progressInner / 2;// save Frames

                while (!isCancelled() && dstStartFrameIndex < endIndex) {
                    AppLog.Logger.verbose(TAG, "dstStartFrameIndex:" + dstStartFrameIndex);
                    AppLog.Logger.verbose(TAG, "dstEndFrameIndex:" + dstEndFrameIndex);
                    AppLog.Logger.verbose(TAG, "bufferedFrameCount:" + bufferedFrameCount);
                    partialRecorder = null;
                    boolean isRecorded = false;

                    try {
                        // write part frame images to video
                        File partialFile = new File(tmpFolder, String.format(partialFileNamePattern, videoThreadIndex, partialFileIndex));
                        AppLog.Logger.verbose(TAG, "partial file: " + partialFile.getAbsolutePath());
                        // Part files are video-only; audio is added only by the main recorder.
                        partialRecorder = new FFmpegFrameRecorder(partialFile.getAbsolutePath(), outWidth, outHeight, 0);

                        partialRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AC3);
                        partialRecorder.setVideoCodec(ReverseConfig.videoCodec);
			    		partialRecorder.setFrameRate(framerate);

                        partialRecorder.setVideoQuality(ReverseConfig.videoQuality);
                        partialRecorder.setPixelFormat(ReverseConfig.pixelFormat);
                        partialRecorder.setFormat(ReverseConfig.outputFormat);
                        partialRecorder.start();

                        List<FrameUtils.DecodedFrame> frameList = new ArrayList<>();
                        if (!isCancelled()) {
                        	// Frames are requested in ascending source order for this batch; the
                        	// loop below writes them from last to first.
                        	videoReader.grabFrames(requestFrameNumbers.subList(dstStartFrameIndex, dstEndFrameIndex), frameList, this);
                            publishProgress(progressExtractFrame);
                        }

                        if (!isCancelled()) {
                            for (int i = frameList.size() - 1; i >= 0 && !isCancelled(); i--) { // in reverse order
                                FrameUtils.DecodedFrame frame = frameList.get(i);
                                if (frame.getImage() != null) {
                                    isRecorded = true;
                                    partialRecorder.record(frame.getImage());
                                }
                            }
                            publishProgress(progressRecordFrame);
                        }

                        // Thread 0's first batch starts with the earliest source frame of the
                        // trim, which is the last frame of the reversed clip. It is saved while
                        // the list still holds images, for the end credits.
                        if (videoThreadIndex == 0 && dstStartFrameIndex == 0
                                && !frameList.isEmpty() && addClosingCredit) {
                            // extract last frame before releasing frame list
                            saveFinalFrame(frameList.get(0).getImage());
                        }

                        // Batches with no image produce no path, so the merge never opens an empty
                        // part file.
                        if (isRecorded) {
                            retPartialFilesPaths.add(partialFile.getAbsolutePath());
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    } finally {
                        // Each batch recorder is stopped and released, even on failure, so its
                        // file is finished before the merge reads it.
                        if (partialRecorder != null) {
                            partialRecorder.stop();
                            partialRecorder.release();
                        }
                    }

                    // move indexes to next batch
                    partialFileIndex++;
                    // Advance to the next batch; the last batch is clamped to the slice end.
                    dstStartFrameIndex = dstEndFrameIndex;
                    dstEndFrameIndex = dstStartFrameIndex + bufferedFrameCount >= endIndex ? endIndex : dstStartFrameIndex + bufferedFrameCount;
                }
            } finally {
                // recycle
                if (videoReader != null) {
                    // The reader's held frames are cleared whether the slice finished, failed or
                    // was cancelled.
                    videoReader.close();
                    videoReader.clearFrames();
                }
            }
            return retPartialFilesPaths;
        }

        // record the reversed audio samples
        private void recordAudioFrames(FrameRecorder recorder, List<FrameUtils.DecodedFrame> reversedAudioFrames, double progress) throws FrameRecorder.Exception {
            // An empty or missing list still publishes its share, so the audio budget is spent
            // either way.
            if (reversedAudioFrames == null || reversedAudioFrames.isEmpty()) {
                publishProgress(progress);
                return;
            }
            for (FrameUtils.DecodedFrame frame : reversedAudioFrames) {
                recorder.record(frame.getSampleRate(), frame.getAudioChannels(), frame.getSamples());
            }
            publishProgress(progress);
        }
        
        /**
         * Tiles the background audio over the clip length, starting at the given offset and
         * wrapping to the file start. The startTimeMillis parameter shadows the field and means
         * the offset into the audio file.
         */
        private AudioTrack buildAudioTrack(long timeTrackLength, String audioPath, long audioLengthMillis, long startTimeMillis) {
        	if(audioLengthMillis <= 0) {
        		return null;
        	}
			AudioTrack aTrack = new AudioTrack();
			aTrack.clear();
			float fadeTransitionMaxTimeMillis = 1000;
			long timeMillis = 0;
			// E.g. clip 10000 ms, audio 4000 ms, offset 1000 gives segments of 3000 (from 1000),
			// 4000 (from 0) and 3000 (from 0).
			long segmentLengthMillis = (timeTrackLength<audioLengthMillis-startTimeMillis)?(timeTrackLength):(audioLengthMillis-startTimeMillis);
			while(timeMillis < timeTrackLength) {
				// Fades last 1000 ms when the segment is longer than 2000 ms, else 30% of it. A
				// zero fade turns fading off.
				long fadeDurationMillis = (segmentLengthMillis>fadeTransitionMaxTimeMillis*2)?(long)fadeTransitionMaxTimeMillis:(long)(segmentLengthMillis*0.3f);
				AudioSegment aSeg = new AudioSegment(audioPath,
								 		 startTimeMillis,
								 		 timeMillis,
								 		 segmentLengthMillis,
								 		 fadeDurationMillis > 0,
								 		 fadeDurationMillis);
				aTrack.addSegment(aSeg);
				timeMillis = timeMillis + segmentLengthMillis;
				// Advance within the file if the segment ended before its end, else wrap to 0.
				if(startTimeMillis+segmentLengthMillis<audioLengthMillis) {
					startTimeMillis = startTimeMillis + segmentLengthMillis;
				} else {
					startTimeMillis = 0;
				}
				segmentLengthMillis = (timeTrackLength-timeMillis)<(audioLengthMillis-startTimeMillis)?(timeTrackLength-timeMillis):(audioLengthMillis-startTimeMillis);
			}
			return aTrack;
        }

        // record the frames of the background audio track
        private void recordAudioTrack(FrameRecorder recorder, AudioTrack audioTrack, double totalProgress) throws FrameGrabber.Exception, FrameRecorder.Exception {
            int count = 0;
            AudioTrack.TimedFrame audioFrameData;
            // Reads timed frames until the track runs out or the task is cancelled. The share is
            // published once at the end.
            while ((audioFrameData = audioTrack.nextFrame()) != null && !isCancelled()) {
                recorder.record(audioFrameData.frame);
                AppLog.Logger.debug(TAG, "audio frame count:" + (++count));
            }
            publishProgress(totalProgress);
        }

        private boolean hasEnoughStorage(String videoSource, long totalLengthMillis, long trimStartMillis, long trimEndMillis) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free bytes on external storage, as block size times free blocks.
            long availableBytes = ((long) stat.getBlockSize()) * stat.getFreeBlocks();
            // Estimates output size by the trimmed share of the file. E.g. a 100 MB, 60 s file
            // trimmed to 10 s needs about 16.7 MB, and with the 1.2 factor more than 20 MB must be
            // free.
            long requireBytes = (new File(videoSource).length() * (trimEndMillis - trimStartMillis)) / totalLengthMillis;
            return availableBytes > requireBytes*1.2f;
        }

        private File getTempDir() throws IOException {
            // The same folder on each call, so workers, the merge output, the final frame and the
            // logo all share it.
            return AppLog.getTempFolder(context, "create_video");
        }

        private void saveFinalFrame(opencv_core.IplImage lastFrame) throws IOException {
            opencv_highgui.cvSaveImage(getFinalFramePath(), lastFrame);
        }

        private String getFinalFramePath() throws IOException {
            return getTempDir().getAbsolutePath() + "/finalframe.jpg";
        }

        private void appendEndCredits(int videoWidth, int videoHeight, int orientation, FrameRecorder recorder, double extraDelayMillis)
                throws IOException, FrameGrabber.Exception, FrameRecorder.Exception {
            // Credit timing uses the recorder's frame rate, set earlier to the output rate.
            double recordingFrameRate = recorder.getFrameRate();
            String finalFramePath = getFinalFramePath();
            // Without a saved final frame no credits are drawn, and their progress share is not
            // published.
            if (!new File(finalFramePath).exists()) {
                return;
            }
            String logoImagePath = getTempDir().getAbsolutePath() + "/finalLogo.png";
            AppLog.copyAsset(PGApp.getAppContext(), "images/logo.sq.png", logoImagePath);


            // Timeline after endTimeMillis with 600 ms fades and a 500 ms logo: last frame from +0
            // to +700, fade from +100 to +700, logo from +700 to +1200.
            long finalLogoStartMillis = endTimeMillis + ReverseConfig.fadeDurationMillis + 100;
            long finalLogoEndMillis = finalLogoStartMillis + ReverseConfig.logoDurationMillis;
            long transitionStartMillis = finalLogoStartMillis - ReverseConfig.fadeDurationMillis;
            long transitionEndMillis = finalLogoStartMillis;
            long lastFrameStartMillis = endTimeMillis;
            long lastFrameEndMillis = lastFrameStartMillis + ReverseConfig.fadeDurationMillis + 100;

            Segment lastFrame = new ImageSegment(lastFrameStartMillis,
                    lastFrameEndMillis,
                    finalFramePath);
            Segment logoFrame = new ImageSegment(finalLogoStartMillis,
                    finalLogoEndMillis,
                    logoImagePath,
                    ImageSegment.ScaleType.CENTER_INSIDE,
                    orientation);
            Segment transition = new TransitionSegment(transitionStartMillis,
                    transitionEndMillis,
                    lastFrame,
                    logoFrame,
                    "FadingTransition");

            double frameTimeInterval = 1000f / recordingFrameRate;

            ImageTrack iTrack = new ImageTrack();
            iTrack.addSegment(lastFrame);
            iTrack.addSegment(logoFrame);
            iTrack.addOverlaySegment(transition);
            iTrack.configure(videoWidth,
                    videoHeight,
                    RenderSettings.RenderMode.PRODUCTION);
            int frameIndex = 0;
            // E.g. 1200 ms at 25 fps gives 30 frames, each adding 500 / 30 ≈ 16.7 progress.
            long totalFrameCount = (int) ((finalLogoEndMillis - lastFrameStartMillis) * recordingFrameRate / 1000);
            double progressExtraDelayPerStep = extraDelayMillis / totalFrameCount;
            long stampMillis = lastFrameStartMillis;
            while (stampMillis < finalLogoEndMillis && !isCancelled()) {
                opencv_core.IplImage frame = iTrack.getImageAt(stampMillis);
                recorder.record(frame);
                publishProgress(progressExtraDelayPerStep);
                // The stamp is recomputed from the frame index, so truncation to long does not
                // pile up over the frames.
                stampMillis = (long) (lastFrameStartMillis + ++frameIndex * frameTimeInterval);
            }
            iTrack.rewind();
            iTrack.release();
        }
    }

    private int readOrientation(String stringPath) throws IOException {
        int rotation = 0;
        // From API 17 the rotation comes from metadata. Without a rotation value, or on older
        // devices, it is read from the MP4 matrices below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // rotation of mp4 is available in the metadata from API level 17
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(stringPath);
            String degreesString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            if (degreesString != null) {
                rotation = Integer.parseInt(degreesString);
                return rotation;
            }
        }
        IsoFile isoFile = null;

        try {
            isoFile = new IsoFile(stringPath);

            MovieHeaderBox mvhdBox = (MovieHeaderBox) Path.getPath(isoFile, "/moov/mvhd");
            Matrix mvhdMatrix = mvhdBox.getMatrix();
            Matrix trackMatrix = null;

            // The first track with a nonzero height gives the matrix; other tracks are skipped.
            int count = isoFile.getMovieBox().getTrackCount();
            for (int i = 0; i < count; i++) {
                // xpath: /moov/trak[i]/tkhd
                TrackHeaderBox tkhdBox = (TrackHeaderBox) Path.getPath(isoFile, String.format("/moov/trak[%d]/tkhd", i));
                if (tkhdBox != null && tkhdBox.getHeight() != 0) {
                    // get the video rotation matrix
                    trackMatrix = tkhdBox.getMatrix();
                    break;
                }
            }
            if (trackMatrix != null) {
                if (trackMatrix.equals(Matrix.ROTATE_0)) {
                    rotation = 0;
                } else if (trackMatrix.equals(Matrix.ROTATE_90)) {
                    rotation = 90;
                } else if (trackMatrix.equals(Matrix.ROTATE_180)) {
                    rotation = 180;
                } else {
                    rotation = 270;
                }
            }
            // The movie header rotation is added to the track rotation, e.g. track 90 plus header
            // 270 gives 0 after mod 360.
            if (mvhdMatrix != null) {
                if (mvhdMatrix.equals(Matrix.ROTATE_0)) {
                    rotation = (rotation + 0) % 360;
                } else if (mvhdMatrix.equals(Matrix.ROTATE_90)) {
                    rotation = (rotation + 90) % 360;
                } else if (mvhdMatrix.equals(Matrix.ROTATE_180)) {
                    rotation = (rotation + 180) % 360;
                } else {
                    rotation = (rotation + 270) % 360;
                }
            }
        } catch (IOException ex) {
            // A parse failure keeps whatever rotation was found so far, 0 if none.
            ex.printStackTrace();
        } finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        return rotation;
    }

    private Map<String, Integer> computeResolution(int videoWidth, int videoHeight) {
        int dstHeight;
        int dstWidth;
        // Landscape caps the height, e.g. 1920x1080 becomes 960x540. Portrait caps the width the
        // same way.
        if (videoWidth > videoHeight) {
            if (videoHeight > ReverseConfig.maxResolution) {
                dstHeight = ReverseConfig.maxResolution;
                dstWidth = dstHeight * videoWidth / videoHeight;
            } else {
                dstWidth = videoWidth;
                dstHeight = videoHeight;
            }
        } else if (videoHeight > videoWidth) {
            if (videoWidth > ReverseConfig.maxResolution) {
                dstWidth = ReverseConfig.maxResolution;
                dstHeight = dstWidth * videoHeight / videoWidth;
            } else {
                dstWidth = videoWidth;
                dstHeight = videoHeight;
            }
        } else {
            // Square video keeps its size, even above 540.
            dstWidth = videoWidth;
            dstHeight = videoHeight;
        }

        Map<String, Integer> resolution = new HashMap();
        resolution.put("w", dstWidth);
        resolution.put("h", dstHeight);
        return resolution;
    }

    private int getVideoThreadCount() {
        int processorCount = Runtime.getRuntime().availableProcessors();
        int videoThreadNum;
        // More than four cores gives 4 tasks, three or four cores give 2, otherwise 1.
        if (processorCount > 4) {
            videoThreadNum = 4;
        } else {
            if (processorCount > 2) {
                videoThreadNum = 2;
            } else {
                videoThreadNum = 1;
            }
        }
        return videoThreadNum;
    }

    /**
     * Sets the frame memory budget that createVideoTasks turns into a frame count and splits
     * across threads.
     */
    private long getMaxBufferSize() {
        long maxImageBufferSize = ReverseConfig.memoryLimitBytes;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        // half of the available memory, at most 80MB
        maxImageBufferSize = Math.min(memoryInfo.availMem / 2, 83886080L);
        return maxImageBufferSize;
    }

    /**
     * Encoding settings shared by the main and part recorders, plus credit timing, the output size
     * cap, the memory figure and the fixed output rate.
     */
    private static class ReverseConfig {
        private static int videoCodec = avcodec.AV_CODEC_ID_MPEG4;
        private static float videoQuality = 4;
        private static int pixelFormat = avutil.AV_PIX_FMT_YUV420P;
        private static String outputFormat = "mp4";
        private static long fadeDurationMillis = 600;
        private static long logoDurationMillis = 500;
        private static int memoryLimitBytes = 100000000;
        private static int maxResolution = 540;
        private static int frameRate = 25;
    }
}
