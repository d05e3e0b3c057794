/* Stand-in for Oracle Clusterware's oracle.ops.mgmt.trace.Trace: SRVM tracing. When tracing is enabled and a trace
   file is configured, out() appends the line to that file (no levels, no size limit or rotation). */
package oracle.ops.mgmt.trace;

import java.io.FileWriter;
import java.io.IOException;

public final class Trace {
  private static boolean enabled = false;
  private static String traceFile = null;

  private Trace() {
  }

  public static boolean isTraceEnabled() {
    return enabled;
  }

  public static void setMaxLogOutputSize(int size) {
    // one plain file, no rotation
  }

  public static void setMaxLogOutputFiles(int files) {
    // one plain file, no rotation
  }

  public static void traceEnabled(boolean on) {
    enabled = on;
  }

  public static void setTraceLevel(int traceLevel) {
    // every out() line is written
  }

  public static boolean configure(boolean a, boolean b, boolean c, boolean d, String file, boolean e, boolean f) {
    traceFile = file;
    return true;
  }

  public static void enableLogging(String file) {
    traceFile = file;
  }

  public static String getTraceFile() {
    return traceFile;
  }

  public static void out(String message) {
    if (!enabled || traceFile == null) {
      return;
    }
    FileWriter w = null;
    try {
      w = new FileWriter(traceFile, true);
      w.write(message + System.getProperty("line.separator"));
    } catch (IOException e) {
      // tracing never fails the caller
    } finally {
      if (w != null) {
        try {
          w.close();
        } catch (IOException e) {
          // ignore close failure
        }
      }
    }
  }
}
