/*
 * A plain stand-in for the SDK's ad service, which is not rebuilt here. It serves HTTPS on
 * localhost on a free port (okhttp's mockwebserver, with a localhost certificate from okhttp-tls),
 * answers each endpoint the SDK calls with the JSON fields the SDK reads, serves the placeholder
 * assets under stubs/www, and records every request for whoever started it, who may also set the
 * next answer for a path.
 */
package adservice;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class AdServiceStandIn extends Dispatcher implements Closeable {
    private static final Path STUBS = Paths.get("stubs");
    private static final String SUCCESS = "{\"status\":true,\"error_code\":\"100000000\"";

    /** One request as the stand-in received it: its path and its query and form parameters. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String cookie;

        Received(String method, String path, Map<String, String> params, String cookie) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (cookie == null ? "" : " Cookie: " + cookie);
        }
    }

    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").build();
    private final MockWebServer server = new MockWebServer();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, MockResponse> nextAnswers = new ConcurrentHashMap<>();

    public AdServiceStandIn start() throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start();
        return this;
    }

    /** The address the host app names in its manifest, such as https://localhost:40123. */
    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** An SSLContext that trusts this stand-in's certificate, for the host to make its default. */
    public SSLContext trustingContext() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslContext();
    }

    /** Every request so far, oldest first. */
    public List<Received> received() {
        return Collections.unmodifiableList(received);
    }

    /** Answers the next request for the path with this response instead of the usual one. */
    public void answerNext(String path, MockResponse response) {
        nextAnswers.put(path, response);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Map<String, String> params = new LinkedHashMap<>();
        readForm(request.getRequestUrl().encodedQuery(), params);
        readForm(request.getBody().readUtf8(), params);
        String cookie = request.getHeader("Cookie");
        received.add(new Received(request.getMethod(), path, params, cookie));
        MockResponse answer = nextAnswers.remove(path);
        if (answer != null)
            return answer;

        switch (path) {
            case "/recommend/la1":
            case "/reward/ra1":
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                return json(SUCCESS + "}").addHeader("Set-Cookie", "irsess=" + session + "; Path=/");
            case "/recommend/la2":
            case "/reward/ra3":
                return json(SUCCESS + ",\"login_status\":" + carriesSession(cookie) + "}");
            case "/app/a1":
                return json(data("a1.json"));
            case "/recommend/l7":
                return json(data("l7.json"));
            case "/reward/r9":
                return json(data("r9.json"));
            case "/recommend/l14":
            case "/recommend/l14_unknown":
                return json(data("l14.json"));
            case "/recommend/l15":
            case "/recommend/l15_unknown":
                return json(data("l15.json"));
            case "/reward/r1":
                return json(SUCCESS + ",\"campaign_flg\":\"1\"}");
            case "/recommend/l1":
            case "/reward/r8":
            case "/analysis/an1":
            case "/analysis/an2":
            case "/analysis/an3":
            case "/analysis/an4":
            case "/analysis/an5":
                return json(SUCCESS + "}");
            default:
                return asset(path);
        }
    }

    private boolean carriesSession(String cookie) {
        if (cookie == null)
            return false;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("irsess=") && sessions.contains(part.substring("irsess=".length())))
                return true;
        }
        return false;
    }

    /** A data file under stubs/data, with this stand-in's own address put in for ${base}. */
    public String data(String name) {
        try {
            String text = new String(Files.readAllBytes(STUBS.resolve("data").resolve(name)), StandardCharsets.UTF_8);
            return text.replace("${base}", baseUrl());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file under stubs/www at the request's path, or a 404. */
    private MockResponse asset(String path) {
        Path file = STUBS.resolve("www").resolve(path.substring(1));
        if (!Files.isRegularFile(file))
            return new MockResponse().setResponseCode(404);
        try {
            String name = file.getFileName().toString();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html" : "video/mp4";
            return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(Files.readAllBytes(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Reads name=value pairs joined by '&', decoding what is encoded and keeping the rest as sent. */
    private static void readForm(String form, Map<String, String> into) {
        if (form == null)
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
