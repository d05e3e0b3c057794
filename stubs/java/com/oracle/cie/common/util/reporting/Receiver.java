/*
 * Stand-in for Oracle CIE's com.oracle.cie.common.util.reporting.Receiver: a thread that reads a stream line by line.
 * A line that starts with the indicator is a message (format in Receiving, read by Receiving.decode) and goes to the
 * recipients; any other line goes to the junk output stream. It reads until Receiving.stop, then takes what is left in
 * the stream.
 */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Receiver implements Runnable {

  private final InputStream in;
  private final String indicator;
  private final List<Recipient> recipients = new ArrayList<Recipient>();
  private final ByteArrayOutputStream pendingJunk = new ByteArrayOutputStream();
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();
  private final Thread thread;
  private OutputStream junkOutputStream;
  private boolean keepStreamOpen = true;
  private volatile boolean stopped;

  Receiver(InputStream in, String indicator) {
    this.in = in;
    this.indicator = indicator;
    this.thread = new Thread(this, "Receiver");
    this.thread.setDaemon(true);
  }

  void start() {
    thread.start();
  }

  void stop() {
    stopped = true;
  }

  public void setKeepStreamOpen(boolean keepStreamOpen) {
    this.keepStreamOpen = keepStreamOpen;
  }

  public synchronized void addRecipient(Recipient recipient) {
    recipients.add(recipient);
  }

  public synchronized void setJunkOutputStream(OutputStream out) {
    this.junkOutputStream = out;
    if (out != null && pendingJunk.size() > 0) {
      try {
        pendingJunk.writeTo(out);
      } catch (IOException e) {
        // the junk output is only kept for the caller's log
      }
      pendingJunk.reset();
    }
  }

  public Thread getReceiverThread() {
    return thread;
  }

  public void run() {
    byte[] buffer = new byte[4096];
    try {
      while (true) {
        int available = in.available();
        if (available > 0) {
          int n = in.read(buffer, 0, Math.min(buffer.length, available));
          if (n < 0) {
            break;
          }
          consume(buffer, n);
        } else if (stopped) {
          break;
        } else {
          Thread.sleep(50);
        }
      }
    } catch (IOException e) {
      // the writer side is gone: handle what was read so far
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (line.size() > 0) {
      handleLine(new String(line.toByteArray()));
      line.reset();
    }
    if (!keepStreamOpen) {
      try {
        in.close();
      } catch (IOException e) {
        // nothing more to read
      }
    }
  }

  private void consume(byte[] buffer, int n) {
    for (int i = 0; i < n; i++) {
      if (buffer[i] == '\n') {
        handleLine(new String(line.toByteArray()));
        line.reset();
      } else {
        line.write(buffer[i]);
      }
    }
  }

  private void handleLine(String text) {
    if (text.endsWith("\r")) {
      text = text.substring(0, text.length() - 1);
    }
    if (indicator != null && text.startsWith(indicator)) {
      Message message = new Message(Receiving.decode(text.substring(indicator.length())));
      List<Recipient> current;
      synchronized (this) {
        current = new ArrayList<Recipient>(recipients);
      }
      for (Recipient recipient : current) {
        recipient.received(message);
      }
    } else {
      byte[] bytes = (text + "\n").getBytes();
      synchronized (this) {
        try {
          if (junkOutputStream != null) {
            junkOutputStream.write(bytes);
          } else {
            pendingJunk.write(bytes);
          }
        } catch (IOException e) {
          // the junk output is only kept for the caller's log
        }
      }
    }
  }
}
