/*
 * Stand-in for the speech-recognition server at wss://dictation-service.example/transcribe, which
 * can't be had here. It speaks the same protocol as the real one as the app sees it, but
 * "recognizes" only how long the speech is and which dictionary words came with it. The run's
 * settings (pom.xml) resolve the name to 127.0.0.1 and trust its certificate from resources.sh.
 */
package app.ixvelia;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

final class TranscriptionServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    /** What each session sent: its upgrade request, dictionary and audio, in order. */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    final List<String> dictionaries = new CopyOnWriteArrayList<>();
    final List<ByteString> audio = new CopyOnWriteArrayList<>();
    /** Apps below this version code are told to update; none by default. */
    volatile long minimumVersion;

    TranscriptionServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream file = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(file, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                if (!"/transcribe".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                if (Long.parseLong(request.getHeader("Ixvelia-App-Version")) < minimumVersion) {
                    return new MockResponse().setResponseCode(403)
                            .setHeader("Ixvelia-Error", "update-required");
                }
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return this;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** One upload: the dictionary as a text frame, then 16 kHz 16-bit little-endian PCM. */
    private final class Session extends WebSocketListener {
        private String dictionary = "";

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            dictionary = text;
            dictionaries.add(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString pcm) {
            audio.add(pcm);
            webSocket.send(ByteString.encodeUtf8(recognize(dictionary, pcm)));
            webSocket.close(1000, null);
        }
    }

    /** The reply for this audio: empty when every sample is silent. */
    static String recognize(String dictionary, ByteString pcm) {
        boolean speech = false;
        for (int index = 0; index + 1 < pcm.size(); index += 2) {
            short sample = (short) ((pcm.getByte(index) & 0xFF) | (pcm.getByte(index + 1) << 8));
            speech |= Math.abs(sample) > 32;
        }
        if (!speech) {
            return "";
        }
        String seconds = String.format(Locale.ROOT, "%.1f", pcm.size() / 32_000.0);
        return "Речь " + seconds + " с" + (dictionary.isBlank() ? "" : ", словарь: " + dictionary.trim());
    }
}
