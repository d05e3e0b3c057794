/*
 * Holds one process-wide steps log for grid patching sessions in static state.
 * instantiateStepsLogFiles must run first: it creates the log directory and file with the owner of
 * the home's oraInst.loc, opens the shared writer and records the path. After that, steps appends
 * lines and closeLogFiles closes the writer. Before setup the writer is null, so writes are
 * silently skipped.
 */
package com.oracle.glcm.patch.auto.db.product;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Class to write messages to log files using BufferedWriter
 * 
*/
public class GILogger
{
  private static BufferedWriter stepsLogWriter;
  private static String         sessionType   = new String();
  private static final Logger _log = Logger.getLogger(GILogger.class.getName());
  /**
   * Example: home /u01/gi and patch location /stage/123 in analyze mode give
   * /u01/gi/cfgtoollogs/opatchauto/123/opatch_gi_<yyyy-MM-dd_HH-mm-ss>_analyze.steps.log.
   */
  public static void instantiateStepsLogFiles(String oracleHomePath,
                                              String patchLoc,
                                              boolean isAnalyze) throws Exception
  {
    try
    {
      boolean ok = true;
      Timestamp ts = new Timestamp(new Date().getTime());
      String timeString =
        new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(ts);
      // getName keeps only the last path segment, so the directory is named after the patch
      // folder.
      String patchId = new File(patchLoc).getName();

      String logDir =
        oracleHomePath + File.separator + "cfgtoollogs" + File.separator +
        "opatchauto" + File.separator + patchId;

      // The owner of oraInst.loc is passed on to both create calls below.
      String crsOwner =
        OUIDriver.checkFileOwner(new File(oracleHomePath, "oraInst.loc"));
      File parentDir = new File(logDir);

      

      ok = DBPatchingUtil.mkdirs (logDir, crsOwner, null);

      if (ok == false)
      {
        throw new Exception("Failed to create directory \"" + logDir + "\".");
      }

      if (isAnalyze)
        sessionType = "analyze";
      else
        sessionType = "deploy";

      

      File stepsLogFile =
        new File(parentDir, "opatch_gi_" + timeString + "_" + sessionType +
                 ".steps.log");

      

      ok =
          DBPatchingUtil.createNewFile (stepsLogFile.getAbsolutePath(), crsOwner,
                                    null);

      if (ok == false)
      {
        throw new Exception("Failed to create steps log file \"" +
                            stepsLogFile.getAbsolutePath() + "\".");
      }

      setStepsLog (stepsLogFile.toString());
      

      // FileWriter without append mode starts the file empty; the header stays buffered until the
      // next flushing write or close.
      stepsLogWriter = new BufferedWriter(new FileWriter(stepsLogFile));
      
      stepsLogWriter.write("===============LIST of COMMANDS================\n\n");
    }
    catch (Exception e)
    {
      // Every failure in the block, including the two explicit ones, ends here: it is printed to
      // stdout, its frames are logged at FINE, and it is rethrown wrapped in IOException.
      System.out.println("Failed to create log files.\n");
	  printStackTrace(e);
      throw new IOException(e);
    }
  }
  /**
   * Path of the current steps log; it stays null until instantiateStepsLogFiles succeeds.
   */
  static String stepsLog;

  private static void setStepsLog (String stepsLog)
  {
    GILogger.stepsLog = stepsLog;
  }

  protected static String getStepsLog()
  {
    return stepsLog;
  }

  public static void closeLogFiles() throws IOException
  {
    if (stepsLogWriter != null)
      stepsLogWriter.close();
  }

  public static void steps(String step)
  {
    writeWithoutTimeStamp(stepsLogWriter, step);
  }

  /**
   * Flushes after each message so the file stays current even if closeLogFiles never runs; write
   * errors become an unchecked RuntimeException.
   */
  public static void writeWithTimeStamp(BufferedWriter logWriter,
                                        String message)
  {
    try
    {
      Timestamp ts = new Timestamp(new Date().getTime());
      String timeString =
        new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(ts);
      if (logWriter != null)
      {
        logWriter.write(timeString + " :" + "\n" + message + "\n");
        logWriter.flush();
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static void writeWithoutTimeStamp(BufferedWriter logWriter,
                                        String message)
  {
    try
    {
      if (logWriter != null)
      {
        logWriter.write(message + "\n");
        logWriter.flush();
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Logs the stack trace of a Throwable at FINE level
   * @param t the throwable whose stack frames are logged
   */
  public static void printStackTrace(Throwable t)
  {
	  // Logs only the frames, one record each, and they appear only when FINE is enabled for this
	  // logger.
	  StackTraceElement[] stackTrace = t.getStackTrace();
	  StackTraceElement e;
	  String trace;	  
	  for (int i=0;i<stackTrace.length;i++)
	  {
		  e = stackTrace[i];
		  trace = e.toString();
		  _log.fine(trace);
	  }
  }
  
}
