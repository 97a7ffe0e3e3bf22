/*
 * Serializable holder of the log settings with Lombok-generated accessors. The levels are plain
 * strings, and no value check happens here.
 */
package se.tortevio.server;

import java.io.Serializable;

import lombok.Data;

/**
 * The log levels set in config/log4j2.xml: the root level, the basestation loggers' level and
 * whether basestation logging goes to files of its own.
 */
@Data
public class LogSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String level;

    private String bsLevel;

    private boolean splitLogging;
}
