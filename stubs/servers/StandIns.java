package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts, once per JVM class loader, the stand-ins for the servers the app cannot reach here, all on 127.0.0.1:
 * the cloud sync server (SyncServer, reached through the app's apiUrl setting), the fixed XML-RPC hosts (licence and
 * barcode, FixedHostsServer, reached as the JVM's HTTP proxy) and S3 (ObjectStore, reached through the app's
 * s3Endpoint setting). A process started for another device of the same test (see the tests' OtherDevice) gets the
 * running servers' addresses as the system properties standins.sync and standins.s3 and starts none.
 */
public final class StandIns {
    private static SyncServer sync;
    private static FixedHostsServer fixedHosts;
    private static BarcodeServer barcodes;
    private static LicenceServer licences;
    private static ObjectStore objectStore;

    private StandIns() {
    }

    public static synchronized void start() {
        if (sync != null || System.getProperty("standins.sync") != null)
            return;
        try {
            sync = new SyncServer().start();
            barcodes = new BarcodeServer();
            licences = new LicenceServer();
            fixedHosts = new FixedHostsServer()
                    .serve("www.barcode-service.example", barcodes)
                    .serve("api.validation-service.example", licences)
                    .start();
            objectStore = new ObjectStore().start();
        } catch (IOException e) {
            throw new IllegalStateException("could not start the stand-in servers", e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(fixedHosts.port()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
    }

    /** The API root for the app's apiUrl setting. */
    public static String syncApiUrl() {
        return sync != null ? sync.apiUrl() : System.getProperty("standins.sync");
    }

    /** The endpoint for the app's s3Endpoint setting. */
    public static String objectStoreEndpoint() {
        return objectStore != null ? objectStore.endpoint() : System.getProperty("standins.s3");
    }

    public static SyncServer sync() {
        return sync;
    }

    public static BarcodeServer barcodes() {
        return barcodes;
    }

    public static LicenceServer licences() {
        return licences;
    }

    public static ObjectStore objectStore() {
        return objectStore;
    }

    /** Answers a stand-in server's request with this status and body. */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
