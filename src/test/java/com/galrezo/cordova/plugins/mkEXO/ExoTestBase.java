package com.galrezo.cordova.plugins.mkEXO;

import com.ellaTro.example.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Boots the example app and serves media on 127.0.0.1: /a.wav (10 s) and /b.wav (5 s) are A-law
 * WAVs, which no renderer here handles, so they play on the fake clock; /tracks.mkv (1 s) has two
 * PCM audio and two SRT subtitle tracks (eng, fra); any other path answers that HTTP status.
 * tracks.mkv was made with (eng.srt and fra.srt each one cue from 0 to 1 s):
 * ffmpeg -f lavfi -i "sine=f=440:d=1:r=8000" -f lavfi -i "sine=f=880:d=1:r=8000" -i eng.srt -i fra.srt
 *   -map 0 -map 1 -map 2 -map 3 -c:a pcm_u8 -c:s srt -metadata:s:a:0 language=eng
 *   -metadata:s:a:1 language=fra -metadata:s:s:0 language=eng -metadata:s:s:1 language=fra tracks.mkv
 */
public abstract class ExoTestBase {
    static final String EXO = "ExoPlayerPlugin";
    Host host;
    HttpServer server;
    HttpServer revived;
    String base;

    @Before
    public void boot() throws Exception {
        server = serve(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host(false);
        host.boot();
    }

    @After
    public void shutDown() {
        if (!host.activity().isDestroyed()) {
            host.lifecycle("destroy");
        }
        server.stop(0);
        if (revived != null) {
            revived.stop(0);
        }
    }

    /** 8 kHz mono A-law WAV of the given length. */
    static byte[] wav(int seconds) {
        int length = 8000 * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
        return buffer.array();
    }

    static HttpServer serve(int port) throws Exception {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.endsWith(".mkv")) {
                try (InputStream in = ExoTestBase.class.getResourceAsStream("/media/tracks.mkv")) {
                    body = in.readAllBytes();
                }
            } else if (path.endsWith(".wav")) {
                body = wav(path.startsWith("/b") ? 5 : 10);
            }
            int status = body != null ? 200 : Integer.parseInt(path.substring(1));
            exchange.sendResponseHeaders(status, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        httpServer.start();
        return httpServer;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    JSONObject config(String url, Object... keyValues) throws Exception {
        JSONObject config = new JSONObject().put("url", url);
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put((String) keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    /** Calls an ExoPlayerPlugin action and returns its call index. */
    int exo(String action, Object... args) throws Exception {
        return host.call(EXO, action, new JSONArray(args));
    }

    /** Shows the config and waits until its callback reports READY. */
    int show(JSONObject config) throws Exception {
        int index = exo("show", config);
        waitState(index, 3);
        return index;
    }

    void waitState(int index, int state) throws Exception {
        if (!host.waitFor(5000, () -> event(index, "STATE_CHANGED_EVENT", state) != null)) {
            throw new AssertionError("No state " + state + " on " + index + ": " + events(index));
        }
    }

    Host.Result last(int index) {
        List<Host.Result> results = host.resultsOf(index);
        return results.get(results.size() - 1);
    }

    /** The JSON answer of a finished call. */
    JSONObject answer(int index) throws Exception {
        return new JSONObject(last(index).message);
    }

    List<JSONObject> events(int index) {
        List<JSONObject> found = new ArrayList<>();
        for (Host.Result result : host.resultsOf(index)) {
            if (result.message != null && result.message.startsWith("{")) {
                try {
                    found.add(new JSONObject(result.message));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found;
    }

    /** The last event of the type (a state event only with that playbackState), or null. */
    JSONObject event(int index, String type, int state) {
        JSONObject found = null;
        for (JSONObject event : events(index)) {
            if (type.equals(event.optString("eventType")) && (state < 0 || event.optInt("playbackState") == state)) {
                found = event;
            }
        }
        return found;
    }

    JSONObject state() throws Exception {
        return answer(exo("getState"));
    }

    /** Waits until getState answers the playbackState. */
    boolean waitPlayback(int state) throws Exception {
        return host.waitFor(5000, () -> {
            try {
                return state().getInt("playbackState") == state;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    long position() throws Exception {
        return answer(exo("getCurrentPosition")).getLong("data");
    }

    mkPlayer player() throws Exception {
        return (mkPlayer) get(host.plugin(EXO), "player");
    }

    LayoutProvider layout() throws Exception {
        return (LayoutProvider) get(player(), "layoutProvider");
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Calls a private method by name. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
