package com.dortaria.diffusion.client.session;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.standin.StandInServer;
import com.dortaria.diffusion.standin.StandInSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Helpers for tests that run the client against the stand-in server.
 */
public final class StandInFixture {

    /** Password of the key stores made by {@link #createKeyStore}. */
    public static final String KEY_STORE_PASSWORD = "stand-in";

    private StandInFixture() {
    }

    /**
     * Makes a PKCS12 key store with a self-signed key for 127.0.0.1 and localhost, using the JDK's
     * keytool.
     *
     * @param directory where to put it
     * @return the key store file
     */
    public static Path createKeyStore(Path directory) throws IOException, InterruptedException {
        final Path keyStore = directory.resolve("stand-in.p12");
        final Process keytool = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair",
            "-alias", "stand-in",
            "-keyalg", "RSA",
            "-keysize", "2048",
            "-validity", "2",
            "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12",
            "-keystore", keyStore.toString(),
            "-storepass", KEY_STORE_PASSWORD,
            "-keypass", KEY_STORE_PASSWORD)
            .redirectErrorStream(true)
            .start();
        // Output is read before waiting. A full pipe would block keytool, and the wait would then
        // time out.
        final byte[] output = keytool.getInputStream().readAllBytes();
        // The short circuit calls exitValue only after the process has ended, since it throws
        // while the process still runs.
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IOException("keytool failed: " + new String(output));
        }
        return keyStore;
    }

    /**
     * @param keyStore a key store made by {@link #createKeyStore}
     * @return a client TLS context that trusts its key
     */
    public static SSLContext trusting(Path keyStore) throws Exception {
        // The self-signed certificate is its own root, so loading the key store as a trust store
        // is enough.
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        final SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers, the client presents no certificate. A null random source means the
        // default one is used.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * @return the server's side of a client session
     */
    public static StandInSession serverSide(StandInServer server, Session session) {
        return server.getSession(session.getSessionId().toString());
    }

    /**
     * Waits up to 10 seconds for a condition.
     *
     * @return whether it became true
     */
    public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // nanoTime is unaffected by wall-clock changes, so the wait is not shortened or stretched.
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Polling every 20 ms gives at most about 500 checks in ten seconds.
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * @return the result of a future, waiting at most ten seconds
     */
    public static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * @return the cause with which a future fails within ten seconds
     */
    public static Throwable failure(CompletableFuture<?> future) {
        // The test fails if the future succeeds, or if it has not finished within ten seconds (a
        // timeout, not an ExecutionException).
        return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS)).getCause();
    }

    /** Records what a value stream is told, as strings. */
    public static final class Recorder implements Topics.ValueStream<String> {
        /**
         * Unbounded, so callbacks add events without blocking.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSubscription(String topicPath, TopicSpecification specification) {
            events.add("subscribed " + topicPath);
        }

        @Override
        public void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason) {
            events.add("unsubscribed " + topicPath + " " + reason);
        }

        @Override
        public void onValue(String topicPath, TopicSpecification specification, String oldValue, String newValue) {
            events.add(topicPath + "=" + newValue);
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onError(ErrorReason errorReason) {
            events.add("error " + errorReason);
        }

        /**
         * @return the next event, or "nothing" if none comes within ten seconds
         */
        public String next() throws InterruptedException {
            final String event = events.poll(10, TimeUnit.SECONDS);
            // Returning "nothing" makes an assertEquals mismatch readable instead of comparing
            // with null.
            return event == null ? "nothing" : event;
        }
    }
}
