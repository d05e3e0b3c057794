package com.oracle.glcm.patch.auto.db.framework.core.oplan;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanUserException;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Static helpers for file ownership, permissions and stream copying.
 */
public class IOUtils {

    /**
     * This method copies the owner/group of the src file to dst file. This
     * division is for existing directories where we would like to maintain
     * owner/group of existing directory
     * 
     * 
     * @param src
     *            file to use src file for copying
     * @param dst
     *            file to change to new file
     */
    public static void copyOwnerGroup(File src, File dst)
    {
        Logger logger = Logger.getLogger(IOUtils.class.getName());
        try {
            // Owner and group are read from src and then applied to dst in one "chown owner:group"
            // call.
            String ownerSrcFile = OUIDriver.checkFileOwner(src);
            String groupSrcFile = OUIDriver.checkFileGroup(src);
            // change the ownership and group
            logger.config("Copying owner/group: " + ownerSrcFile + "/"
                    + groupSrcFile + "of " + src.getAbsolutePath() + " to " +
                    dst.getAbsolutePath());
            ProcessBuilder chown = new ProcessBuilder();
            chown.command("chown", ownerSrcFile + ":" + groupSrcFile,
                    dst.getAbsolutePath());
            Process ch = chown.start();
            // waitFor blocks until chown exits. Any nonzero exit status becomes a user-facing
            // error naming dst.
            int chown_failed = ch.waitFor();
            if (chown_failed != 0)
                throw new PatchPlanUserException(
                        "UNABLE_TO_CHANGE_FILE_OWNER", dst.getAbsolutePath());
        } catch (InterruptedException e) {
            // Both checked exceptions are wrapped, so callers only ever see PatchPlanException.
            throw new PatchPlanException(e.getMessage(), e);
        } catch (IOException e) {
            throw new PatchPlanException(e.getMessage(), e);
        }
    }

    /**
     * Change file permission to 775, using 'chmod 775 <file>' on Linux
     * 
     * @param file
     */
    public static void chmodTo775(File file, byte[] passwd) {
        Logger logger = Logger.getLogger(IOUtils.class.getName());
        if (!ComdevHelper.isWindows()) {
            logger.fine("Change the permission of the file "
                    + file.getAbsolutePath() + "to 775");
            String ownerSrcFile = OUIDriver.checkFileOwner(file);
            GISystemCall.ExecReturn retVal = GISystemCall.process("chmod 775 "
                    + file.getAbsolutePath(), ownerSrcFile, passwd);
            if (!(retVal.isOK())) {
                throw new PatchPlanUserException(
                        "UNABLE_TO_CHANGE_FILE_PERMISSION",
                        file.getAbsolutePath());
            }
        }
    }

    /**
     * Runs chmod with no user or password. Failure here is judged by a non-empty error message,
     * not by isOK().
     */
    public static void chmodTo775WithSuPrevilage(File file) {
        Logger logger = Logger.getLogger(IOUtils.class.getName());
        if (!ComdevHelper.isWindows()) {
            logger.fine("Change the permission of the file "
                    + file.getAbsolutePath() + "to 775");
            GISystemCall.ExecReturn retVal = GISystemCall.process("chmod 775 "
                    + file.getAbsolutePath(), null, null);
            if (!StringUtil.isNullOrEmpty(retVal.getErrorMessage())) {
                throw new PatchPlanUserException(
                        "UNABLE_TO_CHANGE_FILE_PERMISSION",
                        file.getAbsolutePath());
            }
        }
    }

    /**
     * Writes the stream from the <code>InputStream</code> to an
     * <code>OutputStream</code>. Closes both of the streams.
     * 
     * @param is
     *            The input stream.
     * @param os
     *            The output stream.
     */
    public static void writeStream(final InputStream is, final OutputStream os)
            throws IOException {
        try {
            // Copies in 1024-byte chunks until read returns -1.
            byte[] buff = new byte[1024];
            int bytesread = is.read(buff);

            while (bytesread != -1) {
                os.write(buff, 0, bytesread);
                bytesread = is.read(buff);
            }
        } finally {
            is.close();

            // System.out is left open so later console output still works. The input and any other
            // output stream are closed even when the copy throws.
            if (!os.equals(System.out)) {
                os.close();
            }
        }
    }

    /**
     * Reads the whole stream as text using the platform default charset, then closes it.
     */
    public static StringBuffer getContent(final InputStream is)
            throws IOException {
        final InputStreamReader isr = new InputStreamReader(is);
        final StringWriter sw = new StringWriter();

        // Read the file into the string writer.
        final char[] buff = new char[1024];
        int len = 0;

        try {
            while ((len = isr.read(buff, 0, buff.length)) != -1) {
                sw.write(buff, 0, len);
            }
        } finally {
            sw.close();
            isr.close();
        }

        // Returns the writer's backing buffer. Closing a StringWriter has no effect on its
        // contents.
        return sw.getBuffer();
    }

    /**
     * Copies the contents of one stream to another. Closes both input and
     * output streams.
     * 
     * @param is
     *            The input stream.
     * @param os
     *            The output stream.
     */
    public static void copyStream(InputStream is, OutputStream os)
            throws IOException {
        // Delegates to writeStream, so both streams end up closed.
        writeStream(is, os);
    }

    public static void copyFile(File in, File out) throws IOException {
        // FileOutputStream creates out, or truncates it if it already exists.
        copyStream(new FileInputStream(in), new FileOutputStream(out));
    }

    /**
     * A failed copy is logged and swallowed, and the caller gets no signal.
     */
    public static void tryCopyFile(File in, File out) {
        Logger logger = Logger.getLogger(IOUtils.class.getName());
        try {
            copyFile(in, out);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to copy file", e);
        }
    }
}
