package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric, as Android would: the media player knows the
 * app's own audio assets, binds reach the real AudioService and intents the app starts services with
 * reach the real services.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();

    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();

    private int startId;

    Host() throws IOException {
        // Assets are read through descriptors of the apk; each is known by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        registerAudio(app.getAssets(), "");
        // Every bind to AudioService gets this binder, so the screens and the tests share the one
        // service in audio.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** The data source the app's players and retrievers see for an asset. */
    DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            // Built the same way as the keys registered in registerAudio, so lookups by this data
            // source find their media info.
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private void registerAudio(AssetManager assets, String path) throws IOException {
        // A directory lists its entries and a file lists none, so only files reach the audio check
        // below.
        String[] names = assets.list(path);
        for (String name : names) {
            // At the root the path stays bare, with no leading slash.
            registerAudio(assets, path.isEmpty() ? name : path + "/" + name);
        }
        if (names.length > 0) {
            return;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(assets.open(path)))) {
            // Length in ms is frames × 1000 / frame rate; for example, 44100 frames at 44100 Hz
            // give 1000 ms.
            int ms = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(asset(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        } catch (UnsupportedAudioFileException e) {
            // Not audio: nothing to play.
        }
    }

    /** Hands the intents the app started services with to those services, then idles the main looper. */
    void runServices() throws ClassNotFoundException {
        runServices(false);
    }

    /** Runs the services, waiting for each IntentService's worker, until none is started any more. */
    void settle() throws ClassNotFoundException {
        // Handled services and the main looper can start more services, so this repeats until none
        // is waiting.
        do {
            runServices(true);
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    @SuppressWarnings("unchecked")
    private void runServices(boolean waitForWorkers) throws ClassNotFoundException {
        // Services started while these run join the same queue and are handled in this loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Commands for the player go to the one existing service, not a new one.
                audio.withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            // Every other intent gets a service of its own with start id 1.
            Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                    .create().startCommand(0, 1).get();
            if (waitForWorkers && service instanceof IntentService) {
                // An IntentService works on its own looper; idling it runs the queued work.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the screen and runs the services the click started. */
    void click(Activity screen, int id) throws ClassNotFoundException {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Long-presses a row and picks the entry of its context menu with this title. */
    void choose(View row, String entry) throws ClassNotFoundException {
        row.performLongClick();
        // Takes the latest dialog to be the menu the long press opened.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                runServices();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The text the screen last shared (ACTION_SEND). */
    String sharedText(Activity screen) {
        // Takes the started activity off the queue, so a second call sees the next one.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Drops the screen's player connection as Android does when the player's process dies, then stops
     * and starts the screen: the stop unbinds it and the start binds it again.
     */
    void restartAfterThePlayerWentAway(ActivityController<?> screen) {
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        screen.pause().stop();
        assertEquals(Collections.singletonList(connection), shadowOf(app).getUnboundServiceConnections());
        screen.restart().resume();
        assertEquals(Collections.singletonList(connection), shadowOf(app).getBoundServiceConnections());
    }

    /** A started server on 127.0.0.1 that answers path with body; other paths get 404. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so paths that begin with path get this body too.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The caller must stop the server.
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address of a local port that nothing listens on. */
    static String nobody() throws IOException {
        // The socket is closed on return, so nothing answers on that port until something else
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Runs the services and the main looper until done holds (services work on threads of their own). */
    void await(BooleanSupplier done) throws Exception {
        // Gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        for (runServices(); !done.getAsBoolean(); runServices()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Leaves the services' own threads time to progress between rounds.
            Thread.sleep(10);
        }
    }
}
