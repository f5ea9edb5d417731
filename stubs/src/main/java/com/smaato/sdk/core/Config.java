// Stand-in for the Smaato SDK's configuration (com.smaato.sdk.core.Config), which no registry serves.
package com.smaato.sdk.core;

import com.smaato.sdk.core.log.LogLevel;

/**
 * Builder-made, final pair of log level and HTTPS-only flag; unset values stay null and false, and
 * nothing here reads them back.
 */
public class Config {
    private final LogLevel logLevel;
    private final boolean httpsOnly;

    private Config(LogLevel logLevel, boolean httpsOnly) {
        this.logLevel = logLevel;
        this.httpsOnly = httpsOnly;
    }

    public static ConfigBuilder builder() {
        return new ConfigBuilder();
    }

    public static class ConfigBuilder {
        private LogLevel logLevel;
        private boolean httpsOnly;

        public ConfigBuilder setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public ConfigBuilder setHttpsOnly(boolean httpsOnly) {
            this.httpsOnly = httpsOnly;
            return this;
        }

        public Config build() {
            return new Config(logLevel, httpsOnly);
        }
    }
}
