/*
 * Produces shell commands that relink each cloned Oracle home with the ipc_rds target, but only
 * when the original home's skgxpinfo reports rds. The clones of the context's first Oracle home
 * come from the planner's make-clone-home object, cast to CRSMakeCloneHome. Each clone gets a pair
 * of commands. Builder creates the command for actions typed RelinkBinary.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cookies.CRSMakeCloneHome;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class RelinkBinary extends SimpleShellCommand {
  public RelinkBinary(ActionType automationAction) {
    super(automationAction);
  }

  @Override
  public List<String> getShellCommands(CommandContext context) {
    List<String> cmds = new ArrayList<String>();
    OracleHome oh = context.getFirstTarget(OracleHome.class);
    CRSMakeCloneHome makeCloneHome = (CRSMakeCloneHome) PatchPlanner.getInstance().getMakeCloneHome();
    List<OracleHome> clones = makeCloneHome.getHomeClone(oh);
    for (OracleHome clone : clones) {
      // Captures skgxpinfo output from the original home, not the clone, into ORIG_PROTO. The next
      // command tests that variable, so the pair must stay in this order.
      String cmd =
        "ORIG_PROTO=$(" +
        oh.getPath() + "/bin/skgxpinfo)";
      cmds.add(cmd);

      // Example: clone /u02/c1 gives "if [ $ORIG_PROTO == 'rds' ]; then cd /u02/c1/rdbms/lib;
      // ORACLE_HOME=/u02/c1 make -f ins_rdbms.mk ipc_rds ioracle; fi".
      cmd = new StringBuilder().append("if [ $ORIG_PROTO == 'rds' ]; then cd ").append(clone.getPath())
          .append("/rdbms/lib; ").append("ORACLE_HOME=").append(clone.getPath()).append(" make -f ins_rdbms.mk ipc_rds ioracle; fi").toString();
      cmds.add(cmd);
    }
    // A home with no clones yields an empty list.
    return cmds;
  }

  public static class Builder implements CommandBuilder {
    @Override
    public Command getCommand(ActionType actionType, Strategy strategy) {
      if (actionType instanceof CommandAction
          && ((actionType.getType()).equals(DBCommandActionType.RelinkBinary.toString())))
        return new RelinkBinary(actionType);
      return null;
    }
  }
}
