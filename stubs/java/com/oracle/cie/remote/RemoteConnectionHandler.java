/*
 * Stand-in for Oracle CIE's com.oracle.cie.remote.RemoteConnectionHandler: runs commands and moves files on a named
 * host. Every host of the stand-in setup is this machine, so commands run locally (sh -c, or cmd /c on Windows) and
 * put/get are local file copies. Paths marked with deleteOnClose are deleted by close().
 */
package com.oracle.cie.remote;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoteConnectionHandler {

  private final Host host;
  private final List<String> deleteOnClose = new ArrayList<String>();

  public RemoteConnectionHandler(Host host) {
    this.host = host;
  }

  public Host getHost() {
    return host;
  }

  public boolean exists(String path) throws RemoteConnectionException {
    return new File(path).exists();
  }

  public boolean isDirectory(String path) throws RemoteConnectionException {
    return new File(path).isDirectory();
  }

  public void mkdir(String path) throws RemoteConnectionException {
    File dir = new File(path);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new RemoteConnectionException("Unable to create directory " + path + " on host " + host.getHost());
    }
  }

  /** Copies file (or folder) to remotePath; into it when remotePath is an existing folder. */
  public void put(String remotePath, File file) throws RemoteConnectionException {
    File target = new File(remotePath);
    if (target.isDirectory()) {
      target = new File(target, file.getName());
    }
    copy(file, target);
  }

  /** Copies remotePath (file or folder) to file; into it when file is an existing folder. */
  public void get(String remotePath, File file) throws RemoteConnectionException {
    File source = new File(remotePath);
    File target = file;
    if (target.isDirectory() && !source.isDirectory()) {
      target = new File(target, source.getName());
    }
    copy(source, target);
  }

  /** mode is written as its octal digits read in decimal, e.g. 775 for rwxrwxr-x. */
  public void chmod(String path, int mode) throws RemoteConnectionException {
    String digits = Integer.toString(mode);
    int bits = 0;
    for (int i = 0; i < digits.length(); i++) {
      bits = bits * 8 + digits.charAt(i) - '0';
    }
    PosixFilePermission[] order = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
    Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
    for (int i = 0; i < order.length; i++) {
      if ((bits & (1 << i)) != 0) {
        permissions.add(order[i]);
      }
    }
    try {
      Files.setPosixFilePermissions(new File(path).toPath(), permissions);
    } catch (UnsupportedOperationException e) {
      // no POSIX permissions on this file system
    } catch (IOException e) {
      throw new RemoteConnectionException("Unable to change the mode of " + path + ": " + e.getMessage(), e);
    }
  }

  public void delete(String path) throws RemoteConnectionException {
    delete(path, true, false);
  }

  /**
   * @param recursive delete a folder with its content
   * @param quiet     do not report a failure
   */
  public void delete(String path, boolean recursive, boolean quiet) throws RemoteConnectionException {
    try {
      File file = new File(path);
      if (recursive && file.isDirectory()) {
        deleteTree(file.toPath());
      } else {
        Files.deleteIfExists(file.toPath());
      }
    } catch (IOException e) {
      if (!quiet) {
        throw new RemoteConnectionException("Unable to delete " + path + " on host " + host.getHost() + ": " + e, e);
      }
    }
  }

  public synchronized void deleteOnClose(String path) {
    if (path != null) {
      deleteOnClose.add(path);
    }
  }

  /** Runs the command and answers its output (standard output and error). */
  public String exec(String command) throws RemoteConnectionException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      exec(command, out, null);
    } catch (RemoteConnectionException e) {
      String output = out.toString();
      throw new RemoteConnectionException(output.length() == 0 ? e.getMessage() : e.getMessage() + "\n" + output, e);
    }
    return out.toString();
  }

  public void exec(String command, OutputStream out) throws RemoteConnectionException {
    exec(command, out, null);
  }

  /** Runs the command with the added environment; its output goes to out. A non-zero exit code is a failure. */
  public void exec(String command, OutputStream out, Map<String, String> env) throws RemoteConnectionException {
    ProcessBuilder builder = ComdevHelper.isWindows()
        ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("/bin/sh", "-c", command);
    builder.redirectErrorStream(true);
    if (env != null) {
      builder.environment().putAll(env);
    }
    int exitCode;
    try {
      Process process = builder.start();
      process.getOutputStream().close();
      InputStream in = process.getInputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        if (out != null) {
          out.write(buffer, 0, n);
          out.flush();
        }
      }
      exitCode = process.waitFor();
    } catch (IOException e) {
      throw new RemoteConnectionException("Unable to run a command on host " + host.getHost() + ": " + e.getMessage(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RemoteConnectionException("Interrupted while running a command on host " + host.getHost(), e);
    }
    if (exitCode != 0) {
      throw new RemoteConnectionException("The command on host " + host.getHost() + " ended with exit code " + exitCode);
    }
  }

  /** Reads the Java object serialized in the file at path. */
  public Object getObject(String path) throws RemoteConnectionException {
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (IOException | ClassNotFoundException e) {
      throw new RemoteConnectionException("Unable to read the object in " + path + ": " + e.getMessage(), e);
    }
  }

  /** Deletes the paths marked with deleteOnClose. */
  public synchronized void close() {
    for (String path : deleteOnClose) {
      try {
        delete(path, true, true);
      } catch (RemoteConnectionException e) {
        // quiet delete does not fail
      }
    }
    deleteOnClose.clear();
  }

  private void copy(File source, File target) throws RemoteConnectionException {
    try {
      if (!source.exists()) {
        throw new RemoteConnectionException("No such file " + source.getPath() + " to copy on host " + host.getHost());
      }
      if (target.exists() && Files.isSameFile(source.toPath(), target.toPath())) {
        return;
      }
      target.getAbsoluteFile().getParentFile().mkdirs();
      if (source.isDirectory()) {
        copyTree(source.toPath(), target.toPath());
      } else {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
      }
    } catch (IOException e) {
      throw new RemoteConnectionException("Unable to copy " + source + " to " + target + " on host " + host.getHost()
          + ": " + e, e);
    }
  }

  private static void copyTree(final Path source, final Path target) throws IOException {
    Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        Path dest = target.resolve(source.relativize(dir).toString());
        if (!Files.isDirectory(dest)) {
          Files.createDirectories(dest);
        }
        return FileVisitResult.CONTINUE;
      }

      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  private static void deleteTree(Path root) throws IOException {
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
        if (e != null) {
          throw e;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
