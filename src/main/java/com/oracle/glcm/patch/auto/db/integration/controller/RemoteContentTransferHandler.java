package com.oracle.glcm.patch.auto.db.integration.controller;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible to copy content from local machine to remote machine.
 * The following methods can be used to achieve the functionality -
 * <blockquote><pre>
 * 1 mkDirOnRemoteHost() - to create directory on remote host
 * 2 writeContentToFile() - to create a file on local machine
 * 3 transferFileToRemoteHost() - to copy fully qualified file (srcLocation/fileName) to remote machine (dstLocation/fileName)
 * 4 unzipPatchOnRemote() - to unzip patch on remote host
 * </pre></blockquote>
 */
public class RemoteContentTransferHandler {

  private final Logger _logger = Logger.getLogger(RemoteContentTransferHandler.class.getName());

  private boolean isSharedLocation = false;

  /**
   * Enum provides an option for content created on the remote host to be deleted.
   * <p> <ul>
   * <li> NONE :
   * A value which indicates that the content created on the remote machine should not be deleted.
   * <li> DELETE_ON_EXIT :
   * A value which indicates that the content created on the remote machine must be deleted
   * when the remote connection is closed.
   * </ul>
   */
  public enum DeleteStatus {
    NONE, DELETE_ON_EXIT, DELETE_ON_SUCCESS;
  }

  private RemoteContentTransferHandler() {
  }

  private static class Loader {
    static RemoteContentTransferHandler _handler = new RemoteContentTransferHandler();
  }

  /**
   * Method that provides the shared instance of RemoteContentTransferHandler
   * @return instance of {@code RemoteContentTransferHandler}
   */
  public static RemoteContentTransferHandler getInstance() {
    return Loader._handler;
  }

  /**
   * Method used to copy the specified file to remote machine
   */
  public void transferFileToRemoteHost(String location, File contentFile, RemoteConnectionHandler handler,
                                       DeleteStatus deleteStatus) throws RemoteConnectionException {
    if (isSharedLocation()) {
      synchronized (this) {
        transfer(location, contentFile, handler, deleteStatus);
      }
    } else {
      transfer(location, contentFile, handler, deleteStatus);
    }
  }

