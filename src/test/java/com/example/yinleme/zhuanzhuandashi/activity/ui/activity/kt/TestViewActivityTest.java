/*
 * Robolectric tests of TestViewActivity against a real clip made by the machine's ffmpeg program.
 * build registers, per path, the metadata and frames that the shadow retriever and player report.
 * RxJava's computation scheduler is swapped for a TestScheduler, so timed work runs only when a
 * test advances it. Most tests open the screen, poll the main looper until the frame-reading
 * dialog closes, and then act and check the outcome. The static App.bitmapList is cleared before
 * each test.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.ImageView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;
import com.github.video.view.VideoRangeSeekBar;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.*;

@RunWith(RobolectricTestRunner.class)
public class TestViewActivityTest {
    /** A real 3 s, 640x480 video, made once with ffmpeg. */
    private static final String VIDEO = new File("target/test-video.mp4").getAbsolutePath();
    /**
     * Time on this scheduler moves only through advanceTimeBy, as
     * draggingTheHandlesTrimsThePlayback does.
     */
    private final TestScheduler ticks = new TestScheduler();
    /**
     * Holds the last built controller so tests can drive focus and lifecycle later.
     */
    private ActivityController<TestViewActivity> controller;

    @Before
    public void setUp() {
        // The clip is made only when missing, so later runs reuse it; testsrc at 5 fps for 3 s
        // gives 15 frames.
        if (!new File(VIDEO).exists()) {
            // The exit code is ignored; a failed run only shows up as later failing assertions.
            FFmpeg.execute(new String[]{"-f", "lavfi", "-i", "testsrc=size=640x480:rate=5", "-t", "3", VIDEO});
        }
        // Every request for a computation scheduler gets ticks.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> ticks);
        // The list is static, so frames left by an earlier test would break the FRAME_COUNT size
        // check.
        App.bitmapList.clear();
    }

    @After
    public void tearDown() {
        // Restores the normal schedulers for whatever runs next.
        RxJavaPlugins.reset();
    }

    /** What the host knows of a video: its duration, its frame at 1 s and its media info; then the screen's Intent. */
    private ActivityController<TestViewActivity> build(String path, int width, int height) {
        // 3000 ms, which the screen reports as 3000000 µs of total and end time.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Only a frame at 1 s exists, with the width and height that the sizing tests vary.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // MediaInfo with a 3000 ms duration and no preparation delay, so the shadow player
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The tag comes back on the Intent that opens the editor.
        Intent intent = new Intent(App.context, TestViewActivity.class).putExtra("path", path).putExtra("tag", "t1");
        return controller = Robolectric.buildActivity(TestViewActivity.class, intent);
    }

    /** Runs the main looper until done holds, while the app's threads work. */
    private static void waitFor(TestViewActivity activity, Predicate<TestViewActivity> done) throws InterruptedException {
        // Gives up after 600 rounds of 50 ms, about 30 s, without failing; the caller's assertions
        // then fail instead.
        for (int i = 0; i < 600 && !done.test(activity); i++) {
            Thread.sleep(50);
            // Runs tasks posted to the main thread, such as the seek bar's posted frames and
            // onFinish.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen, waits for its frames to be read, then does action and waits until done holds. */
    private TestViewActivity open(String path, Consumer<TestViewActivity> action, Predicate<TestViewActivity> done) throws InterruptedException {
        // setup runs the full create, start and resume path, which starts frame reading.
        TestViewActivity activity = build(path, 640, 480).setup().get();
        // The dialog opens on create, so seeing it closed means onFinish has run.
        waitFor(activity, a -> !a.getDlg().isShowing());
        action.accept(activity);
        waitFor(activity, done);
        // Whatever action did must leave no progress dialog showing.
        assertFalse(activity.getDlg().isShowing());
        return activity;
    }

    /** Opens the screen once its frames are read, with the surface created as the window would. */
    private TestViewActivity openPlaying() throws InterruptedException {
        // A no-op action and an always-true predicate mean no second wait.
        TestViewActivity activity = open(VIDEO, a -> {}, a -> true);
        createSurface(activity);
        return activity;
    }

    private static void createSurface(TestViewActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.surface);
        // The fake holder does not call surfaceCreated itself, so each registered callback is
        // called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private static int icon(TestViewActivity activity) {
        // Gives the resource id the drawable was made from, which tells play_icon2 from
        // pause_icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.activity_test_view_play_btn)).getDrawable()).getCreatedFromResId();
    }

    private static void drag(View bar, float from, float to) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // Positions are fractions of the bar width: DOWN is at from, MOVE and UP at to. On a
            // 1000 px bar, drag(bar, 0f, 0.25f) goes from x = 0 to x = 250. The seek bar drags
            // whichever handle is nearest the DOWN point, and a tie goes to the left handle.
            float x = (action == MotionEvent.ACTION_DOWN ? from : to) * bar.getWidth();
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
        }
    }

    @Test
    public void openSizesTheSurfaceAndReadsFrames() {
        // Only created, so frame reading is under way and the dialog is still showing.
        TestViewActivity activity = build(VIDEO, 640, 480).create().get();
        ViewGroup.LayoutParams surface = activity.findViewById(R.id.surface).getLayoutParams();
        assertEquals(640, surface.width);
        assertEquals(480, surface.height);
        // The save size is half the 640x480 frame.
        assertEquals(320, activity.getSaveWidth());
        assertEquals(240, activity.getSaveHeight());
        assertEquals(3000000L, activity.getAllTime());
        // The end starts at the full length.
        assertEquals(3000000L, activity.getEndTime());
        assertTrue(activity.findViewById(R.id.layout_status_height).getLayoutParams().height > 0);
        assertTrue(((ViewGroup) activity.findViewById(R.id.activity_test_view_layout)).getChildAt(0) instanceof VideoRangeSeekBar);
        assertTrue(activity.getDlg().isShowing());

        // Only shadow data backs this path, which is enough because only create runs. A 1920x1080
        // frame becomes 1280x720, keeping 16:9: 1080 * 1280 / 1920 = 720.
        activity = build("wide.mp4", 1920, 1080).create().get();
        assertEquals(1280, activity.findViewById(R.id.surface).getLayoutParams().width);
        assertEquals(720, activity.findViewById(R.id.surface).getLayoutParams().height);
    }

    @Test
    public void windowFocusFitsTheSurfaceIntoItsContainer() {
        TestViewActivity activity = build(VIDEO, 640, 480).setup().get();
        // Read after layout; the container is narrower than the 640 px surface.
        int maxWidth = activity.findViewById(R.id.surface_layout).getWidth();
        controller.windowFocusChanged(true);
        ViewGroup.LayoutParams surface = activity.findViewById(R.id.surface).getLayoutParams();
        assertTrue(maxWidth > 0 && maxWidth < 640);
        assertEquals(maxWidth, surface.width);
        // The height follows the aspect ratio, e.g. a 480 px container gives 480 * 480 / 640 =
        // 360.
        assertEquals(480 * maxWidth / 640, surface.height);
    }

    @Test
    public void framesGoToTheEditorWhenTwoOrMore() throws InterruptedException {
        // This path has a frame only at 1 s, which none of the seek bar's times 0, 0.3 s, and so
        // on up to 2.7 s hit, so every frame is null. Progress still reaches 100, but no editor
        // opens.
        TestViewActivity activity = open("frameless.mp4", a -> {}, a -> true);
        assertEquals("视频帧数小于2!", ShadowToast.getTextOfLatestToast());
        assertEquals(100, activity.getDlg().getProgress());
        assertNull(shadowOf(activity).getNextStartedActivity());

        for (int i = 0; i < VideoRangeSeekBar.FRAME_COUNT; i++) {
            // These are exactly the times the seek bar asks for: 3000000 * i / 10 = 300000 * i µs,
            // so each lookup returns a bitmap.
            ShadowMediaMetadataRetriever.addFrame(VIDEO, 300000L * i, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        activity = open(VIDEO, a -> {}, a -> true);
        // All ten frames reach the shared list.
        assertEquals(VideoRangeSeekBar.FRAME_COUNT, App.bitmapList.size());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditGifActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("", started.getStringExtra("data"));
        assertEquals("t1", started.getStringExtra("tag"));
        assertEquals(24, started.getIntExtra("sulu", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void surfacePlaysTheVideoAndThePlayButtonToggles() throws InterruptedException {
        // Creating the surface has already prepared a player on the clip.
        TestViewActivity activity = openPlaying();
        ShadowMediaPlayer player = shadowOf(activity.getPlayer());
        assertEquals(DataSource.toDataSource(VIDEO), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        View play = activity.findViewById(R.id.activity_test_view_play_btn);
        play.performClick();
        assertTrue(activity.getPlayer().isPlaying());
        assertEquals(R.drawable.pause_icon, icon(activity));
        play.performClick();
        assertFalse(activity.getPlayer().isPlaying());
        assertEquals(R.drawable.play_icon2, icon(activity));

        // Idling 4 s runs past the 3 s clip, so playback completes and the icon goes back to play.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(R.drawable.play_icon2, icon(activity));

        play.performClick();
        // PlayerErrorListener returns false, so the player goes on to its completion handling,
        // which resets the icon.
        player.invokeErrorListener(1, -1004);
        assertEquals(R.drawable.play_icon2, icon(activity));

        // A second surfaceCreated must release the old player and prepare a new one.
        createSurface(activity);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.getPlayer()).getState());
    }

    @Test
    public void draggingTheHandlesTrimsThePlayback() throws InterruptedException {
        TestViewActivity activity = openPlaying();
        View bar = ((ViewGroup) activity.findViewById(R.id.activity_test_view_layout)).getChildAt(0);
        // Moves the left handle to 0.25, which is 0.25 * 3000000 = 750000 µs.
        drag(bar, 0f, 0.25f);
        // Starting at 1 picks the right handle, which ends at 0.5, or 1500000 µs.
        drag(bar, 1f, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(750000L, activity.getStartTime());
        assertEquals(1500000L, activity.getEndTime());
        // Playback seeks to the new start in ms and plays.
        assertEquals(750, activity.getPlayer().getCurrentPosition());
        assertTrue(activity.getPlayer().isPlaying());
        assertEquals(R.drawable.pause_icon, icon(activity));

        // After 800 ms playback from 750 ms is past the 1500 ms end; advancing ticks lets the
        // timed check pause it and return to the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ticks.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getPlayer().isPlaying());
        assertEquals(750, activity.getPlayer().getCurrentPosition());
        assertEquals(R.drawable.play_icon2, icon(activity));
    }

    private static void save(TestViewActivity activity) {
        // SaveClickListener turns these into "0.500" and "1.500" seconds.
        activity.setStartTime(500000L);
        activity.setEndTime(1500000L);
        activity.findViewById(R.id.activity_test_view_save).performClick();
    }

    @Test
    public void saveWritesAHalfSizeGifOfTheRange() throws InterruptedException {
        // Finishing marks the end of the background conversion and the move to the next screen.
        TestViewActivity activity = open(VIDEO, TestViewActivityTest::save, TestViewActivity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompressSuccessActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("video", started.getStringExtra("type"));
        File gif = new File(started.getStringExtra("path"));
        assertTrue(gif.getName().matches("\\d+\\.gif"));
        Bitmap first = BitmapFactory.decodeFile(gif.getPath());
        // The GIF is half the 640x480 clip.
        assertEquals(320, first.getWidth());
        assertEquals(240, first.getHeight());
        // MyUtils.saveData keys the size text by file name.
        assertEquals("320 x 240px", App.context.getSharedPreferences("save_data", 0).getString(gif.getName(), null));
        assertEquals("已保存至" + gif.getPath(), ShadowToast.getTextOfLatestToast());
        // The first broadcast asks the media scanner to index the new file.
        Intent scan = shadowOf((Application) App.context).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(gif), scan.getData());
    }

    @Test
    public void saveOfAnUnreadableFileFails() throws Exception {
        File bad = new File("target/not-a-video.mp4");
        // Text, not video, so the ffmpeg run fails.
        Files.writeString(bad.toPath(), "not a video");
        // Waits for the failure toast rather than for finishing, which never happens here.
        TestViewActivity activity = open(bad.getAbsolutePath(), TestViewActivityTest::save, a -> "转换失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingOnlyByTheBackIconAndDestroyReleasesThePlayer() throws InterruptedException {
        TestViewActivity activity = openPlaying();
        ShadowMediaPlayer player = shadowOf(activity.getPlayer());
        activity.findViewById(R.id.activity_test_view_play_btn).performClick();
        // The back key is ignored; only the back icon leaves.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.activity_test_view_back).performClick();
        assertTrue(activity.isFinishing());
        // Destroy releases the playing player and clears the reference.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(activity.getPlayer());
    }
}
