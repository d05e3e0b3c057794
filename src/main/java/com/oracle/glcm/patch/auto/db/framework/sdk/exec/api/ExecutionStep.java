package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Readme;
import oracle.opatch.system.db.automation.jaxb.SqlCommand;

/**
 * Elements are written in propOrder order: command, host, user, status. The command list and
 * status are mapped by field access even without annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "execution-step", namespace = "http://oracle.com/schema/opatch/ExecutionPlan", propOrder = {
    "command",
    "host",
    "user",
    "status"
})
public class ExecutionStep 
    implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
     * An execution step may be compose of a number of commands
     * to be executed across hosts and targets.
     * 
     */
    protected List<Command> command;
    
    // Step properties are not written to XML. They are null after unmarshalling or the no-arg
    // constructor, yet getRunsOnOracleHome and getActsOnTarget dereference them.
    @XmlTransient
    private CommandContext stepProperties;
    
    // Being transient keeps the logger out of JAXB field mapping and Java serialization. Field
    // initializers do not run on deserialization, so a deserialized step holds null here.
    transient Logger logger = Logger.getLogger(ExecutionStep.class.getName());
    
    /**
     * Host object where the execution step is run from
     * 
     */
    @XmlElement
    Host host;
    
    /**
     * The OS user that will execute the steps
     * 
     */
    @XmlElement
    User user;
    
    /**
     * The plan to which the step belong
     */
     @XmlTransient
    private ExecutionPlan executionPlan;
    
    // The action is not in XML and is only set by the ActionType constructor. getReadme depends on
    // it.
    @XmlTransient
    private ActionType action;
    
    // The annotation sits before the doc comment but still applies to the field below, so the flag
    // is not written to XML.
    @XmlTransient
    /**
     * Flag to mark if the credentials are required
     */
    private boolean credentialsRequired;
    
    private String status;
    
    public boolean isCredentialRequired() {
        return credentialsRequired;
    }
    
    public void setCredentialRequired(boolean crednetialsRequired) {
        this.credentialsRequired = crednetialsRequired;
    }

    public ExecutionStep(ActionType automationAction)
    {
       this.action = automationAction;
    }
    
    // The no-arg constructor is used by JAXB and leaves the action null.
    public ExecutionStep()
    {
    }
    
    public ActionType getAutomationAction()
    {
      return this.action;
    }
    
    
    /**
     * Gets the value of the command property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the command property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCommand().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExecutionStep.Command }
     * 
     * 
     */
    public List<Command> getCommand() {
        if (command == null) {
            command = new ArrayList<Command>();
        }
        return this.command;
    }

    public Readme getReadme() {
      // This needs a step built with an ActionType; with a null action it throws
      // NullPointerException.
      return this.action.getReadme();
    }
    

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link User }
     *     
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link User }
     *     
     */
    public void setUser(User value) {
        this.user = value;
    }

  /**
   * Gets the value of the stepProperties property.
   *
   * @return
   *     possible object is
   *     {@link CommandContext }
   *
   */
  public CommandContext getStepProperties() {
      return stepProperties;
  }

  /**
   * Sets the value of the stepProperties property.
   *
   * @param value
   *     allowed object is
   *     {@link CommandContext }
   *
   */
  public void setStepProperties(CommandContext value) {
      this.stepProperties = value;
  }


    public Host getHost() {
        return host;

    }
    
    public void setHost(Host host) {
        this.host = host;
    }
    

    public void setExecutionPlan(ExecutionPlan executionPlan)
    {
      this.executionPlan = executionPlan;
    }

    public ExecutionPlan getExecutionPlan()
    {
      return executionPlan;
    }

  /**
   * Find the home where the step is running from.
   *
   * @return Returns the home where the execution step is running from. Returns null if no such {@link OracleHome} found in the context.
   */
  public OracleHome getRunsOnOracleHome () {

    // Returns the first Oracle home, in the context's order, whose host list contains a host equal
    // to this step's host. Returns null when none matches.
    OracleHome run_on_oh = null;

    // The step properties must be set; only PatchPlanInternalException is handled here.
    try {
        List<OracleHome> ohs = this.stepProperties.getTargets(OracleHome.class);
        // The labeled break leaves both loops at the first match, so later homes on the same host
        // are never chosen.
        searchloop:
        for (OracleHome oh: ohs) {
            for (Host host: oh.getHosts()) {
                if (host.equals(getHost())) {
                    run_on_oh = oh;
                    break searchloop;
                }
            }
        }
    } catch (PatchPlanInternalException e) {
        // A context without Oracle home targets is treated as no match, so the method returns null
        // rather than failing.
        logger.info("Oracle Home object type not found in the context. Returning null.: " + e);
    }

    return run_on_oh;

  }
  
    /**
     * Return the target on which the step is acting on.
     * Target is the primary target
     */
    public AbstractBaseTarget getActsOnTarget() {
      
      // This needs step properties to be set first; the primary target comes from that context.
      return stepProperties.getPrimaryTarget();
       
    }
  
  public void setStatus(String status)
  {
    this.status = status;
  }

  public String getStatus()
  {
    return status;
  }
    
    /**
     * A command to be executed by the execution tool
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class, extending {@link String}.
     * 
     * <pre>
     * &lt;simpleType>
     *   &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *   &lt;/extension>
     * &lt;/simpleType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Command 
      implements Serializable
    {
      
      private static final long serialVersionUID = 1L;

      /**
       * The command string becomes the element text, while type is written as an attribute.
       */
      @XmlValue
      private String value;

      /**
       * The type attribute is written and read as the constant's name, such as SQL.
       */
      @XmlEnum
      public enum CommandType {
        /**
         * SHELL's empty prompt string is never used; its prompt comes from the step's user.
         */
        SHELL(""),
        SQL("SQLPLUS"),
        DGMGRL("DGMGRL"),
        DOS("dos");

        private String prompt;

        CommandType(String prompt) {
          this.prompt = prompt;
        }

        public String getPrompt (ExecutionStep step) {
          assert step!=null;
          // The step must have a user. The user root gets "#" and any other user gets "$". The
          // assert is only checked when assertions are enabled.
          String shellPrompt = "root".equals(step.getUser().getValue())?"#":"$";
          switch(this) {
            case SHELL:
              return shellPrompt;
            case SQL:
              // This gives "SQLPLUS>" for SQL and "DGMGRL>" for DGMGRL.
              return this.prompt + ">";
            case DGMGRL:
              return this.prompt + ">";
            case DOS:
              // The stored "dos" string is ignored here. For example, user oracle gives
              // C:\Users\oracle>.
              return "C:\\Users\\" + step.getUser().getValue() + ">";
            // No current constant reaches the default branch; it falls back to the shell prompt.
            default: return shellPrompt;
          }
        }

        /**
         * This is true for every type except SHELL.
         */
        public boolean isNonShellPrompt () {
          if (!SHELL.equals(this)) {
            return true;
          } else {
            return false;
          }
        }
      }

        
        /**
         * Type of command
         * 
         */
        @XmlAttribute(name = "type")
        protected CommandType type = CommandType.SHELL;
        
        /**
         * The fatal error is kept only in memory and is not written to XML.
         */
        @XmlTransient
        protected SqlCommand.ErrorHandling.FatalError errorMessage;

        /**
         * The no-arg constructor leaves value null and type SHELL.
         */
        public Command ()
        {
        }
        
        /**
         * Type keeps its SHELL default.
         */
        public Command (String value)
        {
          this.value = value;
        }
        public Command (String value, CommandType type)
        {
          this.value = value;
          this.type = type;
        }
        
        public CommandType getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link ExecutionStep.Command.CommandType }
         *     
         */
        public void setType(CommandType value) {
            this.type = value;
        }

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * The command to be expected for the execution tool to provide a meaningful error.
         * 
         * @return
         *     possible object is
         *     {@link SqlCommand.ErrorHandling.FatalError }
         *     
         */
        public SqlCommand.ErrorHandling.FatalError getErrorMessage() {
            return errorMessage;
        }

        /**
         * Sets the value of the errorMessage property.
         * 
         * @param value
         *     allowed object is
         *     {@link SqlCommand.ErrorHandling.FatalError }
         *     
         */
        public void setErrorMessage(SqlCommand.ErrorHandling.FatalError value) {
            this.errorMessage = value;
        }

    }
}
