package com.dralevel.common.entities.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * TLS settings of a connection; a service subclasses it to turn TLS on.
 * The key and trust stores are PKCS12 files named by their paths.
 */
@Getter
@Setter
public abstract class AbstractSSLProperties {

    /**
     * {@code true} if TLS is used.
     */
    private Boolean enabled = false;

    /**
     * Path of the key store holding the client key and certificate.
     */
    private String keyStore;

    /**
     * Password of the key store.
     */
    private char[] keyStorePassword;

    /**
     * Password of the private key within the key store.
     */
    private char[] privateKeyPassword;

    /**
     * Path of the trust store holding the trusted certificates.
     */
    private String trustStore;

    /**
     * Password of the trust store.
     */
    private char[] trustStorePassword;

    /**
     * @return The opened key store file, or {@link Optional#empty()} if no key store is set.
     */
    public Optional<InputStream> keyStoreAsStream() throws IOException {
        // Opens a new stream on each call; the caller must close it.
        return open(keyStore);
    }

    /**
     * @return The opened trust store file, or {@link Optional#empty()} if no trust store is set.
     */
    public Optional<InputStream> trustStoreAsStream() throws IOException {
        return open(trustStore);
    }

    private static Optional<InputStream> open(String path) throws IOException {
        // A null path gives an empty result instead of an error. A set path that cannot be opened
        // throws IOException rather than returning empty, so a wrong path surfaces when the stream
        // is requested.
        return path == null ? Optional.empty() : Optional.of(Files.newInputStream(Path.of(path)));
    }
}
