package com.oracle.glcm.patch.auto.db.product.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Drains one stream of a child process into outputString, so that the output and error streams
 * can be read at the same time and the child never blocks on a full pipe. Read outputString after join().
 */
class ReaderThread extends Thread {
  String outputString = "";
  private final InputStreamReader reader;

  ReaderThread(InputStreamReader reader, String name) {
    super(name);
    this.reader = reader;
  }

  @Override
  public void run() {
    StringBuilder out = new StringBuilder();
    BufferedReader in = new BufferedReader(reader);
    try {
      String line;
      while ((line = in.readLine()) != null) {
        if (out.length() > 0) {
          out.append('\n');
        }
        out.append(line);
      }
    } catch (IOException e) {
      // the stream closed with the process; keep what was read
    } finally {
      outputString = out.toString();
      try {
        in.close();
      } catch (IOException e) {
        // nothing more to read
      }
    }
  }
}
