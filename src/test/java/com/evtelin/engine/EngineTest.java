/*
 * Runs each engine task end to end on a bundled clip and checks the written file with the ffprobe
 * and ffmpeg command-line tools, which must be on the test machine's path. Every test sets a
 * Recorder as the task's listener, starts the task, blocks in await until onTaskComplete, then
 * inspects the reported error code and path. The static helpers are public so other test classes
 * reuse them on the same clip and image.
 */
package com.evtelin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;

import com.evtelin.engine.task.AddWatermarkTask;
import com.evtelin.engine.task.ChangeCoverTask;
import com.evtelin.engine.task.ExportAudioTask;
import com.evtelin.engine.task.VideoCutTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** A listener of every task kind that records what the task reported. */
    public static class Recorder implements VideoCutTask.Listener, ChangeCoverTask.Listener,
            ExportAudioTask.Listener, AddWatermarkTask.Listener {
        /**
         * Counted down once by onTaskComplete; a task that never completes fails await after sixty
         * seconds instead of hanging the run. The fields below are volatile, so writes made from a
         * callback thread are visible to the test thread.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        public volatile boolean started;
        public volatile int errno;
        public volatile String path;
        /**
         * -1 means no progress update has arrived; the export test expects the last one to be 100.
         */
        public volatile int percent = -1;

        @Override
        public void onTaskStart() {
            started = true;
        }

        @Override
        public void onTaskUpdate(int percentage) {
            percent = percentage;
        }

        @Override
        public void onTaskComplete(int errno, String path) {
            // errno and path are written before the countdown, so await returns with both set.
            this.errno = errno;
            this.path = path;
            mDone.countDown();
        }

        public int await() throws InterruptedException {
            // Fails the test rather than returning if completion is late; the tests below treat 0
            // as success.
            assertTrue(mDone.await(60, TimeUnit.SECONDS));
            return errno;
        }
    }

    public static Uri resource(String name) {
        // The resource URL's path is used as a file path, so this works only while resources lie
        // on disk, not inside a jar.
        return Uri.fromFile(new File(EngineTest.class.getResource("/" + name).getPath()));
    }

    /** Runs a command and returns what it printed. */
    public static byte[] run(String... command) throws Exception {
        // Tool errors go to the test's own stderr for the log; stdout is drained before waitFor so
        // a large output cannot fill the pipe and stall the process, and any nonzero exit fails
        // the test.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(0, process.waitFor());
        return out.toByteArray();
    }

    /** ffprobe's view of a file's streams (or format), one key=value a line. */
    public static String probe(String path, String entries) throws Exception {
        // default=nw=1 drops section wrappers, leaving one key=value per line, e.g.
        // codec_type=video then codec_type=audio for a clip with both streams.
        return new String(run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1", path));
    }

    public static double duration(String path) throws Exception {
        // Output is one line such as duration=4.000000; the prefix is cut and the rest parsed to
        // 4.0 seconds.
        return Double.parseDouble(probe(path, "format=duration").trim().substring("duration=".length()));
    }

    private Context mContext;

    @Before
    public void setUp() {
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        mContext = RuntimeEnvironment.getApplication();
    }

    /** The exported file in Music/evtelin holds the input's audio and no video. */
    @Test
    public void exportAudioKeepsAudioOnly() throws Exception {
        ExportAudioTask task = new ExportAudioTask(mContext);
        Recorder recorder = new Recorder();
        task.setListener(recorder);
        task.setVideo(resource("clip.mp4"));
        task.runTask();
        assertTrue(recorder.started);
        assertEquals(0, recorder.await());
        assertEquals(100, recorder.percent);
        // The export must land in an evtelin folder under public Music, hold one audio stream and
        // keep the source's four seconds within 0.2 s.
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "evtelin");
        assertEquals(music, new File(recorder.path).getParentFile());
        assertEquals("codec_type=audio\n", probe(recorder.path, "stream=codec_type"));
        assertEquals(4, duration(recorder.path), 0.2);
    }

    /** The layer shows at the place and size that its matrix gives, the video elsewhere. */
    @Test
    public void watermarkDrawsLayerWhereItsMatrixPlacesIt() throws Exception {
        AddWatermarkTask task = new AddWatermarkTask(mContext);
        Recorder recorder = new Recorder();
        task.setListener(recorder);
        // Display 320x240 over a 160x120 video: display pixels are halved.
        task.setVideo(resource("clip.mp4"), 320, 240, 160, 120);
        Matrix matrix = new Matrix();
        matrix.setScale(2, 2);
        // Display corners (40, 40) and (104, 104) halve to video 20 and 52, the span the red
        // pixels must fill.
        matrix.postTranslate(40, 40);
        // A 32x32 image scaled by 2 centred at display (72, 72): video 20..52 on both axes.
        task.addImage(resource("red.png"), matrix, 32, 32);
        task.runTask();
        assertEquals(0, recorder.await());
        assertTrue(probe(recorder.path, "stream=codec_type").contains("codec_type=audio"));
        // Decodes only the first frame as raw RGB, three bytes per pixel in row order, so the
        // buffer is exactly 160*120*3 = 57600 bytes.
        byte[] rgb = run("ffmpeg", "-v", "error", "-i", recorder.path, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "pipe:1");
        assertEquals(160 * 120 * 3, rgb.length);
        // Red points lie inside 20..52 on both axes; blue points lie outside it on at least one
        // axis, where the clip itself must show. Thresholds of 200 and 60 leave room for encoding
        // loss.
        int[][] red = {{36, 36}, {24, 48}, {48, 24}};
        int[][] blue = {{60, 36}, {36, 60}, {10, 10}, {120, 90}};
        for (int[] p : red) {
            // For (36, 36) the index is (36*160+36)*3 = 17388; byte i is red, i+2 is blue, each
            // masked with 0xff because Java bytes are signed.
            int i = (p[1] * 160 + p[0]) * 3;
            assertTrue("red at " + p[0] + "," + p[1], (rgb[i] & 0xff) > 200 && (rgb[i + 2] & 0xff) < 60);
        }
        for (int[] p : blue) {
            int i = (p[1] * 160 + p[0]) * 3;
            assertTrue("blue at " + p[0] + "," + p[1], (rgb[i] & 0xff) < 60 && (rgb[i + 2] & 0xff) > 200);
        }
    }

    /** The cut task's output holds about end minus start, with audio and video. */
    @Test
    public void cutHoldsTheRange() throws Exception {
        // Start 1000 ms, end 3000 ms, so about 2 s is expected, within 0.25 s.
        VideoCutTask task = new VideoCutTask(mContext, 1000, 3000);
        Recorder recorder = new Recorder();
        task.setListener(recorder);
        task.setVideo(resource("clip.mp4"));
        task.runTask();
        assertEquals(0, recorder.await());
        assertEquals(2, duration(recorder.path), 0.25);
        assertEquals("codec_type=video\ncodec_type=audio\n", probe(recorder.path, "stream=codec_type"));
    }

    /** The cover task's output carries the image as its attached picture beside the streams. */
    @Test
    public void coverBecomesAttachedPicture() throws Exception {
        ChangeCoverTask task = new ChangeCoverTask(mContext);
        Recorder recorder = new Recorder();
        task.setListener(recorder);
        task.setVideo(resource("clip.mp4"));
        task.setCover(resource("red.png"));
        task.runTask();
        assertEquals(0, recorder.await());
        // Three streams in order: the h264 video and aac audio, neither an attached picture, then
        // the png cover flagged attached_pic=1.
        assertEquals("codec_name=h264\nDISPOSITION:attached_pic=0\ncodec_name=aac\nDISPOSITION:attached_pic=0\n"
                        + "codec_name=png\nDISPOSITION:attached_pic=1\n",
                probe(recorder.path, "stream=codec_name:stream_disposition=attached_pic"));
        assertEquals(4, duration(recorder.path), 0.2);
    }

    /** A missing input ends in an error; so does a cancel, which leaves no file. */
    @Test
    public void missingInputAndCancelEndInError() throws Exception {
        // A file Uri to a path that does not exist must still complete, with a nonzero errno.
        VideoCutTask missing = new VideoCutTask(mContext, 0, 1000);
        Recorder recorder = new Recorder();
        missing.setListener(recorder);
        missing.setVideo(Uri.fromFile(new File("/nonexistent/clip.mp4")));
        missing.runTask();
        assertNotEquals(0, recorder.await());

        AddWatermarkTask task = new AddWatermarkTask(mContext);
        recorder = new Recorder();
        task.setListener(recorder);
        task.setVideo(resource("clip.mp4"), 160, 120, 160, 120);
        task.addImage(resource("red.png"), new Matrix(), 32, 32);
        task.runTask();
        // Cancel comes right after runTask returns; a nonzero errno and no file at the reported
        // path are expected.
        task.canceleTask();
        assertNotEquals(0, recorder.await());
        assertFalse(new File(recorder.path).exists());
    }
}
