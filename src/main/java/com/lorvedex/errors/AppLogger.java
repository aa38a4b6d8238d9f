/*
 * Wraps one lazily created java.util.logging logger behind static helpers and installs a
 * process-wide handler for uncaught exceptions when the class is first loaded. The logger is
 * configured once from a classpath logging.properties resource before it is created. A static
 * disabled flag silences every helper, and logged exceptions can be passed on to
 * ExceptionReporter.
 */
package com.lorvedex.errors;

import com.lorvedex.common.ExceptionReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AppLogger {

  private static Handler handler;
  private static LogManager logManager;
  private static boolean disabled;

  static {
    //Register an exception handler for uncaught exceptions
    Thread.setDefaultUncaughtExceptionHandler((thread,throwable)->handleUncaught(thread,throwable));
  }

  /**
   * The stack trace is printed even when logging is disabled; after that the throwable is logged
   * at SEVERE and reported, because ask_user is passed as true.
   */
  private static void handleUncaught(Thread thread, Throwable throwable) {
    throwable.printStackTrace();
    // log the exception and hand it on for reporting
    logException(throwable, true);
  }

  /**
   * This method is used to read properties from logging.properties file to configure logger
   */
  private static void loadLoggingConfig() {
    logManager = LogManager.getLogManager();
    try (InputStream inputStream = AppLogger.class.getClassLoader().getResourceAsStream("logging.properties")) {
      logManager.readConfiguration(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static Logger logger;

  /**
   * Synchronized so that concurrent first calls create a single logger; the configuration is read
   * only if no LogManager has been loaded yet.
   */
  public synchronized static Logger getLogger() {
    if (logger == null) {
      if (logManager == null) loadLoggingConfig();
      logger = Logger.getAnonymousLogger();
    }
    return logger;
  }

  public static void log(Level level,String message){
    if(disabled) return;
    getLogger().log(level,message);
  }

  public static void info(String message) {
    log(Level.INFO, message);
  }

  public static void severe(String message) {
    log(Level.SEVERE, message);
  }

  /**
   * When disabled, neither the log entry nor the report happens; otherwise the throwable is always
   * logged, and it is reported only if ask_user is set.
   */
  public static void logException(Throwable throwable, boolean ask_user) {
    if (disabled) return;

    getLogger().log(Level.SEVERE, "Exception thrown: ", throwable);

    if (ask_user) {
      ExceptionReporter.report(throwable);
    }
  }

  /**
   * Use to disable/enable the logger.
   */
  public static void setDisabled(boolean disabled) {
    AppLogger.disabled = disabled;
  }
}
