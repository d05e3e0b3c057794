/* Stand-in for Oracle Universal Installer's oracle.sysman.oii.oiix.OiixFileOps: file operations; chown sets the owning
   user and group of one file (as `chown owner:group path` does), failing with an IOException. */
package oracle.sysman.oii.oiix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;

public class OiixFileOps {

  public static void chown(String path, String owner, String group) throws IOException {
    Path p = Paths.get(path);
    UserPrincipalLookupService lookup = p.getFileSystem().getUserPrincipalLookupService();
    if (owner != null && owner.length() > 0) {
      Files.setOwner(p, lookup.lookupPrincipalByName(owner));
    }
    if (group != null && group.length() > 0) {
      PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class);
      if (view == null) {
        throw new IOException("Cannot set the group of " + path + " on this file system");
      }
      view.setGroup(lookup.lookupPrincipalByGroupName(group));
    }
  }
}
