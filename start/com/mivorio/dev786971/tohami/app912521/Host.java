package com.mivorio.dev786971.tohami.app912521;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import mediaserver.MediaServer;

/**
 * The system's part of a run under Robolectric, which does not run an app's services by itself:
 * every started intent goes to a real instance of its service class, a bind gets that instance's
 * binder, a service that stopped itself is destroyed, and the main looper is run. It also plays
 * the device's media decoder for Robolectric's MediaPlayer and MediaMetadataRetriever, and runs
 * the stand-in media server that the sample playlist names. It holds no app logic.
 */
public final class Host {
    /** Length the stand-in decoder gives an audio file, and a live stream's that never ends. */
    static final int FILE_MILLIS = 1000;
    static final int STREAM_MILLIS = 3_600_000;

    /** The service classes that the app binds, with the actions of the intents it binds them by. */
    private static final String[][] BINDS = {
        {AudioService.class.getName(), "com.mivorio.dev786971.tohami.app912521.audio.action.START"},
        {AudioService.class.getName(), "com.mivorio.dev786971.tohami.app912521.audio.action.PLAY"},
        {AudioCacheService.class.getName(), "com.mivorio.dev786971.tohami.app912521.AudioCache.action.START"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    final MediaServer mediaServer;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public Host() throws IOException {
        String[] files = app.getResources().getStringArray(R.array.Audio481275_track_files);
        int port = 0;

        for (String file : files) {
            if (file.startsWith("http")) {
                port = Uri.parse(file).getPort();
            }
        }

        newProcess();
        // The device's external storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaServer = new MediaServer(port, new File("stubs/server/media"));
        mediaServer.start();

        // File descriptors are told apart by the file they open and the offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(this::decode);
        readTags();

        for (String[] bind : BINDS) {
            Intent intent = new Intent(bind[1]).setClassName(app, bind[0]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(bind[0]).get().onBind(intent));
        }
    }

    /**
     * Robolectric keeps the app's classes loaded from one run to the next; a new process starts
     * with their static state empty.
     */
    private static void newProcess() {
        String[][] statics = {
            {AudioCacheService.class.getName(), "cacheMap"},
            {Audio481275_PlaylistManager.class.getName(), "currentPlaylist"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
        };

        for (String[] entry : statics) {
            try {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void stop() {
        mediaServer.stop();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = services.get(className);

        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            services.put(className, controller);
        }

        return controller;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        return (T) service(cls.getName()).get();
    }

    /** Destroys a service as the system does when it is stopped. */
    public void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.remove(cls.getName());

        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * One round of the system's work: delivers the started intents, destroys the services that
     * stopped themselves once their last intent is handled, and runs what is due on the main
     * looper. True when anything happened.
     */
    public boolean step() {
        boolean busy = false;
        Intent intent;

        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = service(className);
            lastStartIds.put(className, ++startId);
            controller.get().onStartCommand(intent, 0, startId);
        }

        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue().get();
            ShadowService shadow = shadowOf(service);

            if (service instanceof IntentService && shadow.isStoppedBySelf()
                && Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(entry.getKey()))) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
                busy = true;
            }
        }

        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }

        return busy;
    }

    /** Runs the system until nothing has happened for a while, background threads included. */
    public void settle() {
        long quietSince = System.currentTimeMillis();

        while (System.currentTimeMillis() - quietSince < 300) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                sleep();
            }
        }
    }

    /** Runs the system until the condition holds; fails after timeoutMillis. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }

            if (!step()) {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The decoder's answer for a data source: a file that exists, an asset, or an address that
     * the server answers can be played; anything else cannot.
     */
    private ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        String name = nameOf(source);

        if (name.startsWith("http")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setRequestMethod("HEAD");
                int code = connection.getResponseCode();
                connection.disconnect();

                if (code != 200) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }

            return new ShadowMediaPlayer.MediaInfo(name.endsWith("/stream") ? STREAM_MILLIS : FILE_MILLIS, 0);
        }

        String path = name.contains("@") ? name.substring(0, name.lastIndexOf('@')) : name;
        return new File(path).exists() ? new ShadowMediaPlayer.MediaInfo(FILE_MILLIS, 0) : null;
    }

    private static String nameOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            return String.valueOf(fd);
        }
    }

    /**
     * Reads the Vorbis comments of the sample's assets and of the server's files, and gives them
     * to the retriever, as a device's decoder would find them.
     */
    private void readTags() throws IOException {
        String[] files = app.getResources().getStringArray(R.array.Audio481275_track_files);

        for (String file : files) {
            if (file.endsWith("/stream")) {
                continue;
            }

            if (file.startsWith("http")) {
                byte[] bytes = Files.readAllBytes(new File("stubs/server/media", Uri.parse(file).getLastPathSegment()).toPath());
                addTags(DataSource.toDataSource(file), bytes);
            } else {
                try (AssetFileDescriptor fd = app.getAssets().openFd("Audio481275/" + file);
                     InputStream in = app.getAssets().open("Audio481275/" + file)) {
                    addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        in.readAllBytes());
                }
            }
        }
    }

    private static void addTags(DataSource source, byte[] bytes) {
        byte[] marker = "\u0003vorbis".getBytes(StandardCharsets.ISO_8859_1);

        for (int i = 0; i + marker.length < bytes.length; i++) {
            int j = 0;

            while (j < marker.length && bytes[i + j] == marker[j]) {
                j++;
            }

            if (j < marker.length) {
                continue;
            }

            int at = i + marker.length;
            at += 4 + littleEndian(bytes, at);
            int count = littleEndian(bytes, at);
            at += 4;

            for (int c = 0; c < count; c++) {
                int length = littleEndian(bytes, at);
                String comment = new String(bytes, at + 4, length, StandardCharsets.UTF_8);
                at += 4 + length;
                String key = comment.substring(0, comment.indexOf('=')).toUpperCase();
                String value = comment.substring(comment.indexOf('=') + 1);

                switch (key) {
                    case "TITLE":
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, value);
                        break;
                    case "ARTIST":
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, value);
                        break;
                    case "ALBUM":
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, value);
                        break;
                    case "DATE":
                    case "YEAR":
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, value);
                        break;
                    default:
                        break;
                }
            }

            return;
        }
    }

    private static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (bytes[at + 3] & 0xFF) << 24;
    }
}
