/*
 * Stand-in for Oracle CIE's com.oracle.cie.common.util.logging.LogFactory: sets java.util.logging up to write the
 * named log file at the given level (the root logger's console handlers are taken off, the log goes to the file).
 */
package com.oracle.cie.common.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogFactory {

  private static final LogFactory factory = new LogFactory();

  private FileHandler fileHandler;
  private String logFile;

  public static LogFactory getFactory() {
    return factory;
  }

  /**
   * @param logFile     the log file to write (its folder is made when missing)
   * @param level       a java.util.logging level name (INFO, FINE, FINEST, ...); INFO when it is not one
   * @param append      append to an existing file instead of replacing it
   * @param loggerNames further loggers to set the level of (the callers name none: the root logger's level serves)
   */
  public synchronized void setupLogging(String logFile, String level, boolean append, String[] loggerNames) {
    Level logLevel = toLevel(level);
    Logger root = Logger.getLogger("");
    if (fileHandler != null) {
      root.removeHandler(fileHandler);
      fileHandler.close();
      fileHandler = null;
    }
    for (Handler handler : root.getHandlers()) {
      if (handler instanceof ConsoleHandler) {
        root.removeHandler(handler);
      }
    }
    root.setLevel(logLevel);
    this.logFile = logFile;
    if (logFile == null) {
      return;
    }
    new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
    try {
      fileHandler = new FileHandler(logFile, append);
      fileHandler.setFormatter(new SimpleFormatter());
      fileHandler.setLevel(logLevel);
      root.addHandler(fileHandler);
    } catch (IOException e) {
      System.err.println("Unable to write the log file " + logFile + ": " + e.getMessage());
    }
  }

  public Level getRootLevel() {
    return Logger.getLogger("").getLevel();
  }

  public synchronized LogDestination getRootDestination() {
    return new LogDestination(logFile);
  }

  private static Level toLevel(String level) {
    if (level == null) {
      return Level.INFO;
    }
    try {
      return Level.parse(level.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      return Level.INFO;
    }
  }
}
