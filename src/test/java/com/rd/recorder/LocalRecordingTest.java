/*
 * Tests local recording through RecorderManager.startLocalRecording under Robolectric: a shadowed
 * microphone gives constant samples, host.draw feeds camera frames, and records() reads the output
 * file back as tag, length and payload records to see what reached it. Spy stands in as the
 * preview view's recorder to note mix and OSD calls. The static reads counter is shared by the
 * microphone source and readsMore, which tests use to wait for fresh samples. Mix settings are
 * static in RecorderManager, so tearDown restores them in an order that lets the factor take
 * effect.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Local recording behind the licence check (DESIGN §5), on the CameraPreviewView path. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordingTest {
    /**
     * Static so the static readsMore can see it; setUp zeroes it for each test.
     */
    private static final AtomicInteger reads = new AtomicInteger();
    private Host host;
    private File file;

    /** An app's OSD: a text view. */
    public static class Osd extends OSDBuilder {
        public Osd(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            TextView view = new TextView(context);
            view.setText("OSD");
            return view;
        }

        @Override
        protected void onRefreshOSDView(View osdView) {
        }

        @Override
        protected void cleanUp() {
        }
    }

    /** The view's recorder, noting the calls a job makes on it. */
    static class Spy extends Recorder {
        /**
         * A thread-safe list, since recorder calls and the test's reads of calls may run on
         * different threads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        Spy(CameraPreviewView view) {
            // The view is passed as the Handler's callback, so recorder messages reach the view on
            // the main looper.
            super(view.getContext(), 0, new Handler(Looper.getMainLooper(), view));
        }

        @Override
        public void enableMixAudio(boolean enabled) {
            calls.add("mix " + enabled);
            super.enableMixAudio(enabled);
        }

        @Override
        public void setMixFactor(int factor) {
            calls.add("factor " + factor);
            super.setMixFactor(factor);
        }

        @Override
        public int updateOSD(Bitmap bitmap, int x, int y) {
            calls.add("osd " + (bitmap != null));
            return super.updateOSD(bitmap, x, y);
        }
    }

    @Before
    public void setUp() throws Exception {
        reads.set(0);
        // The microphone gives 64 samples of 7 every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(buffer, offset, offset + 64, (short) 7);
                reads.incrementAndGet();
                return 64;
            }
        });
        host = new Host(true);
        file = new File(host.dir, "local.mp4");
    }

    @After
    public void tearDown() {
        RecorderManager.stopRecord();
        host.exit();
        ShadowAudioRecord.clearSource();
        // Mix is enabled before the factor is set, because a factor set while mix is off does not
        // reach the recorder (see muteSilencesSamplesAndMixSettingsReachTheRecorder); then it is
        // turned off again.
        RecorderManager.enableMixAudio(true);
        RecorderManager.setMixFactor(50);
        RecorderManager.enableMixAudio(false);
    }

    /** Opens the preview unless open, then records to path as startLive does once the licence allows. */
    private void start(String path) throws Exception {
        // A preview already opened by openWithSpy is kept, so its Spy stays the recorder.
        if (host.layout.getChildCount() == 0) {
            host.open();
        }
        RecorderManager.startLocalRecording(path);
        host.await("begin");
    }

    /** Opens the preview with a Spy as the view's recorder from the start. */
    private Spy openWithSpy() {
        // The Spy replaces the recorder before host.surface(), so it is the one wired to the
        // surface; the replaced recorder is released.
        host.prepare();
        CameraPreviewView view = host.view();
        Recorder recorder = view.recorder;
        Spy spy = new Spy(view);
        view.recorder = spy;
        recorder.release();
        host.surface();
        return spy;
    }

    /** Waits until the microphone has been read n more times, so the read before it went out. */
    private static void readsMore(int n) throws InterruptedException {
        // Waits with no timeout, checking every 5 ms until the counter passes its starting value
        // plus n.
        for (int until = reads.get() + n; reads.get() < until; ) {
            Thread.sleep(5);
        }
    }

    /** The file's whole records (tag, length, payload): the tag, and for samples the first one. */
    private List<String> records() throws Exception {
        // Records are read in native byte order with an 8-byte header: a four-letter ASCII tag and
        // an int length.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
        List<String> records = new ArrayList<>();
        while (in.remaining() >= 8) {
            String tag = new String(new byte[]{in.get(), in.get(), in.get(), in.get()}, "US-ASCII");
            int length = in.getInt();
            // A record cut short by a write still in progress ends the scan rather than failing.
            if (length > in.remaining()) {
                break;
            }
            // getShort at the current position reads the first sample without moving it; an AUD0
            // record whose payload starts with 7 becomes "AUD0 7".
            records.add(tag.equals("AUD0") ? tag + " " + in.getShort(in.position()) : tag);
            in.position(in.position() + length);
        }
        return records;
    }

    private static boolean heldOpen(File file) throws Exception {
        // Each entry in /proc/self/fd is a link to a file this process holds open; a link to the
        // output path means the recording still holds it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (Files.isSymbolicLink(fd.toPath()) && file.toPath().equals(Files.readSymbolicLink(fd.toPath()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLiveToAFileIsRefusedByTheLicence() throws Exception {
        host.open();
        RecorderManager.startLive(file.getPath(), "title");
        Host.idle(1000);
        assertEquals("failed -1 视频编辑功能已过期", host.last());
        assertFalse(RecorderManager.isLiving());
        assertFalse(file.exists());
        assertEquals(0, reads.get());
    }

    @Test
    public void startCapturesAudioAndBeginsTheRecording() throws Exception {
        start(file.getPath());
        assertEquals("begin 1 ", host.last());
        assertTrue(RecorderManager.isLiving());
        assertTrue(reads.get() > 0);
        assertTrue(heldOpen(file));
    }

    @Test
    public void aFileThatCannotBeOpenedIsAnInvalidParameter() throws Exception {
        // The missing parent directory makes the open fail, reported as -19.
        start(new File(host.dir, "missing/local.mp4").getPath());
        assertEquals("begin -19 无效参数！", host.last());
        assertFalse(RecorderManager.isLiving());
        // Local, but nothing records: there is nothing to pause.
        assertEquals(-1, RecorderManager.onPasueLocal());
    }

    @Test
    public void aStartThatThrowsOrGivesAnUnlistedCodeIsAFailure() throws Exception {
        host.prepare();
        final int[] asked = {0};
        Recorder recorder = new Recorder(host.activity, 0, new Handler(Looper.getMainLooper())) {
            @Override
            int getColorSpace() {
                return asked[0]++ == 0 ? -1 : 17; // surface input is given up before an EGL context is set
            }
        };
        // The recorder is built and driven directly here, without RecorderManager.
        recorder.setRecordType(2);
        recorder.setStreamName(file.getPath());
        recorder.startRecord();
        String begun = host.await("begin");
        assertTrue(begun, begun.startsWith("begin -1 "));
        assertFalse(recorder.isRecording());
        recorder.release();
        // Codes without the native line part have no table entry: each caller's fallback applies.
        assertNull(Recorder.findError(-3));
        assertEquals(-8, Recorder.findError(-((12 << 16) | 2)).appResult);
    }

    @Test
    public void aMicrophoneThatFailsAtOnceIsReportedAndReleased() throws Exception {
        // This microphone fails on its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR;
            }
        });
        host.open();
        RecorderManager.startLocalRecording(file.getPath());
        // The view's audio thread and its AudioRecord are taken before the failure, so the
        // instance can be checked once released.
        Object thread = ReflectionHelpers.getField(host.view(), "audioThread");
        AudioRecord microphone = ReflectionHelpers.getField(thread, "audioRecord");
        assertEquals("failed -3 Audio recorder start failed!", host.await("failed"));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void cameraFramesAndSamplesReachTheFile() throws Exception {
        start(file.getPath());
        host.draw(5);
        // Records are read after five frames and again after three more; both frame and sample
        // counts must grow.
        List<String> before = records();
        host.draw(3);
        List<String> after = records();
        assertTrue(before.contains("TEX0") && before.contains("AUD0 7"));
        assertTrue(Collections.frequency(after, "TEX0") > Collections.frequency(before, "TEX0"));
        assertTrue(Collections.frequency(after, "AUD0 7") > Collections.frequency(before, "AUD0 7"));
    }

    @Test
    public void progressIsReportedWhileRecording() throws Exception {
        start(file.getPath());
        host.draw(5);
        host.await("status");
        // The event is split on spaces: the two numbers after the tag must be positive and the
        // last field 0.
        String[] status = host.last().split(" ");
        assertEquals("status", status[0]);
        assertTrue(Integer.parseInt(status[1]) > 0);
        assertTrue(Integer.parseInt(status[2]) > 0);
        assertEquals("0", status[3]);
    }

    @Test
    public void pauseWritesNothingUntilContinue() throws Exception {
        start(file.getPath());
        // Continue without a pause, and pause while already paused, both give -1.
        assertEquals(-1, RecorderManager.onContinueLocal());
        assertEquals(0, RecorderManager.onPasueLocal());
        assertTrue(RecorderManager.isPasuing());
        assertEquals(-1, RecorderManager.onPasueLocal());
        long size = file.length();
        host.draw(3);
        // Two more microphone reads and three frames during the pause leave the file size
        // unchanged.
        readsMore(2);
        assertEquals(size, file.length());
        assertEquals(0, RecorderManager.onContinueLocal());
        assertFalse(RecorderManager.isPasuing());
        host.draw(3);
        assertTrue(file.length() > size);
        RecorderManager.stopRecord();
        assertEquals(-1, RecorderManager.onPasueLocal());
    }

    @Test
    public void muteSilencesSamplesAndMixSettingsReachTheRecorder() throws Exception {
        Spy spy = openWithSpy();
        start(file.getPath());
        // Two reads before and two after mute, so the file holds samples of 7 first and of 0 last.
        readsMore(2);
        RecorderManager.setMute(true);
        assertTrue(RecorderManager.isMute());
        readsMore(2);
        List<String> samples = records();
        samples.retainAll(Arrays.asList("AUD0 7", "AUD0 0"));
        assertEquals("AUD0 7", samples.get(0));
        assertEquals("AUD0 0", samples.get(samples.size() - 1));

        spy.calls.clear();
        RecorderManager.enableMixAudio(true);
        // Factors are clamped: 150 becomes 100 and -5 becomes 0. After mix is disabled, setting 30
        // reaches no recorder and getMixFactor stays 0.
        RecorderManager.setMixFactor(150);
        RecorderManager.setMixFactor(-5);
        RecorderManager.enableMixAudio(false);
        RecorderManager.setMixFactor(30);
        assertEquals("[mix true, factor 100, factor 0, mix false]", spy.calls.toString());
        assertEquals(0, RecorderManager.getMixFactor());
    }

    @Test
    public void osdViewIsPushedToTheRecordingEvery100ms() throws Exception {
        Spy spy = openWithSpy();
        RecorderManager.registerOSDBuilder(Osd.class);
        assertTrue(RecorderManager.isOsded());
        // The OSD view is added to the preview as its second child.
        assertEquals("OSD", ((TextView) host.view().getChildAt(1)).getText().toString());
        Host.idle(500);
        // Before recording starts, the OSD is not pushed to the recorder.
        assertTrue(spy.calls.isEmpty());

        start(file.getPath());
        spy.calls.clear();
        Host.idle(1000);
        // One second of looper time during recording gives exactly ten pushes, one per 100 ms,
        // each with a bitmap.
        assertEquals(Collections.nCopies(10, "osd true"), spy.calls);

        RecorderManager.registerOSDBuilder(null);
        assertFalse(RecorderManager.isOsded());
        // Unregistering removes the OSD view and stops the pushes.
        assertEquals(1, host.view().getChildCount());
        spy.calls.clear();
        Host.idle(500);
        assertTrue(spy.calls.isEmpty());
    }

    @Test
    public void ratioPlacementOverridesGravityInTheRecordedOsd() {
        Osd osd = new Osd(host.activity);
        osd.setOSDGravity(Gravity.BOTTOM | Gravity.RIGHT);
        osd.setOSDRect(0.5f, 0.25f);
        View view = osd.getOSDView(host.activity);
        view.layout(0, 0, 40, 20);
        // The ratios are taken on the 1280x720 frame, not the 720x1280 bounds: left is 0.5 × 1280
        // = 640 and top is 0.25 × 720 = 180, whatever the bottom-right gravity says.
        Rect bounds = new Rect(0, 0, 720, 1280); // a portrait OSD on 1280x720 frames
        assertNotNull(osd.refreshOSD(view, true, bounds));
        assertEquals(640, bounds.left);
        assertEquals(180, bounds.top);
    }

    @Test
    public void stopEndsTheRecordingClosesTheFileAndStopsTheMicrophone() throws Exception {
        start(file.getPath());
        host.draw(3);
        RecorderManager.stopRecord();
        // Reads are counted after stopRecord returns; no more come afterwards, so the microphone
        // is stopped by then.
        int read = reads.get();
        assertEquals("end 1 ", host.await("end"));
        assertFalse(RecorderManager.isLiving());
        assertFalse(heldOpen(file));
        long size = file.length();
        host.draw(3);
        assertEquals(size, file.length());
        assertEquals(read, reads.get());
    }

    @Test
    public void anEncodeFailureEndsTheRecordingWithTheMappedError() throws Exception {
        // Every write to /dev/full fails.
        start("/dev/full");
        // Opening /dev/full succeeds, so the start is reported as a success; the first frame
        // writes then fail with -15.
        assertEquals("begin 1 ", host.last());
        host.draw(5);
        assertEquals("failed -15 视频编码失败！", host.await("failed"));
        assertFalse(RecorderManager.isLiving());
        int read = reads.get();
        // No microphone reads in 100 ms shows capture stopped with the failure.
        Thread.sleep(100);
        assertEquals(read, reads.get());
    }
}
