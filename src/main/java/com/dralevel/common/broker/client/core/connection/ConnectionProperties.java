/*
 * Holds the settings for opening a message broker connection: host, port, credentials, virtual
 * host, SSL settings, an executor, and reply and confirm timeouts. Instances are made only through
 * the nested builder, whose build call passes every collected value to the private constructor.
 * The constructor first checks that host, port, username and password are non-null and throws a
 * MessageBrokerClientException listing each missing one. It then fills defaults for a missing name
 * and missing timeouts. All fields are final and only getters are exposed, so a built instance
 * cannot be changed afterwards.
 */
package com.dralevel.common.broker.client.core.connection;

import com.dralevel.common.broker.client.exception.MessageBrokerClientException;
import com.dralevel.common.entities.security.AbstractSSLProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public final class ConnectionProperties {

    /**
     * Applied by the constructor only when the builder's replyTimeout is null; a zero or negative
     * value passed in is kept as given.
     */
    private static final long DEFAULT_REPLY_TIMEOUT = 30_000L;  // 30s
    /**
     * Likewise applied only when confirmTimeout is null, with no range check on a value that was
     * supplied.
     */
    private static final long DEFAULT_CONFIRM_TIMEOUT = 10_000L;  // 10s

    private final String connectionName;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String virtualHost;
    private final AbstractSSLProperties sslProperties;

    private final ExecutorService executor;

    private final long  replyTimeout;

    /**
     * Kept as a Boolean with no default, so unlike the two timeouts it stays null when the builder
     * never set it.
     */
    private final Boolean enableConfirms;
    private final long confirmTimeout;

    public static ConnectionPropertiesBuilder builder() {
        return new ConnectionPropertiesBuilder();
    }

    private ConnectionProperties(final String connectionName, final String host, final Integer port,
                                 final String username, final String password, final String virtualHost,
                                 final AbstractSSLProperties sslProperties, ExecutorService executor, Long replyTimeout,
                                 Boolean enableConfirms, Long confirmTimeout) {
        // Runs before any assignment so that a null port is reported together with the other
        // missing values instead of failing when it is unboxed into the int field below.
        validate(host, port, username, password);
        // A null name is replaced with a random UUID string, so each unnamed instance gets a
        // distinct name.
        this.connectionName = Optional.ofNullable(connectionName).orElse(UUID.randomUUID().toString());
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.virtualHost = virtualHost;
        this.sslProperties = sslProperties;
        this.executor = executor;
        this.replyTimeout = Optional.ofNullable(replyTimeout).orElse(DEFAULT_REPLY_TIMEOUT);
        this.enableConfirms = enableConfirms;
        this.confirmTimeout = Optional.ofNullable(confirmTimeout).orElse(DEFAULT_CONFIRM_TIMEOUT);
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public AbstractSSLProperties getSslProperties() {
        return sslProperties;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public long getReplyTimeout() {
        return replyTimeout;
    }

    public Boolean getEnableConfirms() {
        return enableConfirms;
    }

    public long getConfirmTimeout() {
        return confirmTimeout;
    }

    /**
     * Only null is checked, so an empty host or password, or a port of zero, passes. Each missing
     * value adds its own line: with host and password both null, the exception text is the header
     * line, then the host line, then the password line.
     */
    private void validate(final String host, final Integer port, final String username, final String password) {
        List<String> tokens = new ArrayList<>();

        if (host == null) {
            tokens.add("Message Broker host is not defined");
        }
        if (port == null) {
            tokens.add("Message Broker port is not defined");
        }
        if (username == null) {
            tokens.add("Message Broker username is not defined");
        }
        if (password == null) {
            tokens.add("Message Broker password is not defined");
        }

        if (!tokens.isEmpty()) {
            StringBuilder sb = new StringBuilder("Manadtory Message Broker parameters are not deined:\n");
            tokens.forEach(t -> sb.append(t).append("\n"));
            throw new MessageBrokerClientException(sb.toString());
        }
    }

    /**
     * The password is left out of this text, while the username and every other field are
     * included.
     */
    @Override
    public String toString() {
        return "ConnectionProperties{" +
                "connectionName='" + connectionName + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                ", virtualHost='" + virtualHost + '\'' +
                ", sslProperties=" + sslProperties +
                ", executor=" + executor +
                ", replyTimeout=" + replyTimeout +
                ", enableConfirms=" + enableConfirms +
                ", confirmTimeout=" + confirmTimeout +
                '}';
    }

    /**
     * Each setter only stores its argument and returns the same builder, so calls chain in any
     * order and a later call for a field overwrites an earlier one; nothing is checked until
     * build.
     */
    public static final class ConnectionPropertiesBuilder {
        private String connectionName;
        private String host;
        private Integer port;
        private String username;
        private String password;
        private String virtualHost;
        private AbstractSSLProperties sslProperties;
        private ExecutorService executor;
        private Long replyTimeout;
        private Boolean enableConfirms;
        private Long confirmTimeout;

        private ConnectionPropertiesBuilder() {
        }

        public ConnectionPropertiesBuilder connectionName(final String connectionName) {
            this.connectionName = connectionName;
            return this;
        }

        public ConnectionPropertiesBuilder host(final String host) {
            this.host = host;
            return this;
        }

        public ConnectionPropertiesBuilder port(final Integer port) {
            this.port = port;
            return this;
        }

        public ConnectionPropertiesBuilder username(final String username) {
            this.username = username;
            return this;
        }

        public ConnectionPropertiesBuilder password(final String password) {
            this.password = password;
            return this;
        }

        public ConnectionPropertiesBuilder virtualHost(final String virtualHost) {
            this.virtualHost = virtualHost;
            return this;
        }

        public ConnectionPropertiesBuilder sslProperties(final AbstractSSLProperties sslProperties) {
            this.sslProperties = sslProperties;
            return this;
        }

        public ConnectionPropertiesBuilder executor(final ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public ConnectionPropertiesBuilder replyTimeout(final Long replyTimeout) {
            this.replyTimeout = replyTimeout;
            return this;
        }

        public ConnectionPropertiesBuilder enableConfirms(final Boolean enableConfirms) {
            this.enableConfirms = enableConfirms;
            return this;
        }

        public ConnectionPropertiesBuilder confirmTimeout(final Long confirmTimeout) {
            this.confirmTimeout = confirmTimeout;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so one builder can produce
         * several instances; a missing mandatory value surfaces here as a
         * MessageBrokerClientException.
         */
        public ConnectionProperties build() {
            return new ConnectionProperties(connectionName, host, port, username, password, virtualHost, sslProperties,
                    executor, replyTimeout, enableConfirms, confirmTimeout);
        }
    }

}
