/*
 * Stand-in for opatchauto's session storage (what "opatchauto resume" reads): the progress of an apply or rollback
 * session kept under the opatchauto home, in <home>/.opatchauto_storage/<session id>/session.properties: the command,
 * the options given (key=value) and each step that finished (phase|goal|action class|target).
 * The launcher saves it after each step; a resumed session skips the steps that finished.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SessionProgress {

  static final String STORAGE = ".opatchauto_storage";

  private final File file;
  private OPatchAutoCommand command;
  private final Map<String, String> options = new LinkedHashMap<String, String>();
  private final Set<String> done = new LinkedHashSet<String>();

  private SessionProgress(File file) {
    this.file = file;
  }

  /** A new progress record of a session (not saved yet). */
  public SessionProgress(String home, String sessionId, OPatchAutoCommand command, Map<String, String> options) {
    this(fileOf(home, sessionId));
    this.command = command;
    this.options.putAll(options);
  }

  /** The progress saved for the session under home, null when there is none. */
  public static SessionProgress load(String home, String sessionId) throws IOException {
    File file = fileOf(home, sessionId);
    if (!file.isFile()) {
      return null;
    }
    Properties p = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      p.load(in);
    } finally {
      in.close();
    }
    SessionProgress progress = new SessionProgress(file);
    progress.command = OPatchAutoCommand.valueOf(p.getProperty("command"));
    for (int i = 0; p.getProperty("done." + i) != null; i++) {
      progress.done.add(p.getProperty("done." + i));
    }
    for (String name : p.stringPropertyNames()) {
      if (name.startsWith("option.")) {
        progress.options.put(name.substring("option.".length()), p.getProperty(name));
      }
    }
    return progress;
  }

  /** The command of the session (apply or rollback). */
  public OPatchAutoCommand getCommand() {
    return command;
  }

  /** The options given to the session, by key. */
  public Map<String, String> getOptions() {
    return options;
  }

  public static String stepKey(String phase, String goal, String actionClass, PatchTarget target) {
    return phase + "|" + goal + "|" + actionClass + "|" + target;
  }

  public boolean isDone(String step) {
    return done.contains(step);
  }

  /** Saves the progress with doneStep finished (null: none more). */
  public void save(String doneStep) throws IOException {
    if (doneStep != null) {
      done.add(doneStep);
    }
    Properties p = new Properties();
    p.setProperty("command", command.name());
    for (Map.Entry<String, String> option : options.entrySet()) {
      p.setProperty("option." + option.getKey(), option.getValue());
    }
    int i = 0;
    for (String step : done) {
      p.setProperty("done." + i++, step);
    }
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      p.store(out, "opatchauto session progress");
    } finally {
      out.close();
    }
  }

  /** Removes the saved progress (the session completed). */
  public void delete() {
    file.delete();
    file.getParentFile().delete();
  }

  private static File fileOf(String home, String sessionId) {
    return new File(new File(new File(home, STORAGE), sessionId), "session.properties");
  }
}
