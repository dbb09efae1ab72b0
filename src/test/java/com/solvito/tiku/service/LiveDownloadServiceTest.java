/*
 * Runs LiveDownloadService under Robolectric and drives it only with broadcasts named by the
 * ACTION prefix plus a verb, with a vodId extra, then checks the results in the DatabaseUtil
 * table, in the service's notifyWTKlist broadcasts and in toasts. Recordings come from the
 * gensee.vod.address system property, which VodDownLoader reads: a temporary folder holding two
 * 50000-byte files, or a local HTTP server whose /slow path holds back its second half until the
 * stall latch opens. Each test starts with one created service, and @After opens the latch,
 * destroys every service and clears the property.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest
{
    private static final String ACTION = "com.solvito.erjizhaojiaGC.tiku.live.vod.";
    /**
     * Content of every recording; 50000 bytes so the HTTP handler can send it as two 25000-byte
     * halves.
     */
    private static final byte[] RECORDING = new byte[50000];

    @Rule
    public TemporaryFolder vodFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseUtil db = new DatabaseUtil(app);
    /**
     * Kept closed so a /slow response pauses halfway; counting it down lets that download go on.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    private final List<ServiceController<LiveDownloadService>> services = new ArrayList<>();
    private HttpServer http;

    @Before
    public void makeRecordings() throws Exception
    {
        Files.write(vodFolder.newFile("lesson1").toPath(), RECORDING);
        Files.write(vodFolder.newFile("lesson2").toPath(), RECORDING);
        // Must be set before the service is created; serveOverHttp later replaces it with the
        // server's URL.
        System.setProperty("gensee.vod.address", vodFolder.getRoot().getPath());
        services.add(Robolectric.buildService(LiveDownloadService.class).create());
    }

    @After
    public void stopAll()
    {
        // Opened first so a stalled /slow handler can finish before the services and server are
        // stopped.
        stall.countDown();
        services.forEach(ServiceController::destroy);
        if (http != null)
            http.stop(0);
        System.clearProperty("gensee.vod.address");
    }

    /** Serves the recordings on this machine over HTTP; "slow" stops halfway until the stall ends. */
    private void serveOverHttp() throws Exception
    {
        // Port 0 lets the system pick a free port, read back through getAddress for the property.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // HEAD gets headers only (length -1 means no body); VodDownLoader.download sends HEAD
            // to check that the recording exists before queuing it.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : RECORDING.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (head)
                    return;
                // The first half is flushed so the client receives it while the handler may still
                // be waiting.
                out.write(RECORDING, 0, 25000);
                out.flush();
                if (exchange.getRequestURI().getPath().equals("/slow"))
                    stall.await(20, TimeUnit.SECONDS);
                out.write(RECORDING, 25000, 25000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that the interrupted await cleared.
                Thread.currentThread().interrupt();
            }
        });
        // A thread pool, so a stalled /slow request does not hold up HEAD checks or other
        // downloads at the same time.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.setProperty("gensee.vod.address", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    private void send(String action, String vodId)
    {
        app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
        // Runs the receivers queued on the main looper, so the broadcast is handled before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the row up to 400 times, 10 ms apart (about 4 seconds), idling the main looper each
     * time so posted callbacks run; then asserts, with vodId as the message, that the status
     * matches and returns the row.
     */
    private LiveVod await(String vodId, VodDownLoadStatus status) throws InterruptedException
    {
        // The table keeps the state's number as text, so it is compared as a string.
        String expected = String.valueOf(status.getStatus());
        for (int i = 0; i < 400 && !expected.equals(db.queryByVodId(vodId).status); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LiveVod vod = db.queryByVodId(vodId);
        assertEquals(vodId, expected, vod.status);
        return vod;
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList()
    {
        // Searches from the newest broadcast backwards; when none has that action the index goes
        // below 0 and get throws, failing the test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1;; i--)
        {
            if (sent.get(i).getAction().equals(ACTION + "notifyWTKlist"))
                return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
        }
    }

    @Test
    public void addDownloadsRecordingAndShowsEachError() throws Exception
    {
        send("add", "lesson1");
        LiveVod vod = await("lesson1", VodDownLoadStatus.FINISH);
        // The downloaded file must match the source byte for byte.
        assertArrayEquals(RECORDING, Files.readAllBytes(new File(vod.localPath).toPath()));
        // Expected to make the service broadcast its download list, read back by lastList.
        send("notifylist.service", null);
        assertEquals("lesson1", lastList().get(0).getDownloadId);
        assertEquals(100, lastList().get(0).getnPercent);
        assertEquals(RECORDING.length, lastList().get(0).getnLength);

        // Each failing add must show its own toast: empty id, unknown recording, unwritable
        // folder, then no address.
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        send("add", "nosuchlesson");
        assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
        // Replaces the download folder with a plain file of the same name, so it can neither be
        // made nor written and the next add must fail.
        File downloads = new File(vod.localPath).getParentFile();
        for (File file : downloads.listFiles())
            file.delete();
        downloads.delete();
        downloads.createNewFile();
        send("add", "lesson2");
        assertEquals("SD卡异常", ShadowToast.getTextOfLatestToast());
        System.clearProperty("gensee.vod.address");
        send("add", "lesson2");
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopBeginAndDeleteActOnDownloads() throws Exception
    {
        // Over HTTP, slow stays in START until the stall ends, giving a download in progress.
        serveOverHttp();
        send("add", "slow");
        await("slow", VodDownLoadStatus.START);
        // A second add of a recording already downloading is refused with a toast.
        send("add", "slow");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        // lesson1 waits behind slow; stopping it while queued must mark it STOP at once, as the
        // second entry in the list.
        send("add", "lesson1");
        send("stop", "lesson1");
        assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(1).getnStatus);

        // A stop on the running download only takes effect when the next chunk is read, so the
        // stall is released before waiting for STOP.
        send("stop", "slow");
        stall.countDown();
        await("slow", VodDownLoadStatus.STOP);
        // begin restarts the download from the start, and the rewritten file must match in full.
        send("begin", "slow");
        LiveVod vod = await("slow", VodDownLoadStatus.FINISH);
        assertArrayEquals(RECORDING, Files.readAllBytes(new File(vod.localPath).toPath()));

        // Deleting both ids must empty the list and remove the downloaded file.
        app.sendBroadcast(new Intent(ACTION + "delete")
                .putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("slow", "lesson1"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastList().isEmpty());
        assertFalse(new File(vod.localPath).exists());
    }

    @Test
    public void serviceCreatedAgainResumesUnfinishedDownloads() throws Exception
    {
        // slow is mid-download and lesson2 is queued when the first service is destroyed; a newly
        // created service must finish both.
        serveOverHttp();
        send("add", "slow");
        await("slow", VodDownLoadStatus.START);
        send("add", "lesson2");
        // Destroyed before the latch opens, so slow is still unfinished at that moment.
        services.remove(0).destroy();
        stall.countDown();

        services.add(Robolectric.buildService(LiveDownloadService.class).create());
        await("slow", VodDownLoadStatus.FINISH);
        await("lesson2", VodDownLoadStatus.FINISH);
    }
}
