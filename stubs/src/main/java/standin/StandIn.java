// Stand-in for the servers the program talks to: recorder (HTTPS), gate (HTTPS, also message
// attachments), Kenwood record server (HTTPS), map tiles and crash-report receiver (HTTP), all on
// loopback, answering from stubs/data/standin.json.
// Start: mvn -q -pl stubs exec:java (after mvn install)
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public final class StandIn {
    private static final Logger LOGGER = Logger.getLogger(StandIn.class.getName());
    private static final String STORE_PASSWORD = "standin";

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(System.getProperty("standin.dir", "stubs/data"));
        Store store = new Store(args.length > 0 ? Path.of(args[0]) : dir.resolve("standin.json"));
        Records records = new Records(store);
        SSLContext tls = tls(dir);
        JsonObject ports = store.obj("ports");
        InetAddress loopback = InetAddress.getLoopbackAddress();

        serve(HttpsServer.create(new InetSocketAddress(loopback, ports.get("recorder").getAsInt()), 0), tls, Req.handler(new RecorderApi(store, records)::answer));
        serve(HttpsServer.create(new InetSocketAddress(loopback, ports.get("gate").getAsInt()), 0), tls, Req.handler(new GateApi(store, records)::answer));
        serve(HttpsServer.create(new InetSocketAddress(loopback, ports.get("kenwood").getAsInt()), 0), tls, Req.handler(new KenwoodApi(store, records)::answer));
        int http = ports.get("http").getAsInt();
        serve(HttpServer.create(new InetSocketAddress(loopback, http), 0), null, Req.handler(PlainHttp::answer));

        LOGGER.info(String.format("stand-in on %s: recorder https %s, gate https %s, kenwood https %s, tiles http %d; "
                        + "crash-report DSN http://standin@localhost%s/1; trust store %s",
                loopback.getHostAddress(), ports.get("recorder"), ports.get("gate"), ports.get("kenwood"), http,
                http == 80 ? "" : ":" + http, dir.resolve("standin-trust.p12").toAbsolutePath()));
        Thread.currentThread().join();
    }

    private static void serve(HttpServer server, SSLContext tls, HttpHandler handler) {
        if (server instanceof HttpsServer) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * TLS with a self-signed certificate for localhost, made with the JDK's keytool on first start
     * (standin.p12), with a trust store holding only that certificate for the program (standin-trust.p12).
     */
    private static SSLContext tls(Path dir) throws Exception {
        Path keys = dir.resolve("standin.p12"), cert = dir.resolve("standin.crt"), trust = dir.resolve("standin-trust.p12");
        if (!Files.exists(keys)) {
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-file", cert.toString(),
                    "-keystore", keys.toString(), "-storepass", STORE_PASSWORD);
            Files.deleteIfExists(trust);
            keytool("-importcert", "-noprompt", "-alias", "standin-localhost", "-file", cert.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + " failed");
        }
    }
}