  private void transfer(String location, File contentFile, RemoteConnectionHandler handler,
                        DeleteStatus deleteStatus) throws RemoteConnectionException {
    boolean isTransferRequired = false;
    String locationToDelete = null;
    if (handler != null) {

      if (!handler.exists(location)) {
        isTransferRequired = true;
        locationToDelete = location;
      } else {
        if (!ifFileExists(location, contentFile, handler)) {
          isTransferRequired = true;
          locationToDelete =
            new File(location + File.separator + contentFile.getName()).getAbsolutePath();

        }
      }
      if (isTransferRequired) {
        if (_logger.isLoggable(Level.FINER)) {
          _logger.finer(
            "Pushing file " + contentFile.getName() + " to location " + location + " on remote host " +
            handler.getHost());
        }
        handler.put(location, contentFile);
        if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
          handler.deleteOnClose(locationToDelete);
        }
      }
    }
  }

  /**
   * Creates directory at remote host
   */
  public void mkDirOnRemoteHost(String location, RemoteConnectionHandler handler, DeleteStatus deleteStatus)
    throws RemoteConnectionException {

    if (isSharedLocation()) {
      synchronized (this) {
        mkDirOnRemote(location, handler, deleteStatus);
      }
    } else {
      mkDirOnRemote(location, handler, deleteStatus);
    }
  }

  private void mkDirOnRemote(String location, RemoteConnectionHandler handler, DeleteStatus deleteStatus)
    throws RemoteConnectionException {
    if (handler != null && !handler.exists(location)) {
      if (_logger.isLoggable(Level.FINER)) {
        _logger.finer("Creating directory " + location + " on remote host " + handler.getHost());
      }
      handler.mkdir(location);
      if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
        handler.deleteOnClose(location);
      }
    }
  }

  /**
   * Creates directory at remote host as the specified owner, using sudo
   */
  public void mkDirOnRemoteHost(String location, RemoteConnectionHandler handler, DeleteStatus deleteStatus,
                                String owner, String password) throws RemoteConnectionException {
    if (isSharedLocation()) {
      synchronized (this) {
        mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, password);
      }
    } else {
      mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, password);
    }
  }

  private void mkDirOnRemoteAsDifferentUser(String location, RemoteConnectionHandler handler,
                                            DeleteStatus deleteStatus, String owner, String password)
    throws RemoteConnectionException {
    if (handler != null && !handler.exists(location)) {
      if (_logger.isLoggable(Level.FINER)) {
        _logger.finer("Creating directory " + location + " on remote host " + handler.getHost());
      }
      StringBuilder sb = new StringBuilder();
      sb.append(PatchActionUtil.SUDO_PASSWORD_FROM_ENV)
        .append(" | sudo -S -u ").append(PatchActionUtil.quoteForShell(owner))
        .append(" mkdir -p ").append(PatchActionUtil.quoteForShell(location));
      String cmd = sb.toString();
      execute(cmd, handler, password);
      if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
        handler.deleteOnClose(location);
      }
    }
  }

  /**
   * Changes permission of a remote location as the specified owner, using sudo
   */
  public void chmod(String location, int mode, RemoteConnectionHandler handler, String owner, String password)
    throws RemoteConnectionException {
    if (isSharedLocation()) {
      synchronized (this) {
        chmodAsOwner(location, mode, handler, owner, password);
      }
    } else {
      chmodAsOwner(location, mode, handler, owner, password);
    }
  }

  private void chmodAsOwner(String location, int mode, RemoteConnectionHandler handler, String owner,
                            String password) throws RemoteConnectionException {
    if (handler != null && handler.exists(location)) {
      if (_logger.isLoggable(Level.FINER)) {
        _logger.finer("Changing permission of " + location + " on remote host " + handler.getHost());
      }
      StringBuilder sb = new StringBuilder();
      sb.append(PatchActionUtil.SUDO_PASSWORD_FROM_ENV)
        .append(" | sudo -S -u ").append(PatchActionUtil.quoteForShell(owner))
        .append(" chmod ").append(mode).append(" ").append(PatchActionUtil.quoteForShell(location));
      String command = sb.toString();
      execute(command, handler, password);
      _logger.info("Changing permission completed.");
    }
  }

  /**
   * Changes permission of a remote location
   */
  public void chmod(String location, int mode, RemoteConnectionHandler handler)
    throws RemoteConnectionException {
    if (isSharedLocation()) {
      synchronized (this) {
        chmodOnLocation(location, mode, handler);
      }
    } else {
      chmodOnLocation(location, mode, handler);
    }
  }

  private void chmodOnLocation(String location, int mode, RemoteConnectionHandler handler)
    throws RemoteConnectionException {
    if (handler != null && handler.exists(location)) {
      if (_logger.isLoggable(Level.FINER)) {
        _logger.finer("Changing permission of " + location + " on remote host " + handler.getHost());
      }
      handler.chmod(location, mode);
      _logger.info("Changing permission completed.");
    }
  }

  /** Runs the command; a sudo password is handed to it through its environment, not its command line. */
  private void execute(String command, RemoteConnectionHandler handler, String sudoPassword)
    throws RemoteConnectionException {
    ByteArrayOutputStream outputStream = null;
    try {
      outputStream = new ByteArrayOutputStream();
      handler.exec(command, outputStream,
                   sudoPassword == null ? null : Collections.singletonMap(PatchActionUtil.SUDO_PASSWORD_VARIABLE, sudoPassword));
      outputStream.flush();
      outputStream.close();
    } catch (IOException e) {
      _logger.warning("IOException: " + e.getMessage());
    }
  }

  /**
   * Unzips the patch on the remote host
   */
  public void unzipPatchOnRemote(RemoteConnectionHandler handler, String oracleHomePath,
                                 String patchZipLocation, String unzipLocation, String perlLibPath)
    throws RemoteConnectionException {
    if (isSharedLocation()) {
      synchronized (this) {
        unZipPatch(handler, oracleHomePath, patchZipLocation, unzipLocation, "", null, perlLibPath);
      }
    } else {
      unZipPatch(handler, oracleHomePath, patchZipLocation, unzipLocation, "", null, perlLibPath);
    }
  }

  /**
   * Unzips the patch on the remote host as the specified owner, using sudo
   */
  public void unzipPatchOnRemote(RemoteConnectionHandler handler, String oracleHomePath,
                                 String patchZipLocation, String unzipLocation,
                                 String owner, String password, String perlLibPath)
    throws RemoteConnectionException {
    StringBuilder sb = new StringBuilder();
    sb.append(PatchActionUtil.SUDO_PASSWORD_FROM_ENV)
      .append(" | sudo -S -u ").append(PatchActionUtil.quoteForShell(owner)).append(" ");
    String sudoCommand = sb.toString();
    if (isSharedLocation()) {
      synchronized (this) {
        unZipPatch(handler, oracleHomePath, patchZipLocation, unzipLocation, sudoCommand, password, perlLibPath);
      }
    } else {
      unZipPatch(handler, oracleHomePath, patchZipLocation, unzipLocation, sudoCommand, password, perlLibPath);
    }
  }

  private void unZipPatch(RemoteConnectionHandler handler, String oracleHomePath, String patchZipLocation,
                          String unzipLocation, String sudoCommand, String sudoPassword, String perlLibPathStr)
    throws RemoteConnectionException {
    if (handler != null) {
      if (!handler.exists(patchZipLocation)) {
        throw new RemoteConnectionException("Unable to find the patch zip file " + patchZipLocation);
      }
      if (!handler.exists(unzipLocation)) {
        String command =
          sudoCommand + getRemoteCommand(oracleHomePath, patchZipLocation, (new File(unzipLocation).getParent()), perlLibPathStr);
        _logger.info("Unzipping patch at host " +
                    handler.getHost().getHost() + ", location " + unzipLocation);
        execute(command, handler, sudoPassword);
        _logger.info("Unzipping completed.");
      }
    }
  }

  /*
  The perl binary is taken from perlLibPathStr, which defaults to the Oracle home when not given.
  */
  private String getRemoteCommand(String oracleHomePath, String patchZipLocation,
                                  String unzipLocation, String perlLibPathStr) {
    if (perlLibPathStr == null) {
      perlLibPathStr = oracleHomePath;
    }
    String perlPath =
      perlLibPathStr + File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
    String scriptPath = PatchActionUtil.quoteForShell(
      oracleHomePath + File.separator + "OPatch" + File.separator + "auto" + File.separator + "database" +
      File.separator + "bin" + File.separator + "ZipUnzip.pl") + " unzip";

    String command = PatchActionUtil.quoteForShell(perlPath) + " " + scriptPath + " " +
      createArgumentsForRemoteScript(patchZipLocation, unzipLocation);
    return command;
  }

  private String createArgumentsForRemoteScript(String patchZipLocation, String unzipLocation) {
    StringBuilder sb = new StringBuilder();
    sb.append(PatchActionUtil.quoteForShell(patchZipLocation));
    sb.append(" ");
    sb.append(PatchActionUtil.quoteForShell(unzipLocation));
    return sb.toString();
  }

  /**
   * This method is used to create a file and write content to it.
   *
   * @param content
   *            : Content which has to be written to the file
   * @param f
   *            : instance of file
   */
  public synchronized void writeContentToFile(String content, File f) {
    try {
      if (f.exists()) {
        if (isSameContent(content, f)) {
          return;
        }
      }
      if(f.exists()){
        f.delete();
      }
      f.createNewFile();
      f.deleteOnExit();
      BufferedWriter output = new BufferedWriter(new FileWriter(f));
      output.write(content);
      output.close();
    } catch (IOException e) {
      _logger.info("IOException: " + e.getMessage());
    }
  }

  private boolean isSameContent(String content, File f) throws IOException {
    boolean isSame=false;
    BufferedReader reader = new BufferedReader(new FileReader(f));
    String tempContent=reader.readLine();
    if(tempContent != null && content.equals(tempContent.trim())){
      isSame = true;
    }
    reader.close();
    return isSame;
  }

  public boolean isSharedLocation() {
    return isSharedLocation;
  }

  public void setSharedLocation(boolean isSharedLocation) {
    this.isSharedLocation = isSharedLocation;
  }

  private boolean ifFileExists(String location, File contentFile, RemoteConnectionHandler handler)
    throws RemoteConnectionException {
    boolean isExist = true;
    if (contentFile.isFile() && handler.isDirectory(location) &&
        !handler.exists(location + File.separator + contentFile.getName())) {
      isExist = false;
    }
    return isExist;
  }
}
