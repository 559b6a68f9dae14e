/*
 * Tests AudioCacheService against an HttpServer on a free local port that serves an audio file, an
 * HTML page and an audio file held back by a latch. The cache service runs under a Robolectric
 * controller and gets requests through send or direct calls. Services it starts are only queued,
 * and runStartedServices hands each queued intent to one controller per service class, as Android
 * would. A receiver records the cache's local broadcasts in received. await polls through waitFor,
 * which alternates idling the main looper with running started services, until the wanted
 * broadcast arrives.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** AudioCacheService with its helper services, downloading from a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name the tests build, as in P + "extra.TO_PATH".
     */
    private static final String P = "com.healthcare.metallica.ringtones.";
    /**
     * Body of both audio paths; each byte is i * 7 cut to eight bits, so index 37 gives 259,
     * stored as 3, and a shifted or truncated copy fails the byte comparison.
     */
    private static final byte[] TONE = new byte[20000];

    static {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) (i * 7);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; await takes out the one it returns, so a later await for the
     * same action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class, created by the first intent for that class and reused
     * after that, so repeated requests reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Holds back the /slow.mp3 answer until it is counted down, by cancelStopsDownload or by
     * tearDown.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; holds
     * the Accept header of the last /tone.mp3 request.
     */
    private volatile String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * A shared, rising start ID for every startCommand call, to the cache service and to the
     * helpers alike.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the one chosen; a backlog of
        // 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, "audio/mpeg", TONE);
        });
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            try {
                slowAnswer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, "audio/mpeg", TONE);
        });
        server.start();
        // Only the actions listed here reach received; broadcasts of any other action are never
        // recorded.
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only when each of its categories is in it, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting in /slow.mp3, so its thread is not left blocked when
        // the server stops.
        slowAnswer.countDown();
        server.stop(0);
        // LocalBroadcastManager is a singleton that outlives the test: take its receivers off.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        // The registry of cache maps is static; forget the test's files.
        for (String name : new String[] {"a.dat", "b.dat", "c.dat", "d.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length equal to the body gives a fixed-length response, and closing the stream in the
        // try ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Runs the services started since the last call, as Android would (one instance per class). */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so the loop also handles starts
        // made by the services it runs and ends once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Class.forName and asSubclass throw for a component that is not a Service.
            final Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> helper = helpers.get(type);
            if (helper == null) {
                helper = Robolectric.buildService(type, intent).create();
                helpers.put(type, helper);
            }
            // Every start goes through withIntent and startCommand with flags 0, so a reused
            // instance sees each new intent.
            helper.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // At most 1000 passes with a 10 ms sleep each, so about ten seconds or more; the condition
        // is checked before each pass, so no pass runs if it already holds.
        for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
            // LocalBroadcastManager delivers on the main looper, so broadcasts reach received only
            // when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(10);
        }
                // One last check after the loop makes an unmet condition fail as "timed out".
                assertTrue("timed out", done.getAsBoolean());
    }

    private Intent find(String action) {
        // Returns the first match in arrival order, or null when none has arrived.
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for a broadcast and takes it off the list. */
    private Intent await(String action) throws Exception {
        waitFor(() -> find(action) != null);
        final Intent intent = find(action);
        received.remove(intent);
        return intent;
    }

    private void send(String action, String url) {
        // The intent goes straight to the cache service's controller rather than through the
        // queue, so it is handled at once; only the work it starts needs waitFor.
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)).startCommand(0, ++startId);
    }

    /** Downloads the tone into the cache and answers the file's path. */
    private String downloadTone() throws Exception {
        send("DOWNLOAD", url("/tone.mp3"));
        return await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    private Notification downloadNotification() {
        // Null when no notification with this ID is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** Android stops the app when a service started with startForegroundService does not call startForeground. */
    private void assertForeground(Class<? extends Service> type) {
        // Requires that runStartedServices has already run a service of this type, or there is no
        // controller for it.
        assertNotNull(shadowOf(helpers.get(type).get()).getLastForegroundNotification());
    }

    private void setNetwork(NetworkInfo info) {
        // A null NetworkInfo means there is no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void downloadIntentFetchesFileIntoCache() throws Exception {
        final String path = downloadTone();
        // The request asks the server for any audio type.
        assertEquals("audio/*", acceptHeader);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        final CacheItem item = service.getCacheItem(url("/tone.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.retained);
        assertEquals(path, item.filePath);
        // The download notification is gone once the download has finished.
        assertNull(downloadNotification());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoNotification() throws Exception {
        final String path = downloadTone();
        // A second request for a cached URL returns true and answers with the stored path, without
        // starting a new download.
        assertTrue(service.download(url("/tone.mp3"), false, false, null));
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(downloadNotification());

        // With no active network, a request for another URL is refused at once: it returns false
        // and no service is queued.
        setNetwork(null);
        assertFalse(service.download(url("/page"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        send("DOWNLOAD", url("/page"));
        Intent error = await("AudioCache.broadcast.ERROR");
        // The error names the refused content type, and FILE carries the request URL.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("/page"), error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url("/page")).state);
        // No file is left at the path the URL would have had.
        assertFalse(new File(service.getFilePath(url("/page"))).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        final String url = url("/slow.mp3");
        send("DOWNLOAD", url);
        // The cancel comes before the services run, so the download request and the cancel are
        // both in the queue.
        service.cancelDownload(url);
        // Both requests reach the downloader before the server answers.
        runStartedServices();
        slowAnswer.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        // Runs main-looper work still pending before the state and the file are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        final String path = downloadTone();
        send("DELETE", url("/tone.mp3"));
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("/tone.mp3")));
        // Deleting keeps the entry in the cache, with state READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url("/tone.mp3")).state);
    }

    /** Selects a cache file that does not exist yet and waits for its load to fail. */
    private void selectNewFile(String name) throws Exception {
        // The failed load's ERROR broadcast is taken off the list here, so a later await for ERROR
        // does not find it.
        service.selectFile(name);
        assertEquals("", await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
    }

    /** Downloads the tone into cache file "c.dat", which is saved; then a new service instance starts. */
    private String saveToneAndRestart() throws Exception {
        selectNewFile("c.dat");
        final String path = downloadTone();
        // With c.dat selected, the download is written into it; AudioCacheSaver does the saving
        // and has to run in the foreground.
        assertEquals("c.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertForeground(AudioCacheSaver.class);
        // The old instance is destroyed before the new one is built, so only the saved file links
        // them.
        controller.destroy();
        // As in a new process, no map is registered.
        AudioCacheService.registerCache("c.dat", null);
        startCacheService();
        return path;
    }

    @Test
    public void cacheIsSavedAndLoadedByNewInstance() throws Exception {
        final String path = saveToneAndRestart();
        // Selecting the saved file in the new instance loads it, and the tone is found at the path
        // it had before the restart.
        service.selectFile("c.dat");
        assertEquals("c.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(url("/tone.mp3")));
        assertEquals(path, service.getFilePath(url("/tone.mp3")));
    }

    @Test
    public void mergeAndDeleteLoadJoinsOldFileToCurrentCache() throws Exception {
        final String path = saveToneAndRestart();
        // d.dat becomes the current cache, and requestLoad then joins c.dat's entries into it.
        selectNewFile("d.dat");
        service.requestLoad("c.dat");
        assertEquals("c.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(url("/tone.mp3")));
        assertEquals(path, service.getFilePath(url("/tone.mp3")));
        // After the merge, c.dat is deleted from app storage; waitFor keeps running services until
        // it is gone.
        waitFor(() -> !app.getFileStreamPath("c.dat").exists());
        // The merged file is not asked for again.
        service.requestLoad("c.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        final String url = url("/tone.mp3");
        // The download is asked for while a.dat is current, and b.dat is selected before the
        // queued download runs, so the finished file belongs to a cache that is no longer current.
        selectNewFile("a.dat");
        send("DOWNLOAD", url);
        service.selectFile("b.dat");
        // AudioCacheUpdater writes the entry into a.dat and broadcasts SAVED with the URL as KEY;
        // await searches every received broadcast, so the two awaits need not follow arrival
        // order.
        assertEquals(url, await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        final String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        final AudioCacheMap other = AudioCacheService.getCacheMap("a.dat");
        assertTrue(other.isCached(url));
        assertEquals(path, other.getFilePath(url));
        // The current cache, b.dat, does not hold the tone.
        assertFalse(service.isReady(url));
        assertTrue(app.getFileStreamPath("a.dat").exists());
        assertForeground(AudioCacheUpdater.class);
        assertNull(downloadNotification());
    }

    @Test
    public void connectivityCheckerReadsActiveNetwork() {
        // Robolectric's default network: connected mobile data, which is metered.
        assertTrue(ConnectivityChecker.isConnected());
        assertFalse(ConnectivityChecker.allowDownloads());
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network permits downloads.
        assertTrue(ConnectivityChecker.allowDownloads());
        setNetwork(null);
        assertFalse(ConnectivityChecker.isConnected());
        assertFalse(ConnectivityChecker.allowDownloads());
    }
}
