/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server whose responses depend
 * only on the request path. setUp starts the server, creates and starts the service, and registers
 * a receiver that records every cache broadcast into received. Each test sends intents through
 * start, runs any service the code under test started by calling runNext, and then waits on the
 * recorded broadcasts with await. tearDown undoes setUp in reverse so that no receiver, service or
 * server carries over between tests.
 */
package com.dalvofen.music.muslime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.dalvofen.music.muslime.AudioCache.action.";
    private static final String BROADCAST = "com.dalvofen.music.muslime.AudioCache.broadcast.";
    private static final String PROGRESS = "com.dalvofen.music.muslime.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA = "com.dalvofen.music.muslime.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts every request the server handles, including 404s and web pages, so tests can check
     * how often the network was actually hit.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Overwritten on each PROGRESS broadcast, so it holds the notification as it stood at the last
     * one.
     */
    private Notification progressNotification;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Serves each path's own bytes: /missing is a 404, *.html a web page, the rest audio.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 in the address above lets the system pick a free port, which url reads back. The
        // body is the path's own bytes, so "/a.mp3" serves exactly 6 bytes.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length matches the body, and "/missing" still sends its body along with
            // the 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The first start uses startId 1; every later start in this class passes 2.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
        // PROGRESS uses a different prefix from the cache broadcasts, so it is added separately
        // from the loop below.
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // LocalBroadcastManager's instance outlives a test, so each test's receivers leave with it.
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (PROGRESS.equals(intent.getAction())) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Reads the notification posted under this id at the moment the progress broadcast
                // arrives.
                progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }
    };

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name and value pairs. Values that are neither Boolean nor PendingIntent are
     * cast to String, so any other type throws ClassCastException, and an odd-length list throws
     * ArrayIndexOutOfBoundsException.
     */
    private void start(String action, Object... extras) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof PendingIntent) {
                intent.putExtra(EXTRA + extras[i], (PendingIntent) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        controller.withIntent(intent).startCommand(0, 2);
    }

    // Runs the next service that was started, through its own controller, as Android would.
    @SuppressWarnings("unchecked")
    private Service runNext() throws ClassNotFoundException {
        // getNextStartedService removes the intent from the queue and returns null when nothing
        // was started, which would fail with a NullPointerException on the next line.
        Intent next = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildService(type, next).create().startCommand(0, 1).get();
    }

    /**
     * Matches on the full action, so name is only the part after BROADCAST.
     */
    private List<Intent> all(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * count is 1-based: await("DOWNLOADED", 2) waits for at least two such broadcasts and returns
     * the second.
     */
    private Intent await(String name, int count) {
        Await.until(() -> all(name).size() >= count);
        return all(name).get(count - 1);
    }

    /**
     * count is how many DOWNLOADED broadcasts the test expects to have seen, including this
     * download's.
     */
    private String download(String path, int count) throws Exception {
        start("DOWNLOAD", "FROM_URI", url(path));
        runNext();
        return await("DOWNLOADED", count).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadCachesTheServedBytes() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", "FROM_URI", url("/a.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        runNext();
        String path = await("DOWNLOADED", 1).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, all("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals("/a.mp3".getBytes(UTF_8), Files.readAllBytes(new File(path).toPath()));
        // 6 is the byte length of "/a.mp3", the whole body the server sends for that path.
        assertEquals(6, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        CacheItem item = service.getItem(url("/a.mp3"));
        assertTrue(item.cached);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        List<String> states = new ArrayList<>();
        for (Intent change : all("STATUS_CHANGE")) {
            states.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        // One STATUS_CHANGE broadcast is expected per state, in this order, with none repeated.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // Checks that the autoplay PendingIntent given with the download was sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        String second = download("/b.mp3", 2);
        assertNotEquals(path, second);
        assertTrue(service.isCached(url("/b.mp3")) && new File(path).exists() && new File(second).exists());
    }

    @Test
    public void cachedUrlIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String path = download("/a.mp3", 1);
        start("DOWNLOAD", "FROM_URI", url("/a.mp3"));
        assertEquals(path, await("ALREADY_IN_CACHE", 1).getStringExtra(EXTRA + "TO_PATH"));
        // A cached URL is answered with ALREADY_IN_CACHE, and no downloader service is started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        start("DOWNLOAD", "FROM_URI", url("/a.mp3"), "OVERWRITE", true);
        runNext();
        await("DOWNLOADED", 2);
        // One request for the first download and one for the overwrite. The ALREADY_IN_CACHE reply
        // made no request.
        assertEquals(2, requests.get());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // A 404 and a text/html reply must both end in the ERROR state, with no file left behind.
        for (String path : new String[] {"/missing", "/page.html"}) {
            start("DOWNLOAD", "FROM_URI", url(path));
            runNext();
            Await.until(() -> service.getItem(url(path)).state == CacheItem.ItemState.ERROR);
            assertFalse(new File(service.getItemPath(url(path))).exists());
        }
        assertEquals(2, all("ERROR").size());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/a.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download("/a.mp3", 1);
        start("DELETE", "FROM_URI", url("/a.mp3"));
        assertEquals(path, await("DELETED", 1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || service.isCached(url("/a.mp3")));
        assertFalse(service.deleteItem(url("/a.mp3")));
    }

    @Test
    public void cacheIsSavedAndLoaded() throws Exception {
        service.switchCache("c.dat", false);
        runNext();
        // c.dat has not been saved yet, so switching to it ends in an ERROR broadcast.
        await("ERROR", 1);
        download("/a.mp3", 1);
        runNext(); // the save that follows the last download
        await("SAVED", 1);
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no service.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
        start("SAVE_CACHE");
        // A full save is started again, and it runs with a foreground notification.
        assertNotNull(shadowOf(runNext()).getLastForegroundNotification());
        await("SAVED", 2);

        AudioCacheService.putCache("c.dat", null);
        service.switchCache("c.dat", false);
        // Right after the switch, and before the loader runs, the URL is not reported as cached.
        assertFalse(service.isCached(url("/a.mp3")));
        runNext();
        assertEquals("c.dat", await("LOADED", 1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url("/a.mp3")));
        start("LOAD_CACHE");
        runNext();
        await("LOADED", 2);
        // Once its reply is in, a file that is not current can be loaded again.
        new AudioCacheMap(null).save(app, "d.dat");
        start("LOAD_CACHE", "FILENAME", "d.dat");
        runNext();
        // Starts the load again and again until one of the attempts queues a service.
        Await.until(() -> {
            start("LOAD_CACHE", "FILENAME", "d.dat");
            return shadowOf(app).peekNextStartedService() != null;
        });
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        String live = download("/b.mp3", 1);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(url("/b.mp3"), "b");
        other.setCached(url("/b.mp3"), true);
        other.save(app, "other.dat");
        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra(EXTRA + "FILENAME", "other.dat");
        load.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Starts the loader directly, merging other.dat into the live cache and then deleting the
        // file.
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        await("LOADED", 1);
        // Both held it cached: the loaded file's entry stays and the live one's file goes.
        assertEquals(live, await("DELETED", 1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(live).exists());
        assertTrue(service.isCached(url("/b.mp3")) && service.getItemPath(url("/b.mp3")).endsWith("/b"));
        // After the merge, other.dat is reported as not found, and its file is removed some time
        // later.
        assertTrue(AudioCacheService.isNotFound(app, "other.dat"));
        Await.until(() -> !app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("first.dat", false);
        runNext();
        // The download is queued while first.dat is current, and the cache is switched before it
        // runs.
        start("DOWNLOAD", "FROM_URI", url("/a.mp3"));
        service.switchCache("second.dat", false);
        runNext();
        runNext();
        Await.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertNotNull(shadowOf(runNext()).getLastForegroundNotification());
        String path = await("DOWNLOADED", 1).getStringExtra(EXTRA + "TO_PATH");
        // The download is recorded in first.dat, where it was requested, and not in the cache that
        // is current when it finishes.
        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.isCached(url("/a.mp3")));
        assertEquals(path, first.getPath(url("/a.mp3")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsItemsAndHearsChanges() throws Exception {
        // onBind returns a ServiceBinder, whose getService hands back the service itself, used
        // here through AudioCacheManager.
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        List<CacheItem.ItemState> heard = new ArrayList<>();
        // Records every state the listener hears, so the last entry is the final state of the
        // download.
        manager.setStatusListener((key, state) -> heard.add(state));
        assertTrue(manager.queueDownload(url("/a.mp3")));
        runNext();
        String path = await("DOWNLOADED", 1).getStringExtra(EXTRA + "TO_PATH");
        assertTrue(manager.isCached(url("/a.mp3")));
        assertEquals(path, manager.getItemPath(url("/a.mp3")));
        assertEquals(CacheItem.ItemState.DOWNLOADED, manager.getItem(url("/a.mp3")).state);
        assertEquals(CacheItem.ItemState.DOWNLOADED, heard.get(heard.size() - 1));
    }
}
