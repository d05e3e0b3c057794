package com.oracle.glcm.patch.auto.db;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Runs a program's main in a child JVM (the mains call System.exit), as the bootstrap does; lays out the stand-in
 * machine and patch (stubs/machine scripts, run from the project folder).
 */
public final class ChildJvm {

  public final int exitCode;
  public final String out;

  private ChildJvm(int exitCode, String out) {
    this.exitCode = exitCode;
    this.out = out;
  }

  /** props are "-Dkey=value" words; the output is standard output and error together. */
  public static ChildJvm run(List<String> props, Class<?> main, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.addAll(props);
    cmd.add(main.getName());
    cmd.addAll(Arrays.asList(args));
    return finish(new ProcessBuilder(cmd).redirectErrorStream(true).start());
  }

  /**
   * Runs a command from the project folder (stubs/bin/opatchauto, a home's tools) as a user does, without the
   * caller's ORACLE_HOME; the Java programs it starts get the test's class path.
   */
  public static ChildJvm command(String... cmd) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("OPATCHAUTO_CLASSPATH", System.getProperty("java.class.path"));
    pb.environment().remove("ORACLE_HOME");
    return finish(pb.start());
  }

  private static ChildJvm finish(Process p) throws IOException, InterruptedException {
    p.getOutputStream().close();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0;) {
      buf.write(b, 0, n);
    }
    return new ChildJvm(p.waitFor(), new String(buf.toByteArray(), StandardCharsets.UTF_8));
  }

  /** Lays out the stand-in Oracle machine (Oracle Restart: grid, dbhome_1, database orcl) in dir. */
  public static Path machine(Path dir) throws IOException, InterruptedException {
    script("make-machine.sh", dir.toString(), "siha");
    return dir;
  }

  /** Makes the stand-in bundle patch 30000000 (sub-patches 30000001-3, Linux x86-64) under dir; returns its folder. */
  public static Path patch(Path dir) throws IOException, InterruptedException {
    script("make-patch.sh", dir.toString());
    return dir.resolve("30000000");
  }

  private static void script(String name, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>(Arrays.asList("bash", "stubs/machine/" + name));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
    if (p.waitFor() != 0) {
      throw new IOException(name + " failed");
    }
  }

  /** The published form of a message of the plug-in's (or, with host=true, the host's) bundle: "OPATCHAUTO-<id>: <text>". */
  public static String published(boolean host, String id, Object... args) {
    String text = ResourceBundle.getBundle(host ? "resources/opatchauto/messages" : "resources/opatchautodb/messages")
        .getString(id);
    return "OPATCHAUTO-" + id + ": " + (args.length == 0 ? text : MessageFormat.format(text, args));
  }
}
