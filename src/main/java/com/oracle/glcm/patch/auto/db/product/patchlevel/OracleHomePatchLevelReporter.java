/*
 * Gathers the patch level of every home on a set of hosts and hands the combined map to a
 * PatchLevelReportingListener. For each host it builds a perl command running PatchLevelReport.pl
 * with the host's home list, an object file path and an inventory pointer. Local hosts run it at
 * once through GISystemCall and the object file is deserialized right away. Remote hosts each get
 * a RemoteCommandExecutor thread that reports back through notifyResult; these threads start only
 * after every host has been visited, and report joins them all.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.utils.remote.IRemoteCommandResult;
import com.oracle.glcm.patch.auto.db.utils.remote.RemoteCommandExecutor;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class OracleHomePatchLevelReporter implements IRemoteCommandResult
{
  /**
   * Counts successful remote results; matching remoteHandlers.size() marks the last one.
   */
  private int resultCount = 0;
  /**
   * Local results are stored before any thread starts; remote results are stored inside the
   * synchronized notifyResult.
   */
  private Map<Host, OracleHomePatchLevel> patchLevelsOnHost = new HashMap<Host, OracleHomePatchLevel>();
  private PatchLevelReportingListener reportingListener = null;
  private List<Thread> remoteHandlers = new ArrayList<Thread>();
  /**
   * Set as a side effect of prepareArguments, so it holds the path computed for the host most
   * recently turned into a command.
   */
  private String objectLoc = null;
  private Logger logger =
    Logger.getLogger(OracleHomePatchLevelReporter.class.getName());

  public void report(List<Host> hosts, Map<String, String> libPath,PatchLevelReportingListener reportingListener  ) throws OPatchAutoException
  {
    this.reportingListener = reportingListener;
    RemoteCommandExecutor remoteHandler;
    GISystemCall.ExecReturn ret = null;
    Iterator<Host> itr = hosts.iterator();
    while (itr.hasNext())
    {
      Host host = itr.next();
      // libPath is keyed by host name and gives the directory above perl/bin; this call also sets
      // objectLoc, which the lines below read.
      String command = getCommandToExecute(host, libPath.get(host.getHost()));
      if (host.isRemote())
      {
        // The thread is only created here and is started after the loop.
        remoteHandler = new RemoteCommandExecutor(command, objectLoc, host, this);
        Thread t = new Thread(remoteHandler);
        remoteHandlers.add(t);
      }
      else
      {
        // Runs the command as the host's user and waits for it; a failure ends report at once,
        // before any remote thread starts.
        ret = GISystemCall.process(command,host.getUsername(), host.getPassword());
        if (!ret.isOK())
        {
             throw new OPatchAutoException("Failed to get patch information"+ ret.getErrorMessage(), new Object[0]);
        }
        else {
          try
          {
            // Reads the object the command wrote at objectLoc and stores it under this Host.
            FileInputStream fileIn = new FileInputStream(objectLoc);
             ObjectInputStream in = new ObjectInputStream(fileIn);
             OracleHomePatchLevel e = (OracleHomePatchLevel) in.readObject();
            patchLevelsOnHost.put(host, e);
              logger.info("patchLevelsOnHost: "+patchLevelsOnHost);
            in.close();
            fileIn.close();
          } catch (IOException e) 
          {
            throw new OPatchAutoException(e);
          } catch (ClassNotFoundException e)
          {
            throw new OPatchAutoException(e);
          }
        }
      }
    }

    // Run all remote handlers once every host has been visited
    for (Thread t:remoteHandlers){
      // Starting every thread before joining any lets remote hosts run in parallel.
      t.start();
    }
    
    for (Thread t:remoteHandlers){
      try
      {
        // An interrupted join is logged and the next thread is joined, so report can return before
        // that thread has finished.
        t.join();
      }
      catch (InterruptedException e)
      {
        logger.warning("InterruptedException: "+e.getMessage());
      }
    }
    // With remote hosts, notifyResult notifies the listener instead.
    if (remoteHandlers.isEmpty()) {
      reportingListener.notifyResult(PatchLevelReportingListener.SUCCESS, null, patchLevelsOnHost);
    }
  }

  /**
   * Synchronized because remote threads call it concurrently, so resultCount and the map change
   * under this object's lock.
   */
  @Override
  public synchronized void notifyResult(int resultID, String resultMsg, Host host, Home home, Thread executedThread, Object payload)
  {
   // The first failure forwards its message with the map gathered so far, then clears
   // reportingListener so later failures are not forwarded.
   if (resultID == FAILED){
     if (reportingListener != null)
     {
       reportingListener.notifyResult(PatchLevelReportingListener.FAILED, resultMsg, patchLevelsOnHost);
     }
     reportingListener = null;
   }else {
     // With three remote hosts, the third success makes resultCount 3, equal to
     // remoteHandlers.size(), and only then is the full map passed on with that call's resultID
     // and message.
     resultCount++;
     if (resultCount <= remoteHandlers.size())
     {
       patchLevelsOnHost.put(host, (OracleHomePatchLevel)payload);
     }
     if (resultCount == remoteHandlers.size())
     {
       reportingListener.notifyResult(resultID, resultMsg, patchLevelsOnHost);
     }
   }
}

  /**
   * Only the first home of the host supplies the script path; with perlPath /p and home /u01/a the
   * command starts "/p/perl/bin/perl /u01/a/OPatch/auto/database/bin/PatchLevelReport.pl". A host
   * with no homes yields a null command.
   */
  private String getCommandToExecute(Host host, String perlPath)
  {
    String OH_Path = null;
    Iterator<Home> itr = host.getHomes().iterator();
    String command = null;
    if (itr.hasNext())
    {
      OH_Path = itr.next().getLocation();
      command = perlPath + "/perl/bin/perl " + OH_Path + File.separator +
                        "OPatch" + File.separator + "auto" + File.separator +
                        "database"+File.separator + "bin" + File.separator + 
                        "PatchLevelReport.pl"+" " + prepareArguments(host);
    }
    logger.info("command: "+command);
    return command;
  }

  /**
   * Joins every home with commas, so homes /u01/a and /u01/b give "-OHLIST=/u01/a,/u01/b
   * -OBJECTLOC=... -INVPTRLOC=...". The object path and inventory pointer come from a home with
   * the CRS product type; with several such homes the last wins, and with none objectLoc keeps its
   * previous value and invPtrLoc stays empty.
   */
  private String prepareArguments(Host host)
  {
    StringBuilder sb = new StringBuilder();
    String invPtrLoc = "";
    sb.append("-OHLIST=");
    Iterator<Home> itr = host.getHomes().iterator();
    String ohList = "";
    while(itr.hasNext())
    {
      Home home = itr.next();
      Set<ProductType> productTypes = home.getProductTypes();
      Iterator<ProductType> productTypeItr = productTypes.iterator();
      while (productTypeItr.hasNext())
      {
        ProductType productType = productTypeItr.next();
        String type = productType.getType();
        if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
        {
          // For a CRS home /u01/grid this gives
          // /u01/grid/cfgtoollogs/opatchautodb/homePatchLevel.obj.
          objectLoc = home.getLocation() + File.separator + "cfgtoollogs" +
                          File.separator + "opatchautodb" + File.separator +
                          "homePatchLevel.obj";
          invPtrLoc = home.getInvPtrLoc();
          // The break leaves only the product-type loop; the home is still added to the list
          // below.
          break;
        }
      }
      ohList = ohList + home.getLocation();
      ohList = ohList +",";
    }
    // Drops the trailing comma left after the last home.
    if (ohList.endsWith(","))
    {
      ohList = ohList.substring(0,ohList.lastIndexOf(","));
    }
    sb.append(ohList);
    sb.append(" ");
    sb.append("-OBJECTLOC=");
    sb.append(objectLoc);
    sb.append(" ");
    sb.append("-INVPTRLOC=");
    sb.append(invPtrLoc);
    return sb.toString();
  }
  

}
