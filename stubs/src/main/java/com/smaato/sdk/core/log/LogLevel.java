// Stand-in for the Smaato SDK's log level (com.smaato.sdk.core.log.LogLevel), which no registry serves.
package com.smaato.sdk.core.log;

public enum LogLevel {
    ERROR
}
