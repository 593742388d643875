/*
 * Stand-in for the Mojang/Microsoft web services the mod calls (persona, store, entitlements, discovery, gatherings,
 * Realms, Xbox; see README): a local HTTPS service on 127.0.0.1 that answers from its own in-memory state, which a test
 * sets through its own calls; anything not set answers 404. The mod's URIs stay as written: the JVM reaches this
 * service as its https proxy (https.proxyHost/https.proxyPort, set by start()) and trusts its certificate through the
 * trust store made at build time with keytool (stubs/target/standin-trust.p12).
 */
package standin.web;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class LocalWebServices {
    private static LocalWebServices running;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private LocalWebServices(final ServerSocket server, final SSLSocketFactory tls) {
        this.server = server;
        this.tls = tls;
    }

    /// Starts the service once per JVM and points the JVM's https proxy at it.
    public static synchronized LocalWebServices start() throws Exception {
        if (running != null) {
            return running;
        }
        final String store = System.getProperty("standin.web.keystore");
        if (store == null) {
            throw new IllegalStateException("standin.web.keystore is not set");
        }
        final char[] password = System.getProperty("standin.web.keystorePassword", "changeit").toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, password);
        }
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        running = new LocalWebServices(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), context.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(running.server.getLocalPort()));
        final Thread acceptor = new Thread(running::accept, "Local web services");
        acceptor.setDaemon(true);
        acceptor.start();
        return running;
    }

    /// Answers METHOD on the URI (scheme, host and path; any query) with the status and JSON body.
    public void answer(final String method, final String uri, final int status, final String body) {
        handle(method, uri, request -> new Response(status, body.getBytes(StandardCharsets.UTF_8)));
    }

    public void handle(final String method, final String uri, final Handler handler) {
        final URI parsed = URI.create(uri);
        routes.put(key(method, parsed.getHost(), parsed.getPath()), handler);
    }

    /// Every request received so far, in order.
    public List<Request> requests() {
        return List.copyOf(requests);
    }

    public void reset() {
        routes.clear();
        requests.clear();
    }

    private static String key(final String method, final String host, final String path) {
        return method.toUpperCase(Locale.ROOT) + " " + host.toLowerCase(Locale.ROOT) + (path == null || path.isEmpty() ? "/" : path);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                final Thread connection = new Thread(() -> serve(socket), "Local web services connection");
                connection.setDaemon(true);
                connection.start();
            } catch (final IOException ignored) {
                return;
            }
        }
    }

    /// One proxied connection: CONNECT host:port, then TLS through the tunnel, then HTTP/1.1 requests.
    private void serve(final Socket socket) {
        try (socket) {
            final InputStream plain = new BufferedInputStream(socket.getInputStream());
            final String connect = line(plain);
            while (!line(plain).isEmpty()) {
                // proxy headers
            }
            final String[] target = connect.split(" ");
            if (target.length < 2 || !target[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            final String host = target[1].substring(0, target[1].lastIndexOf(':'));
            socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            // The client waits for the 200 before its TLS hello, so nothing is left in the buffer
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true)) {
                secure.setUseClientMode(false);
                final InputStream input = new BufferedInputStream(secure.getInputStream());
                final OutputStream output = secure.getOutputStream();
                while (exchange(host, input, output)) {
                    output.flush();
                }
            }
        } catch (final IOException ignored) {
            // the client closed the connection
        }
    }

    private boolean exchange(final String host, final InputStream input, final OutputStream output) throws IOException {
        final String start = line(input);
        if (start.isEmpty()) {
            return false;
        }
        final String[] parts = start.split(" ");
        final Map<String, String> headers = new LinkedHashMap<>();
        for (String header = line(input); !header.isEmpty(); header = line(input)) {
            final int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        final byte[] body = headers.containsKey("content-length") ? input.readNBytes(Integer.parseInt(headers.get("content-length")))
                : "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(input) : new byte[0];
        final URI uri = URI.create("https://" + host + parts[1]);
        final Request request = new Request(parts[0], uri, headers, body);
        requests.add(request);
        final Handler handler = routes.get(key(parts[0], host, uri.getPath()));
        // Unlike the real services, which answer from their own data, a method, host and path that
        // no test has set gets 404 with the body {} here. The query string never takes part in the
        // match, because the key holds only the method, host and path.
        final Response response = handler == null ? new Response(404, "{}".getBytes(StandardCharsets.UTF_8)) : handler.handle(request);
        // Each answer here is labelled application/json with the reason phrase Answer, whatever
        // the handler's status or body holds. Only the status and the body come from the Response.
        output.write(("HTTP/1.1 " + response.status() + " Answer\r\nContent-Type: application/json\r\nContent-Length: " + response.body().length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(response.body());
        return true;
    }

    private static byte[] chunked(final InputStream input) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(line(input).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(input).split(";")[0].trim(), 16)) {
            body.write(input.readNBytes(size));
            line(input);
        }
        line(input);
        return body.toByteArray();
    }

    private static String line(final InputStream input) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int read = input.read(); read != -1 && read != '\n'; read = input.read()) {
            if (read != '\r') {
                line.write(read);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    public record Request(String method, URI uri, Map<String, String> headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public record Response(int status, byte[] body) {
    }

    @FunctionalInterface
    public interface Handler {
        Response handle(Request request);
    }
}
