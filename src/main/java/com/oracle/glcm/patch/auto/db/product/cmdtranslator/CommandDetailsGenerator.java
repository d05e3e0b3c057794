/*
 * Builds the JAXB patch-automation objects (patching phases and actions) from loosely typed
 * inputs. generateActionType first calls createActionType to get the concrete subclass for the
 * requested kind. It then fills the fields every action shares and adds content specific to that
 * kind. Values come out of a HashMap keyed by ActionTypeParams and are cast to the type each
 * setter expects, so the caller must store the right value type under each key.
 * generatePatchingPhase separately pairs a phase type with a service status.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.ApplySqlAction;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.ManualAction;
import oracle.opatch.system.db.automation.jaxb.OpatchAction;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.Readme;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.SqlCommand;
import oracle.opatch.system.db.automation.jaxb.Stripe;
import oracle.opatch.system.db.automation.jaxb.UserMessage;

public class CommandDetailsGenerator {
    // Placeholder values meaning the corresponding element is left unset
    public static final String NO_PARAM_NAME = "no name";
    public static final String NO_COMMAND = "no command";
    public static final String NO_ERROR = "no error";

    /**
     * Keys into the argument map of generateActionType; COMMAND_DETAILS, COMMAND_TAG,
     * OPATCHACTION_PARAMETER, DEPENDENCY_TYPE, the SQL_ACTION keys and MANUAL_ACTION_MSG_PROMPT
     * are read only for their matching action kind, the rest for every kind.
     */
    public static enum ActionTypeParams {
        TYPE,
        RUN_AS,
        SERVICE_STATUS,
        ACTS_ON,
        ACTS_ON_CLONE,
        DEPENDENCY_TYPE,
        STRIPE_NAME,
        STRIPE_TARGETHOME,
        STRIPE_HOMETYPE,
        COMMAND_DETAILS,
        COMMAND_TAG,
        OPATCHACTION_PARAMETER,
        SQL_ACTION_CONNECT_AS,
        SQL_ACTION_COMMANDS,
        TAG,
        README_TITLE_KEY,
        README_MSG_KEY,
        MANUAL_ACTION_MSG_PROMPT
    }

    /**
     * Selects which concrete ActionType subclass createActionType instantiates and which
     * kind-specific block generateActionType runs.
     */
    public static enum ActionTypes {COMMAND_ACTION, LIFECYCLE_ACTION, OPATCH_ACTION, APPLY_SQL_ACTION, MANUAL_ACTION}

    public static PatchingPhase generatePatchingPhase(PhaseType phaseType, ServiceStatus status) {
        PatchingPhase phase = new PatchingPhase();
        phase.setPhaseType(phaseType);
        phase.setServiceStatus(status);
        return phase;
    }


    /**
     * An absent key passes null to its setter, while a value of the wrong type under a key throws
     * ClassCastException at its cast.
     */
    public static ActionType generateActionType(ActionTypes actionTypes, HashMap<ActionTypeParams, Object> argList) {
        ActionType actionType = createActionType(actionTypes);
        actionType.setType((String) argList.get(ActionTypeParams.TYPE));
        actionType.setRunAs((String) argList.get(ActionTypeParams.RUN_AS));
        actionType.setServiceStatus((ServiceStatus) argList.get(ActionTypeParams.SERVICE_STATUS));
        // A stripe is attached only when STRIPE_NAME is present; otherwise getStripe returns null
        // and target home and home type are ignored.
        actionType.setStripe(getStripe((String) argList.get(ActionTypeParams.STRIPE_NAME),
                (String) argList.get(ActionTypeParams.STRIPE_TARGETHOME),
                (String) argList.get(ActionTypeParams.STRIPE_HOMETYPE)));
        actionType.setActsOn((String) argList.get(ActionTypeParams.ACTS_ON));
        actionType.setActsOnClone((Boolean) argList.get(ActionTypeParams.ACTS_ON_CLONE));
        actionType.setTag((String) argList.get(ActionTypeParams.TAG));
        // A readme is always attached, even when both readme keys are absent, in which case its
        // title and message carry null property keys.
        UserMessage titleKey = new UserMessage();
        titleKey.setPropertyKey((String) argList.get(ActionTypeParams.README_TITLE_KEY));
        UserMessage msgKey = new UserMessage();
        msgKey.setPropertyKey((String) argList.get(ActionTypeParams.README_MSG_KEY));
        Readme readMe = new Readme();
        readMe.setTitle(titleKey);
        readMe.setMessage(msgKey);
        actionType.setReadme(readMe);

        if (actionTypes == ActionTypes.COMMAND_ACTION) {
            // COMMAND_DETAILS maps each command source to its parameter list, and each entry
            // becomes one Command on the action.
            List<Command> commandList = getCommand((Map<String, List<String>>) argList.get(ActionTypeParams.COMMAND_DETAILS));
            if (commandList != null) {
                for (Command command : commandList) {
                    ((CommandAction) actionType).getCommand().add(command);
                }
            }
            ((CommandAction) actionType).setTag((String) argList.get(ActionTypeParams.COMMAND_TAG));
        }
        if (actionTypes == ActionTypes.OPATCH_ACTION) {
            Map<String, String> opatchActionParam = (Map<String, String>) argList.get(ActionTypeParams.OPATCHACTION_PARAMETER);
            // A null or empty map adds no parameters; otherwise parameters are appended in the
            // map's iteration order, so an unordered map gives an unpredictable parameter order.
            if (opatchActionParam != null && opatchActionParam.size() > 0) {
                for (Map.Entry<String, String> entry : opatchActionParam.entrySet()) {
                    OpatchAction.Parameter param = new OpatchAction.Parameter();
                    // An entry keyed by NO_PARAM_NAME yields a value-only parameter, e.g. {"no
                    // name" -> "-local"} adds a parameter with value "-local" and no name; a null
                    // key would throw NullPointerException here.
                    if (!entry.getKey().equals(NO_PARAM_NAME)) {
                        param.setName(entry.getKey());

                    }
                    param.setValue(entry.getValue());
                    ((OpatchAction) actionType).getParameter().add(param);
                }
            }
        }
        if (actionTypes == ActionTypes.LIFECYCLE_ACTION) {
            // Each string becomes one Dependency whose type is that string, kept in list order.
            List<String> dependency_Type_List = (List<String>) argList.get(ActionTypeParams.DEPENDENCY_TYPE);
            if (dependency_Type_List != null) {
                for (String depType : dependency_Type_List) {
                    LifecycleAction.Dependency dep = new LifecycleAction.Dependency();
                    dep.setType(depType);
                    ((LifecycleAction) actionType).getDependency().add(dep);
                }
            }
        }
        if (actionTypes == ActionTypes.APPLY_SQL_ACTION) {
            ((ApplySqlAction) actionType).setConnectAs((String) argList.get(ActionTypeParams.SQL_ACTION_CONNECT_AS));
            List<SQLCommandModel> sqlCommandList = (List<SQLCommandModel>) argList.get(ActionTypeParams.SQL_ACTION_COMMANDS);
            if (sqlCommandList != null) {
                for (SQLCommandModel commandModel : sqlCommandList) {
                    SqlCommand sqlCommand = new SqlCommand();
                    // getCommand must not return null because equals is called on it; the
                    // NO_COMMAND placeholder adds an SqlCommand with no command text.
                    if (!commandModel.getCommand().equals(NO_COMMAND)) {
                        sqlCommand.setCommand(commandModel.getCommand());
                    }
                    String errorType = commandModel.getErrorType();
                    // Error handling is attached only when an error type is given and is not
                    // NO_ERROR; the error message is stored as a property key on the fatal error.
                    if (errorType != null && !errorType.equals(NO_ERROR)) {
                        SqlCommand.ErrorHandling errorHandling = new SqlCommand.ErrorHandling();
                        SqlCommand.ErrorHandling.FatalError error = new SqlCommand.ErrorHandling.FatalError();
                        error.setType(errorType);
                        UserMessage msg = new UserMessage();
                        msg.setPropertyKey(commandModel.getErrorMsg());
                        error.setMessage(msg);
                        errorHandling.setFatalError(error);
                        sqlCommand.setErrorHandling(errorHandling);
                    }
                    ((ApplySqlAction) actionType).getSqlCommand().add(sqlCommand);
                }
            }
        }
        if (actionTypes == ActionTypes.MANUAL_ACTION) {
            ((ManualAction) actionType).setMessagePrompt((String) argList.get(ActionTypeParams.MANUAL_ACTION_MSG_PROMPT));
        }
        return actionType;
    }

    /**
     * The switch covers all five ActionTypes constants, so any non-null argument yields a non-null
     * instance; a null argument throws NullPointerException at the switch.
     */
    public static ActionType createActionType(ActionTypes type) {
        Object o = null;
        switch (type) {
            case COMMAND_ACTION:
                o = new CommandAction();
                break;
            case OPATCH_ACTION:
                o = new OpatchAction();
                break;
            case LIFECYCLE_ACTION:
                o = new LifecycleAction();
                break;
            case APPLY_SQL_ACTION:
                o = new ApplySqlAction();
                break;
            case MANUAL_ACTION:
                o = new ManualAction();
                break;
        }

        return (ActionType) o;

    }

    /**
     * The name alone decides whether a stripe exists; target home and home type may be null on a
     * returned stripe.
     */
    public static Stripe getStripe(String name, String targetHome, String homeType) {
        Stripe stripe = null;
        if (name != null) {
            stripe = new Stripe();
            stripe.setName(name);
            stripe.setTargetHome(targetHome);
            stripe.setHomeType(homeType);
        }
        return stripe;
    }

    /**
     * Returns an empty list, never null, when the map is null; each entry's key becomes the
     * command source, and a null or empty parameter list gives a command with no parameters.
     */
    private static List<Command> getCommand(Map<String, List<String>> commandDetails) {
        List<Command> commandList = new ArrayList<Command>();
        if (commandDetails != null) {
            for (Map.Entry<String, List<String>> entry : commandDetails.entrySet()) {
                Command command = new Command();
                Command.Source source = new Command.Source();
                source.setValue(entry.getKey());
                command.setSource(source);
                List<String> paramList = entry.getValue();
                if (paramList != null && paramList.size() > 0) {
                    for (String params : paramList) {
                        command.getParameter().add(params);
                    }
                }
                commandList.add(command);
            }
        }
        return commandList;
    }
}
