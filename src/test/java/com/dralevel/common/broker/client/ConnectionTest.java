/*
 * Tests for opening and stopping a broker connection and for how its settings are checked. The
 * cases cover a plain connection, an error that names every missing setting, an open with no
 * attempts left, and two TLS cases. The TLS cases use the empty TlsSettings subclass because
 * AbstractSSLProperties is abstract. The last case builds its own PKCS12 key store whose store and
 * key passwords differ, to check that each password is used for its own purpose.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dralevel.common.broker.client.core.connection.ConnectionProperties;
import com.dralevel.common.broker.client.exception.MessageBrokerClientException;
import com.dralevel.common.broker.client.exception.MessageBrokerConnectionException;
import com.dralevel.common.entities.security.AbstractSSLProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.AmqpException;

class ConnectionTest extends BrokerTest {

    /**
     * TLS settings as a service gives them.
     */
    static class TlsSettings extends AbstractSSLProperties {
    }

    @Test
    void opensAndStops() {
        MessageBrokerConnection connection = new MessageBrokerConnection(settings().build());
        assertTrue(connection.isOpen());

        // The connection is built directly instead of through open(), so this test stops it itself
        // and can check that isOpen turns false.
        connection.stop();
        assertFalse(connection.isOpen());
    }

    @Test
    void everyMissingSettingIsNamedAtOnce() {
        // An empty builder lacks all four required settings. The test expects one exception whose
        // message names each of them, rather than a failure at the first missing one.
        MessageBrokerClientException e = assertThrows(MessageBrokerClientException.class,
                () -> ConnectionProperties.builder().build());

        for (String setting : List.of("host", "port", "username", "password")) {
            assertTrue(e.getMessage().contains("Message Broker " + setting + " is not defined"), setting);
        }
    }

    @Test
    void tryOpeningWithNoAttemptsLeftGivesUpAtOnce() {
        long start = System.currentTimeMillis();

        // Nothing listens on port 1. With 0 attempts, tryOpening is expected to return an empty
        // Optional without retrying, which the 5 second bound checks.
        assertTrue(MessageBrokerConnection.tryOpening(settings().port(1).build(), 0).isEmpty());
        assertTrue(System.currentTimeMillis() - start < 5_000);
    }

    @Test
    void tlsWithoutKeyStoreIsRefused() {
        TlsSettings tls = new TlsSettings();
        // TLS is on but keyStore stays null, so keyStoreAsStream gives an empty Optional. The
        // connection is expected to refuse this with exactly that message.
        tls.setEnabled(true);

        MessageBrokerConnectionException e = assertThrows(MessageBrokerConnectionException.class,
                () -> new MessageBrokerConnection(settings().sslProperties(tls).build()));
        assertEquals("Key store is missing", e.getMessage());
    }

    @Test
    void keyStoreOpensWithItsOwnPasswordAndKeyWithTheKeyPassword(@TempDir Path dir) throws Exception {
        Path generated = dir.resolve("generated.p12");
        // Runs the JDK's own keytool, found under java.home, to make an RSA key pair in a PKCS12
        // store. No -keypass is passed, so the key shares the store password.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-storetype", "PKCS12",
                "-keystore", generated.toString(), "-storepass", "storepass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore source = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(generated)) {
            source.load(in, "storepass".toCharArray());
        }
        // The key is copied into a new store under a different password, keypass. That way the
        // test can tell whether the connection unlocks the key with privateKeyPassword rather than
        // keyStorePassword.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) sets up an empty store; a KeyStore must be loaded before entries can be
        // set.
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", source.getKey("client", "storepass".toCharArray()),
                "keypass".toCharArray(), source.getCertificateChain("client"));
        Path keyStoreFile = dir.resolve("client.p12");
        try (OutputStream out = Files.newOutputStream(keyStoreFile)) {
            keyStore.store(out, "storepass".toCharArray());
        }
        TlsSettings tls = new TlsSettings();
        tls.setEnabled(true);
        tls.setKeyStore(keyStoreFile.toString());
        tls.setKeyStorePassword("storepass".toCharArray());
        tls.setPrivateKeyPassword("keypass".toCharArray());

        // A MessageBrokerConnectionException means the TLS settings themselves were rejected, and
        // that fails the test. An AmqpException comes only after the TLS context was built, so it
        // is accepted.
        try {
            new MessageBrokerConnection(settings().sslProperties(tls).build()).stop();
        } catch (MessageBrokerConnectionException e) {
            fail("TLS settings refused", e);
        } catch (AmqpException noTlsListener) {
            // the TLS context was made; the broker here only speaks plain AMQP
        }
    }
}
