package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Amazon S3 (photos of cloud accounts, and the account backups that sign-in and account status look
 * for), which cannot be had here. A small local object store on 127.0.0.1 that the served AWS SDK client
 * (AmazonS3Client) talks to with path-style requests, /bucket/key: PUT stores an object (plain or "aws-chunked"
 * signed-chunk bodies), GET returns it, HEAD returns its metadata, DELETE removes it; errors are S3's XML errors
 * (NoSuchKey, NoSuchBucket, InvalidAccessKeyId). It holds one bucket and accepts one access key: its own made-up
 * values, which res/raw/photodata also holds in the form the app reads. Objects are kept in memory.
 */
public class ObjectStore {
    public static final String ACCESS_KEY = "STANDINACCESSKEY0001";
    public static final String SECRET_KEY = "standin-object-store-secret-0001";
    public static final String BUCKET = "standin-grocery-bucket";

    static class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;
        final Date lastModified = new Date();

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.etag = FixedHostsServer.md5Hex(data);
        }
    }

    private final HttpServer server;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();

    public ObjectStore() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public ObjectStore start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoint the S3 client is pointed at. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The keys stored in the bucket. */
    public java.util.Set<String> keys() {
        return new java.util.TreeSet<String>(objects.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.substring(1).split("/", 2);
            String bucket = parts[0];
            String key = parts.length > 1 ? URLDecoder.decode(parts[1].replace("+", "%2B"), "UTF-8") : "";
            String method = exchange.getRequestMethod();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.contains("Credential=" + ACCESS_KEY + "/")) {
                error(exchange, method, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
                return;
            }
            if (!bucket.equals(BUCKET)) {
                error(exchange, method, 404, "NoSuchBucket", "The specified bucket does not exist");
                return;
            }
            if (key.isEmpty()) {
                error(exchange, method, 400, "InvalidRequest", "Only object requests are served.");
                return;
            }
            switch (method) {
                case "PUT": {
                    byte[] body = readAll(exchange.getRequestBody());
                    String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                    if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked")))
                        body = decodeAwsChunked(body);
                    StoredObject object = new StoredObject(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                    objects.put(key, object);
                    exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                case "GET":
                case "HEAD": {
                    StoredObject object = objects.get(key);
                    if (object == null) {
                        error(exchange, method, 404, "NoSuchKey", "The specified key does not exist.");
                        return;
                    }
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
                    exchange.getResponseHeaders().set("Last-Modified", http.format(object.lastModified));
                    exchange.getResponseHeaders().set("Content-Type", object.contentType);
                    if (method.equals("HEAD")) {
                        exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        exchange.sendResponseHeaders(200, object.data.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(object.data);
                        out.close();
                    }
                    return;
                }
                case "DELETE":
                    objects.remove(key);
                    exchange.sendResponseHeaders(204, -1);
                    return;
                default:
                    error(exchange, method, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } finally {
            exchange.close();
        }
    }

    private static void error(HttpExchange exchange, String method, int status, String code, String message) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>standin</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Decodes an "aws-chunked" body: chunks of "hex-size;chunk-signature=...\r\n" + data + "\r\n", ending with size 0. */
    static byte[] decodeAwsChunked(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = indexOfCrLf(body, pos);
            if (lineEnd < 0)
                throw new IOException("bad aws-chunked body");
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            pos = lineEnd + 2;
            if (size == 0)
                break;
            out.write(body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrLf(byte[] body, int from) {
        for (int i = from; i + 1 < body.length; i++)
            if (body[i] == '\r' && body[i + 1] == '\n')
                return i;
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
