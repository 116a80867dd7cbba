/*
 * Tests the shared recorder manager from IndexKt under Robolectric, with PacedSource standing in
 * for the microphone. Before each test, a fresh activity is granted the audio permission and start
 * and stop listeners that add to thread-safe lists are attached. After each test, the manager is
 * stopped and every listener kind is removed, because the same manager object serves all tests.
 * The cases cover the JavaScript proxy, WAV and PCM file content, frame callbacks, pause and
 * resume timing, cancel, the AAC path and a refused permission.
 */
package uts.sdk.modules.limeRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSBridge;
import io.dcloud.uts.UTSCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class RecorderManagerTest {
    /** AudioRecord.getMinBufferSize(8000, mono, 16 bit): the bytes of one read. */
    private static final int READ = 4000;

    private Activity activity;
    /**
     * getRecorderManager returns this same object every time (checked below), so anything left on
     * it would carry into the next test.
     */
    private final LimeRecorderManager manager = IndexKt.getRecorderManager();
    /**
     * Callbacks add to these lists while the test thread reads them, so copy-on-write lists keep
     * the two from clashing.
     */
    private final List<LimeGeneralCallbackResult> started = new CopyOnWriteArrayList<>();
    private final List<LimeRecorderManagerOnStopListenerResult> stopped = new CopyOnWriteArrayList<>();

    /**
     * Robolectric's audio source hands zeros as fast as it is read; this one hands bytes 0, 1, 2,
     * ... (wrapping), paced at 8000 mono 16-bit samples a second.
     */
    public static final class PacedSource implements ShadowAudioRecord.AudioRecordSource {
        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            try {
                // Sleeps for the read's real-time length at 16000 bytes a second: 4000 bytes take
                // 250 ms. An interrupt yields a read of 0 bytes.
                Thread.sleep(size * 1000L / 16000);
            } catch (InterruptedException e) {
                return 0;
            }
            // Absolute puts leave the buffer position alone. The cast wraps i past 127, so the
            // pattern repeats every 256 bytes.
            for (int i = 0; i < size; i++) buffer.put(i, (byte) i);
            return size;
        }
    }

    /**
     * Adapts a list to the Kotlin Function1 callbacks that the manager's on* methods take,
     * returning Unit as Kotlin requires.
     */
    static <T> Function1<T, Unit> into(List<T> list) {
        return result -> {
            list.add(result);
            return Unit.INSTANCE;
        };
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UTSAndroid.setUniActivity(activity);
        ShadowAudioRecord.setSource(new PacedSource());
        manager.onStart(into(started));
        manager.onStop(into(stopped));
    }

    @After
    public void tearDown() throws Exception {
        // Stops any recording still running before the listeners are removed, so nothing reaches
        // the next test.
        manager.stop();
        for (Runnable off : new Runnable[] {manager::offStart, manager::offStop, manager::offPause,
                manager::offResume, manager::offCancel, manager::offError, manager::offFrameRecorded}) {
            off.run();
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // Idles the main looper in 10 ms rounds for at least millis, then once more. Posted
        // callbacks therefore run even for idle(0).
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LimeRecorderManagerStartOption options(String format, Number frameSize) {
        // The format and frame size sit in the fourth and fifth places; the header test below
        // confirms 1 channel at 8000 Hz.
        return new LimeRecorderManagerStartOption(null, null, null, format, frameSize, 1, 8000, null);
    }

    private LimeRecorderManagerOnStopListenerResult recordAndStop(LimeRecorderManagerStartOption options, long millis)
            throws Exception {
        manager.start(options);
        idle(millis);
        manager.stop();
        // The last stop result is read with no idling, so the stop listener has already run by the
        // time stop returns.
        return stopped.get(stopped.size() - 1);
    }

    @Test
    public void jsProxyFoundByItsIdDrivesTheSharedManager() throws Exception {
        assertSame(manager, IndexKt.getRecorderManager());
        LimeRecorderManagerByJsProxy proxy =
                (LimeRecorderManagerByJsProxy) UTSBridge.getJavaScriptClassInstance(IndexKt.getRecorderManagerByJs());
        // The proxy found through the bridge wraps the very manager that the Kotlin entry returns.
        assertSame(manager, proxy.__instance);
        List<Object> heard = new CopyOnWriteArrayList<>();
        proxy.onStopByJs(new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                heard.add(args[0]);
            }
        });
        LimeRecorderManagerStartOptionJSONObject options = new LimeRecorderManagerStartOptionJSONObject();
        options.setFormat("pcm");
        proxy.startByJs(options);
        idle(300);
        proxy.stopByJs();
        // Exactly one stop result reached the JavaScript callback by the time stopByJs returned.
        assertEquals(1, heard.size());
        assertTrue(((LimeRecorderManagerOnStopListenerResult) heard.get(0)).getTempFilePath().endsWith(".pcm"));
    }

    @Test
    public void wavHasPatchedHeaderAndTheSourceSamples() throws Exception {
        LimeRecorderManagerOnStopListenerResult result = recordAndStop(options("wav", null), 600);
        assertEquals(1, started.size());
        assertEquals("开始", started.get(0).getErrMsg());
        File file = new File(result.getTempFilePath());
        // Recordings land in a www folder beside the cache folder, inside the app's data folder.
        assertEquals(new File(activity.getCacheDir().getParentFile(), "www"), file.getParentFile());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(bytes.length, result.getFileSize().intValue());
        // A 44-byte header plus at least one full read.
        assertTrue(bytes.length >= 44 + READ);
        // The WAV fields are little-endian. The RIFF size is the total minus 8, offset 22 holds 1
        // channel, offset 28 holds 8000 × 1 × 2 = 16000 bytes a second, and the data size is the
        // total minus 44.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(bytes.length - 44, header.getInt(40));
        // The data chunk starts with the source's bytes unchanged.
        for (int i = 0; i < READ; i++) assertEquals((byte) i, bytes[44 + i]);

        byte[] pcm = Files.readAllBytes(new File(recordAndStop(options("pcm", null), 300).getTempFilePath()).toPath());
        // The PCM file is a whole number of reads with no header, so its first bytes are 0 and 1.
        assertEquals(0, pcm.length % READ);
        assertEquals(0, pcm[0]);
        assertEquals(1, pcm[1]);

        // Without file output there is no file to report, not the previous one.
        LimeRecorderManagerStartOption noFile = options("pcm", null);
        noFile.setDisableFileOutput(true);
        LimeRecorderManagerOnStopListenerResult none = recordAndStop(noFile, 300);
        assertEquals("", none.getTempFilePath());
        assertEquals(0, none.getFileSize().intValue());
    }

    @Test
    public void framesCarryTheLatestReadUntilOffFrameRecorded() throws Exception {
        List<LimeRecorderManagerOnFrameRecordedListenerResult> frames = new CopyOnWriteArrayList<>();
        manager.onFrameRecorded(into(frames));
        // Reads of 4000 bytes: the second passes 5 KB and makes a frame; stopped right after it,
        // the third is left over for the last frame, which stop waits for.
        manager.start(options("pcm", 5));
        // Polls in 10 ms steps, up to 200 steps, until the first frame arrives.
        for (int i = 0; i < 200 && frames.isEmpty(); i++) idle(10);
        manager.stop();
        // idle(0) runs the posted callback that carries the last frame.
        idle(0);
        assertEquals(2, frames.size());
        byte[] expected = new byte[READ];
        for (int i = 0; i < READ; i++) expected[i] = (byte) i;
        // Each frame is a NO_WRAP Base64 string of the latest single read of 4000 bytes, not of
        // everything recorded so far.
        assertArrayEquals(expected, Base64.decode(frames.get(0).getBase64(), Base64.NO_WRAP));
        assertFalse(frames.get(0).isLastFrame());
        assertTrue(frames.get(1).isLastFrame());
        assertArrayEquals(expected, Base64.decode(frames.get(1).getBase64(), Base64.NO_WRAP));

        // After offFrameRecorded, a 600 ms recording adds no frames.
        manager.offFrameRecorded();
        int count = frames.size();
        recordAndStop(options("pcm", 5), 600);
        assertEquals(count, frames.size());
    }

    @Test
    public void pausedTimeAddsNoBytesAndNoDuration() throws Exception {
        List<LimeGeneralCallbackResult> paused = new CopyOnWriteArrayList<>();
        List<LimeGeneralCallbackResult> resumed = new CopyOnWriteArrayList<>();
        manager.onPause(into(paused));
        manager.onResume(into(resumed));
        File www = new File(activity.getCacheDir().getParentFile(), "www");

        // pause, resume, stop
        manager.start(options("pcm", null));
        idle(500);
        manager.pause();
        idle(400); // the read under way at the pause ends within 250 ms
        // The .pcm file last written to is taken as the current recording.
        File[] files = www.listFiles((dir, name) -> name.endsWith(".pcm"));
        File newest = files[0];
        for (File f : files) if (f.lastModified() > newest.lastModified()) newest = f;
        long lengthWhilePaused = newest.length();
        idle(600);
        // The file does not grow during 600 ms of pause.
        assertEquals(lengthWhilePaused, newest.length());
        manager.start(options("pcm", null)); // a start while paused resumes
        idle(500);
        manager.stop();
        assertEquals("暂停", paused.get(0).getErrMsg());
        assertEquals(1, resumed.size());
        double duration = stopped.get(0).getDuration().doubleValue();
        // About 500 ms before the pause plus 500 ms after it, so near one second. The 1000 ms
        // spent paused are not counted.
        assertTrue("duration " + duration, duration > 0.9 && duration < 1.4);

        // pause, then stop
        manager.start(options("pcm", null));
        idle(500);
        manager.pause();
        idle(1000);
        manager.stop();
        duration = stopped.get(1).getDuration().doubleValue();
        // Only the 500 ms before the pause count; the second spent paused before stop adds
        // nothing.
        assertTrue("duration " + duration, duration > 0.4 && duration < 0.8);

        // the next recording starts unpaused
        manager.start(options("pcm", null));
        idle(600);
        manager.stop();
        // A fresh start after a paused stop records data, and no new pause is reported.
        assertTrue(stopped.get(2).getFileSize().longValue() >= READ);
        assertEquals(2, paused.size());
    }

    @Test
    public void cancelDeletesTheFileAndOffDropsListeners() throws Exception {
        List<LimeGeneralCallbackResult> cancelled = new CopyOnWriteArrayList<>();
        manager.onCancel(into(cancelled));
        manager.start(options("wav", null));
        idle(300);
        // The AudioRecord is read by reflection before cancel, so its state can still be checked
        // afterwards.
        AudioRecord record = ReflectionHelpers.getField(manager, "audioRecord");
        manager.cancel();
        assertEquals(1, cancelled.size());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState()); // released
        File[] left = new File(activity.getCacheDir().getParentFile(), "www").listFiles();
        // Cancel deleted the WAV file, leaving the www folder empty.
        assertEquals(0, left.length);

        // With these listeners removed, the counts below stay where they were. A cancel reports no
        // stop.
        manager.offCancel();
        manager.offStart();
        manager.offStop();
        manager.start(options("wav", null));
        idle(300);
        manager.cancel();
        manager.start(options("wav", null));
        idle(300);
        manager.stop();
        assertEquals(1, cancelled.size());
        assertEquals(1, started.size());
        assertEquals(0, stopped.size());
    }

    @Test
    public void aacGoesThroughMediaRecorder() throws Exception {
        // With no format, the recording comes out as an .aac file.
        LimeRecorderManagerOnStopListenerResult result = recordAndStop(options(null, null), 300);
        assertEquals(1, started.size());
        assertTrue(result.getTempFilePath().endsWith(".aac"));
    }

    @Test
    public void refusedPermissionGivesAnErrorAndLeavesTheManagerIdle() throws Exception {
        // Denying the permission makes start report an error with no start. A stop then reports
        // nothing, because nothing was recording.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        List<LimeGeneralCallbackResult> errors = new CopyOnWriteArrayList<>();
        manager.onError(into(errors));
        manager.start(options("wav", null));
        idle(100);
        assertEquals("权限不足", errors.get(0).getErrMsg());
        assertEquals(0, started.size());
        manager.stop();
        assertEquals(0, stopped.size());

        // Once the permission is granted again, the same manager records, and its file holds more
        // than the 44-byte header.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(recordAndStop(options("wav", null), 300).getFileSize().longValue() > 44);
    }
}
