/*
 * Drives the cut and cover screens under Robolectric against the real engine, with the media
 * player and metadata retriever shadowed so the screens see a 160x120 video of a chosen length.
 * start registers that fake media info for a Uri, launches the screen with the Uri in extra_data
 * and fires the surface callbacks by hand; tests then use touch drags, menu clicks and picker
 * replies, and poll the main looper until the engine's result opens. Cancel tests use a named pipe
 * as the video, so the engine blocks on its input until the test has cancelled and only then feeds
 * it.
 */
package com.meldatra.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.evtelin.engine.EngineTest;
import com.meldatra.cut.cut.ui.activity.ChangeCoverActivity;
import com.meldatra.cut.cut.ui.activity.VideoCutActivity;
import com.meldatra.cut.cut.ui.widget.seekbar.LoadThumbnailThread;
import com.meldatra.cut.cut.ui.widget.seekbar.RangerBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // Every MediaPlayer made during a test reports a 160x120 video, set on its shadow by
        // reflection.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 120);
        });
    }

    /** The media store: the file behind each image Uri is red.png. */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever the Uri or projection, returns one row whose DATA column is
            // red.png's file path, the column RealPathUtil.getRealPath reads for a content Uri.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {EngineTest.resource("red.png").getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives null, delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static <T extends AppCompatActivity> T open(Class<T> screen, Uri video, int durationMs) {
        // Shorthand for start when a test needs the activity but not its lifecycle controller.
        return start(screen, video, durationMs).get();
    }

    /** The host's part: media info for the video, the screen started with it, its surface made. */
    private static <T extends AppCompatActivity> ActivityController<T> start(Class<T> screen, Uri video, int durationMs) {
        // The shadows key their fake data by DataSource, so the screen must open the same Uri for
        // these entries to apply.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Duration is registered as a decimal string of milliseconds, the form the retriever
        // returns it in.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        // Frames wherever the thumbnail strip may ask, whatever number of thumbnails fits it.
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // For each count n from 1 to 10, a frame sits at i*duration/n microseconds for i from 0 to
        // n-1; for 4000 ms and n = 4 that is 0, 1000000, 2000000 and 3000000. The 1000L keeps the
        // product in long.
        for (int count = 1; count <= 10; count++) {
            for (int i = 0; i < count; i++) {
                ShadowMediaMetadataRetriever.addFrame(source, i * (durationMs * 1000L / count), frame);
            }
        }
        Intent intent = new Intent().putExtra("extra_data", video);
        // setup() takes the screen to resumed with the video in extra_data.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        // Each callback the screen registered on its surface is told surfaceCreated, as the system
        // would; the main looper is then idled so work posted in response runs before the test
        // goes on.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper until the screen has opened its result in a viewer. */
    private static Intent awaitViewer(Activity activity) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s; idling runs work the engine has posted back, and
        // the first started activity found is returned.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result opened");
    }

    /** A finger's drag: moves of a few pixels each. */
    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // Every event shares one timestamp and y = 10; only x changes.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        // Steps of 4 px, the last clamped to toX so the loop ends exactly on it: from 100 to 90
        // the moves go 96, 92, 90. Equal ends send only down and up.
        for (float x = fromX; x != toX; ) {
            x = toX > x ? Math.min(toX, x + 4) : Math.max(toX, x - 4);
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /** A pipe in place of the video file: the engine waits on it until the test feeds it. */
    private static File fifo() throws Exception {
        File fifo = new File(Files.createTempDirectory("fifo").toFile(), "clip.mp4");
        // mkfifo needs a Unix-like host; reading the pipe blocks until a writer opens it.
        EngineTest.run("mkfifo", fifo.getPath());
        return fifo;
    }

    /** Writes the video into the pipe, or as much of it as the engine reads. */
    private static void feed(File fifo) {
        // Opening the pipe for writing blocks until the engine has opened it for reading.
        try (OutputStream out = new FileOutputStream(fifo)) {
            Files.copy(new File(EngineTest.resource("clip.mp4").getPath()).toPath(), out);
        } catch (java.io.IOException closedByEngine) {
            // The engine stops reading once it has seen the cancel.
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Dragging both handles sets the range; Save writes that range and opens it. */
    @Test
    public void cutSavesTheChosenRange() throws Exception {
        VideoCutActivity activity = open(VideoCutActivity.class, EngineTest.resource("clip.mp4"), 4000);
        // Play must already be enabled after start, and a tap must swap its icon to pause.
        assertTrue(activity.findViewById(R.id.play).isEnabled());
        activity.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.pause, shadowOf(((ImageView) activity.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
        // The thumbnail strip fills with frames of the video.
        int[] drawn = {0};
        // A canvas that only counts drawBitmap calls; the bar is redrawn every 50 ms for up to 5 s
        // until thumbnails have arrived.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[0]++;
            }
        };
        for (int i = 0; i < 100 && drawn[0] == 0; i++) {
            Thread.sleep(50);
            activity.findViewById(R.id.thumbnail_bar).draw(canvas);
        }
        assertTrue(drawn[0] > 0);

        RangerBar ranger = activity.findViewById(R.id.ranger_bar);
        // track is the bar's width less both handles; the right handle starts at handle + track,
        // and each drag grips a handle at its middle.
        int handle = ranger.getLeftHandleWidth();
        int track = ranger.getWidth() - 2 * handle;
        // The right handle moves from the track's end to 3/4 of it, the left from 0 to 1/4; over
        // 4000 ms that is 1000..3000, shown as 00:01 - 00:03.
        drag(ranger, handle + track + handle / 2f, handle + track * 3 / 4f + handle / 2f);
        drag(ranger, handle / 2f, track / 4f + handle / 2f);
        assertEquals("00:01 - 00:03", text(activity, R.id.range));
        // A seek past the range stops at its end, and the label shows where it went.
        activity.onProgressChanged(activity.findViewById(R.id.seek_bar), 900, true);
        assertEquals("00:03", text(activity, R.id.time_current));

        // Save must show a progress fragment tagged dialog while the cut runs, and it must be gone
        // once the viewer opens.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        Intent viewer = awaitViewer(activity);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        String path = viewer.getData().getPath();
        // The cut must land in an evtelin folder under public Movies, last about 2 s, and be named
        // in a media-scanner broadcast with the same path.
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "evtelin");
        assertEquals(movies, new File(path).getParentFile());
        assertEquals(2, EngineTest.duration(path), 0.3);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(path, scan.getData().getPath());
    }

    /** Cancel in the progress dialog stops the cut, which then opens nothing. */
    @Test
    public void cancelInDialogStopsTheCut() throws Exception {
        // The engine reads the video through a pipe, so it waits until the test has pressed Cancel.
        File fifo = fifo();
        // The pipe's Uri gets the same fake 4000 ms media info, so the screen sets up as for a
        // real clip.
        VideoCutActivity activity = open(VideoCutActivity.class, Uri.fromFile(fifo), 4000);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Cancel is pressed while the engine still waits on the empty pipe; feeding afterwards
        // lets it read far enough to see the cancel.
        dialog.getDialog().findViewById(R.id.cancel).performClick();
        feed(fifo);
        // Polls up to about 30 s for the dialog to be dismissed, then checks that no viewer was
        // started.
        for (int i = 0; i < 600 && activity.getSupportFragmentManager().findFragmentByTag("dialog") != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Leaving the screen while a cut runs stops the cut, which then writes and opens nothing. */
    @Test
    public void leavingDuringACutStopsIt() throws Exception {
        File fifo = fifo();
        ActivityController<VideoCutActivity> screen = start(VideoCutActivity.class, Uri.fromFile(fifo), 4000);
        shadowOf(screen.get()).clickMenuItem(R.id.action_save);
        // The screen is torn down with the save running, before the pipe has given the engine any
        // input.
        screen.pause().stop().destroy();
        feed(fifo);
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "evtelin");
        // For 2 s after feeding, the folder must be empty at every check, not only at the end.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, movies.list().length);
        }
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** A video without the strip's metadata ends the thumbnail loader with an error. */
    @Test
    public void thumbnailsOfAnUnreadableVideoEndInError() {
        // -1 marks that onTaskDone never ran.
        int[] done = {-1};
        // run() is called on the test thread, and the assert right after it expects onTaskDone to
        // have fired by then, for a Uri with no registered metadata.
        new LoadThumbnailThread(RuntimeEnvironment.getApplication(), new LoadThumbnailThread.CallBack() {
            public void onTaskStarted() {
            }

            public void onEntryAdded(Bitmap bm) {
            }

            public void onTaskDone(int returnCode) {
                done[0] = returnCode;
            }

            public boolean userCanceled() {
                // false means no user cancel, so the returned code comes from the input alone.
                return false;
            }
        }, Uri.parse("file:///sdcard/none.mp4"), 40, 400).run();
        assertEquals(LoadThumbnailThread.RETURN_CODE_ERROR, done[0]);
    }

    /** Save does nothing before an image is picked; after, it writes the video with that cover. */
    @Test
    public void coverSavesThePickedImage() throws Exception {
        ChangeCoverActivity activity = open(ChangeCoverActivity.class, EngineTest.resource("clip.mp4"), 4000);
        ShadowActivity shadow = shadowOf(activity);
        // With no image chosen, Save must show no dialog and start nothing.
        shadow.clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadow.getNextStartedActivity());

        activity.findViewById(R.id.add_image).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertTrue(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0].startsWith("image/"));
        // The picker answers with a media Uri, as Android's does.
        Robolectric.setupContentProvider(Images.class, "media");
        Uri image = Uri.parse("content://media/images/1");
        shadowOf(activity.getContentResolver()).registerInputStream(image,
                new FileInputStream(EngineTest.resource("red.png").getPath()));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        ImageView cover = activity.findViewById(R.id.cover_image);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(cover.getDrawable());
        // Picking a cover must leave the time label at 00:00.
        assertEquals("00:00", text(activity, R.id.time_current));

        shadow.clickMenuItem(R.id.action_save);
        // The saved file must carry the picked PNG as an attached-picture stream.
        String path = awaitViewer(activity).getData().getPath();
        assertTrue(EngineTest.probe(path, "stream=codec_name:stream_disposition=attached_pic")
                .contains("codec_name=png\nDISPOSITION:attached_pic=1"));

        // At the end of the video the button offers play again.
        ImageView play = activity.findViewById(R.id.play);
        play.performClick();
        // Advancing the looper's clock 5 s takes playback past the 4 s clip's end, after which the
        // button must show play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** A fixed range is clamped at either end of the bar and keeps its length. */
    @Test
    public void fixedRangeIsClampedAtTheBarsEnds() {
        // A 60 s video, so a 10 s fixed range fits with room on either side.
        VideoCutActivity activity = open(VideoCutActivity.class, EngineTest.resource("clip.mp4"), 60000);
        RangerBar ranger = activity.findViewById(R.id.ranger_bar);
        int[] range = new int[2];
        ranger.setListener((start, end) -> {
            range[0] = start;
            range[1] = end;
        });
        int handle = ranger.getLeftHandleWidth();
        int track = ranger.getWidth() - 2 * handle;
        // The left handle is pushed to track - 1, against the right end; setting a fixed range
        // then must pin it there as 50000..60000.
        drag(ranger, handle / 2f, track - 1 + handle / 2f);
        ranger.setFixedRange(10000);
        assertEquals(60000, range[1]);
        // Tolerance is one pixel's worth of time plus 1 ms; a 600 px track would give 60000/600 +
        // 1 = 101 ms.
        assertEquals(10000, range[1] - range[0], 60000 / track + 1);
        // Dragging the right handle fully left must move the whole fixed range to the start,
        // 0..10000.
        drag(ranger, handle + track + handle / 2f, handle + handle / 2f);
        assertEquals(0, range[0]);
        assertEquals(10000, range[1], 60000 / track + 1);
    }

    /** Each fixed-length option is enabled only for a video longer than it; free starts selected. */
    @Test
    public void optionsAreEnabledByDuration() {
        int[] options = {R.id.options_a, R.id.options_b, R.id.options_c};
        // Option o is expected enabled exactly when o < d: at 10000 ms none, at 15000 only the
        // first, at 60000 the first two, at 60001 all three, so each option needs a video strictly
        // longer than its length.
        int[] durations = {10000, 15000, 60000, 60001};
        for (int d = 0; d < durations.length; d++) {
            // A separate Uri per duration keeps the shadows' fake entries, keyed by source, apart.
            Uri video = Uri.parse("file:///sdcard/clip" + d + ".mp4");
            VideoCutActivity activity = open(VideoCutActivity.class, video, durations[d]);
            for (int o = 0; o < options.length; o++) {
                assertEquals("option " + o + " at " + durations[d], o < d,
                        activity.findViewById(options[o]).isEnabled());
            }
            assertTrue(activity.findViewById(R.id.options_d).isSelected());
        }
    }
}
