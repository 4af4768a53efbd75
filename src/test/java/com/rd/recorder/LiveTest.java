/*
 * Tests RecorderManager's live streaming under Robolectric against Server, a loopback listener on
 * a free port that counts the bytes each connection sends. Most tests seed the app preferences
 * with a live id and Server's RTMP URL and restore them through resume(), then use run() to feed
 * camera frames and advance the main looper until host.events holds an expected report. Closing or
 * dropping the Server makes the push fail, so tests can watch reconnection, timeouts and stops.
 * RecorderManager settings are static and outlive a test, so tearDown puts back the ones tests
 * change.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.rd.auth.LiveUtils;
import com.rd.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static final String RESUMED = "reconnection 3 重连成功!";
    private static final String RECONNECTING = "reconnection 2 准备重连!";
    /**
     * nanoTime gives each test instance its own live id, so the state read through
     * LiveUtils.getLiveState(id) belongs to this test alone.
     */
    private final String id = "live" + System.nanoTime();
    private Host host;
    private Server server;

    /** A loopback streaming server: accepts connections and counts the bytes they send. */
    static class Server {
        /**
         * Created unbound so setReuseAddress can take effect before bind; reopening on the same
         * port right after close, as lostServerIsRetriedUntilItComesBack does, depends on it.
         */
        final ServerSocket socket = new ServerSocket();
        final List<Socket> clients = new CopyOnWriteArrayList<>();
        final AtomicLong received = new AtomicLong();

        Server(int port, boolean reading) throws IOException {
            socket.setReuseAddress(true);
            // Set before bind so accepted sockets inherit it; with reading off, a small window
            // fills quickly and the pusher's sends stall.
            socket.setReceiveBufferSize(4096);
            // If no client arrives for 60 s, accept throws SocketTimeoutException, an IOException,
            // which ends the accept thread through daemon.
            socket.setSoTimeout(60_000);
            // Port 0 lets the system pick a free port; url() reads back the one actually bound.
            socket.bind(new InetSocketAddress("127.0.0.1", port));
            daemon(() -> {
                while (true) {
                    // Blocks until a client arrives; once close() shuts the listener, accept
                    // throws and the loop ends.
                    Socket client = socket.accept();
                    clients.add(client);
                    // With reading off, sent bytes are never consumed and received stays 0.
                    if (reading) {
                        daemon(() -> {
                            InputStream in = client.getInputStream();
                            // read returns -1 at end of stream or throws once drop() closes the
                            // socket; either way the reader ends.
                            for (int n; (n = in.read(new byte[8192])) > 0; ) {
                                received.addAndGet(n);
                            }
                        });
                    }
                }
            });
        }

        interface Io {
            void run() throws IOException;
        }

        /**
         * Daemon threads cannot keep the JVM alive after a test, and an IOException ends the
         * thread quietly; any other exception escapes to the thread's uncaught handler.
         */
        static void daemon(Io body) {
            Thread thread = new Thread(() -> {
                try {
                    body.run();
                } catch (IOException e) {
                    // the socket was closed: the thread ends
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        String url() {
            return "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live/x";
        }

        /** Closes the live connections, still listening. */
        void drop() throws IOException {
            for (Socket client : clients) {
                client.close();
            }
        }

        void close() throws IOException {
            // The listener is closed first, so no retry can connect between dropping the live
            // sockets and the end of listening.
            socket.close();
            drop();
        }
    }

    @After
    public void tearDown() throws IOException {
        // server is null when a test failed before creating one; host is assigned first in every
        // test, so it is not checked.
        if (server != null) {
            server.close();
        }
        host.exit();
        // These restore the defaults tests change: no anchor, a 60 s reconnection timeout and an
        // upload timeout of 5.
        RecorderManager.registerAnchor(null);
        RecorderManager.setReconnectionTimeOut(60 * 1000);
        RecorderManager.setApiLiveSetRtmpUploadPacketTimeout(5);
    }

    private SharedPreferences prefs() {
        return host.activity.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
    }

    /** Camera frames keep coming and the main looper runs until done or millis have passed. */
    private boolean run(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            host.view().onFrameAvailable(null);
            Host.idle(50);
            Thread.sleep(20);
        }
        return true;
    }

    private void await(String event) throws InterruptedException {
        // The failure message lists every event seen, to show what came instead.
        assertTrue(event + " never came: " + host.events, run(5000, () -> host.events.contains(event)));
    }

    /** An earlier run left a live in the app's preferences; it is resumed to the server. */
    private void resume(boolean reading) throws Exception {
        // Host(true) grants the permissions that PrepareTest shows Host(false) lacks.
        host = new Host(true).open();
        server = new Server(0, reading);
        // commit writes synchronously, so isLivePausing reads the seeded id and URL.
        prefs().edit().putString("liveidstr", id).putString("rtmpstr", server.url()).commit();
        assertTrue(RecorderManager.isLivePausing(host.activity));
        assertTrue(RecorderManager.onRestoreInstanceState(host.activity));
        // Restoring consumes the saved URL, blanking it in preferences.
        assertEquals("", prefs().getString("rtmpstr", null));
        await(RESUMED);
    }

    @Test
    public void startLiveIsRefusedByTheLicence() throws Exception {
        host = new Host(true).open();
        server = new Server(0, true);
        RecorderManager.startLive(server.url(), "title");
        assertEquals("failed -1 Url直播功能不可用,请开通", host.last());
        RecorderManager.startLive("uid-1", "title");
        assertEquals("failed -1 Uid直播功能不可用,请开通", host.last());
        run(1000, () -> false);
        assertFalse(RecorderManager.isLiving());
        assertTrue(server.clients.isEmpty());
    }

    @Test
    public void savedLiveResumesAndItsStateIsSavedAndCleared() throws Exception {
        resume(true);
        assertTrue(RecorderManager.isLiving());
        assertTrue(run(5000, () -> server.received.get() > 0));
        RecorderManager.onSaveInstanceState(host.activity);
        assertEquals(id, prefs().getString("liveidstr", null));
        assertEquals(server.url(), prefs().getString("rtmpstr", null));
        RecorderManager.onClearData(host.activity);
        assertEquals("", prefs().getString("rtmpstr", null));
        assertEquals("", RecorderManager.getLiveId());
        assertEquals("end", LiveUtils.getLiveState(id));
    }

    @Test
    public void aFirstStartThatCannotConnectIsReported() throws Exception {
        host = new Host(true).open();
        server = new Server(0, true);
        server.close(); // its port now refuses
        prefs().edit().putString("liveidstr", id).putString("rtmpstr", server.url()).commit();
        // With isFirstStart set, a refused connect is reported as a begin error and the live ends,
        // without a reconnection.
        RecorderManager.isFirstStart = true; // as startLive sets it for a URL the licence allows
        assertTrue(RecorderManager.onRestoreInstanceState(host.activity));
        await("begin -8 连接服务器失败！");
        assertFalse(RecorderManager.isLiving());
        assertEquals("end", LiveUtils.getLiveState(id));
    }

    @Test
    public void lostServerIsRetriedUntilItComesBack() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        RecorderManager.registerAnchor(() -> asked.incrementAndGet() > 0);
        resume(true);
        int port = server.socket.getLocalPort();
        server.close();
        // The server is closed at once, so the attempts that follow are refused and the anchor is
        // asked again each time.
        await(RECONNECTING);
        assertEquals("reconnection", LiveUtils.getLiveState(id));
        run(1500, () -> false); // refused attempts
        assertTrue(asked.get() >= 2);
        // Reopened on the same port as the saved URL; events are cleared so await sees the new
        // RESUMED, not the first.
        server = new Server(port, true);
        host.events.clear();
        await(RESUMED);
        assertTrue(run(5000, () -> server.received.get() > 0));
    }

    @Test
    public void reconnectionGivesUpAfterItsTimeout() throws Exception {
        RecorderManager.setReconnectionTimeOut(2000);
        resume(true);
        server.close();
        await("reconnection -23 重连超时,2秒依然未连接成功!");
        assertFalse(RecorderManager.isLiving());
        assertEquals("end", LiveUtils.getLiveState(id));
    }

    @Test
    public void stopRecordDropsThePendingRetry() throws Exception {
        resume(true);
        Recorder recorder = host.view().recorder;
        int port = server.socket.getLocalPort();
        server.close();
        await(RECONNECTING);
        // startCount 2 means the first start plus one refused retry; the next retry is then
        // pending when stopRecord runs.
        assertTrue(run(5000, () -> recorder.startCount == 2)); // the first retry is refused
        run(200, () -> false); // and the next one waits
        RecorderManager.stopRecord();
        server = new Server(port, true);
        host.events.clear();
        // The server is back on its port, yet in 2.5 s no reconnection is reported and nothing
        // connects.
        run(2500, () -> false);
        assertFalse(host.events.toString(), host.events.stream().anyMatch(e -> e.startsWith("reconnection")));
        assertFalse(RecorderManager.isLiving());
        assertTrue(server.clients.isEmpty());
    }

    @Test
    public void anchorThatCannotRepushGetsNoRetry() throws Exception {
        RecorderManager.registerAnchor(() -> false);
        resume(true);
        server.drop();
        run(3000, () -> false);
        assertFalse(host.events.contains(RECONNECTING));
        assertFalse(RecorderManager.isLiving());
        assertEquals(1, server.clients.size());
    }

    @Test
    public void liveFailureWithoutNetworkStops() throws Exception {
        resume(true);
        server.drop();
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dropped live fails with -10 instead of reconnecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        await("failed -10 网络断开,直播已中断!");
        run(1500, () -> false);
        assertFalse(host.events.contains(RECONNECTING));
        assertFalse(RecorderManager.isLiving());
        assertEquals(1, server.clients.size());
    }

    @Test
    public void uploadTimeoutReachesTheStreamKeptToOneSecond() throws Exception {
        // 0 is kept at 1 s. The server reads nothing: a push then fails after a few send timeouts
        // (about 5 s at 1 s; about 25 s at the native 5 s default, which an unclamped 0 leaves).
        RecorderManager.setApiLiveSetRtmpUploadPacketTimeout(0);
        resume(false);
        // The 12 s cap lies between about 5 s at the clamped 1 s and about 25 s at the default, so
        // it only passes if 0 became 1.
        assertTrue(host.events.toString(), run(12_000, () -> host.events.contains(RECONNECTING)));
    }

    @Test
    public void coverPictureIsUploadedAndUserInfoAnswered() throws Exception {
        resume(true);
        byte[] jpeg = {1, 2, 3};
        File pic = new File(host.dir, "cover.jpg");
        Files.write(pic.toPath(), jpeg);
        File empty = new File(host.dir, "empty.jpg");
        assertTrue(empty.createNewFile());
        RecorderManager.onUploadPic(pic.getPath());
        RecorderManager.onUploadPic(empty.getPath());
        File folder = new File(host.activity.getFilesDir(), "live/" + id);
        assertTrue(run(5000, () -> !pic.exists()));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(folder, "cover.jpg").toPath()));
        assertFalse(empty.exists());
        assertFalse(new File(folder, "empty.jpg").exists());
        String[] answer = new String[1];
        RecorderManager.getLivingUid(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }
        }, "http://127.0.0.1/u");
        // The handler runs on the main looper, so idling it delivers the answer, whose data.url
        // echoes the URL given.
        Host.idle(10);
        assertEquals("http://127.0.0.1/u", new JSONObject(answer[0]).getJSONObject("data").getString("url"));
    }

    @Test
    public void stopRecordEndsTheLiveAndClearsItLater() throws Exception {
        resume(true);
        RecorderManager.stopRecord();
        await("end 1 ");
        assertFalse(RecorderManager.isLiving());
        assertEquals("end", LiveUtils.getLiveState(id));
        assertEquals(id, RecorderManager.getLiveId());
        Host.idle(5000);
        assertEquals("", RecorderManager.getLiveId());
        assertEquals("", RecorderManager.getLivingRtmp());
    }

    @Test
    public void aLiveStartedSoonAfterAStopKeepsItsId() throws Exception {
        resume(true);
        RecorderManager.stopRecord();
        await("end 1 ");
        String next = id + "-next";
        prefs().edit().putString("liveidstr", next).putString("rtmpstr", server.url()).commit();
        host.events.clear();
        assertTrue(RecorderManager.onRestoreInstanceState(host.activity));
        await(RESUMED);
        Host.idle(5000);
        assertEquals(next, RecorderManager.getLiveId());
        assertEquals(server.url(), RecorderManager.getLivingRtmp());
    }
}
