/*
 * Stand-in for the portal's video host, which can't be had here: an HTTP server on loopback that asks
 * for Basic auth, answers 401 to a missing or wrong login and serves a short WAV tone made in code, or
 * a playlist of it for a path ending .m3u8. The JVM's HTTP proxy setting points portal.example at it.
 */
package com.lorlatro.galacticdrive.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PortalVideoHost implements AutoCloseable {
    private static final int SAMPLE_RATE = 8000;
    private final HttpServer server;
    /** The Authorization header of each request, in order ("null" where there was none). */
    public final List<String> authorizations = new CopyOnWriteArrayList<>();

    public PortalVideoHost(String username, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        byte[] wav = wav();
        byte[] playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\nmovie.wav\n#EXT-X-ENDLIST\n"
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.add(String.valueOf(authorization));
            // Every path not ending in .m3u8 gets the same WAV bytes, so a request for movie.mp4
            // also gets the tone once the login matches.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u8") ? playlist : wav;
            if (expected.equals(authorization)) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** One second of a 440 Hz tone, mono 16-bit PCM. */
    private static byte[] wav() {
        int dataSize = SAMPLE_RATE * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000));
        }
        return wav.array();
    }
}
