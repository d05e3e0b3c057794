package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.opatch.system.db.automation.jaxb.Automation;
import oracle.opatch.system.db.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.db.automation.jaxb.DeploymentType;

/**
 * This is the XML root element. Children are written in propOrder order: targets, patches, phases,
 * then status; the plain strings and enums become attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "execution-plan", namespace = "http://oracle.com/schema/opatch/ExecutionPlan", propOrder = {
    "applyTarget",
    "applyPatch",
    "executionPhase",
    "status"
})
@XmlRootElement(name = "execution-plan")
public class ExecutionPlan 
  implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
     * The target(s) on which the patch is applied
     * 
     */
    @XmlElement(name = "apply-traget", required = true)
    protected List<Target> applyTarget;
    
    /**
     * The patch to be applied.
     * 
     */
    @XmlElement(name = "apply-patch", required = true)
    protected List<Patch> applyPatch ;
    
    /**
     * The execution phases.
     * 
     */
    @XmlElement(name = "execution-phase", required = true)
    protected List<ExecutionPhase> executionPhase;
    
    /**
     * Generating user
     * 
     */
    @XmlAttribute(name = "generating-user")
    protected String generatingUser;
    
    /**
     * The timestamp the plan is generated.
     *
     */
    @XmlAttribute(name = "generation-time")
    protected String generationTime;
    
    /**
     * The deployment type
     *
     */
    @XmlAttribute(name = "deployment-type")
    protected DeploymentType deploymentType;

    /**
     * The deployment sub-type
     *
     */
    @XmlAttribute(name = "deployment-sub-type")
    protected DeploymentSubType deploymentSubType;
    
    /**
     * The host on which the plan was generated
     * 
     */
    @XmlAttribute(name = "generation-host")
    protected String generationHost;    
    
    /**
     * The patch location
     * 
     */
    @XmlAttribute(name = "patch-location")
    protected String patchLocation;   
    // Automation is not written to XML. A plan built with the no-arg constructor or read back from
    // XML has a null automation, and there is no setter to supply one later.
    @XmlTransient
    protected Automation automation;
    
    // Status has no annotation but is still mapped under field access, as a status element placed
    // last by propOrder.
    protected String status;

    // The no-arg constructor is used when JAXB unmarshals a plan. It delegates with a null
    // automation.
    public ExecutionPlan() {
      this (null);
    }
    
    public ExecutionPlan(Automation auto) {
       this.automation = auto;
    }

    /**
     * Gets the value of the applyTarget property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the applyTarget property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApplyTarget().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Target }
     * 
     * 
     */
    public List<Target> getApplyTarget() {
        if (applyTarget == null) {
            // Created on first access, so this getter never returns null and callers can add to it
            // directly. An empty list writes no apply-traget elements.
            applyTarget = new ArrayList<Target>();
        }
        return this.applyTarget;
    }

    /**
     * Gets the value of the applyPatch property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the applyPatch property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApplyPatch().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Patch }
     * 
     * 
     */
    public List<Patch> getApplyPatch() {
        if (applyPatch == null) {
            // Created on first access, so callers never receive null.
            applyPatch = new ArrayList<Patch>();
        }
        return this.applyPatch;
    }

    /**
     * Gets the value of the executionPhase property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the executionPhase property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExecutionPhase().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExecutionPhase }
     * 
     * 
     */
    public List<ExecutionPhase> getExecutionPhase() {
        if (executionPhase == null) {
            // Created on first access. Phases added here are not given this plan by the list; the
            // phase constructor supplies it.
            executionPhase = new ArrayList<ExecutionPhase>();
        }
        return this.executionPhase;
    }

    /**
     * Gets the value of the generatingUser property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGeneratingUser() {
        return generatingUser;
    }

    /**
     * Sets the value of the generatingUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGeneratingUser(String value) {
        this.generatingUser = value;
    }

    /**
     * Gets the value of the generationTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGenerationTime() {
        return generationTime;
    }

    /**
     * Sets the value of the generationTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGenerationTime(String value) {
        this.generationTime = value;
    }

    /**
     * Gets the value of the deployment property.
     * 
     * @return
     *     possible object is
     *     {@link oracle.opatch.system.db.automation.jaxb.DeploymentType }
     *     
     */
    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    /**
     * Sets the value of the deployment property.
     * 
     * @param value
     *     allowed object is
     *     {@link oracle.opatch.system.db.automation.jaxb.DeploymentType }
     *     
     */
    public void setDeploymentType(oracle.opatch.system.db.automation.jaxb.DeploymentType value) {
        this.deploymentType = value;
    }

    /**
     * Gets the value of the deployment sub type property.
     * 
     * @return
     *     possible object is
     *     {@link oracle.opatch.system.db.automation.jaxb.DeploymentSubType }
     *     
     */
    public DeploymentSubType getDeploymentSubType() {
        return deploymentSubType;
    }

    /**
     * Sets the value of the deployment sub type property.
     * 
     * @param value
     *     allowed object is
     *     {@link oracle.opatch.system.db.automation.jaxb.DeploymentSubType }
     *     
     */
    public void setDeploymentSubType(oracle.opatch.system.db.automation.jaxb.DeploymentSubType value) {
        this.deploymentSubType = value;
    }

    /**
     * Gets the value of the generationHost property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGenerationHost() {
        return generationHost;
    }

    /**
     * Sets the value of the generationHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGenerationHost(String value) {
        this.generationHost = value;
    }

    /**
     * Gets the value of the patchLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatchLocation() {
        return patchLocation;
    }

    /**
     * Sets the value of the patchLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatchLocation(String value) {
        this.patchLocation = value;
    }

    public Automation getAutomation()
    {
      return this.automation;
    }
    
  
    // Counts the steps of every phase. For example, phases holding 3 and 2 steps give 5, and a
    // plan with no phases gives 0.
    public int getAllStepsCount() {
      int count = 0;
      for (ExecutionPhase ep: getExecutionPhase()) {
        // getExecutionStep() creates an empty step list for any phase that lacks one, so counting
        // can allocate lists but never sees null.
        count = count + ep.getExecutionStep().size();
      }
      return count;
    }

    /**
     * Prints a summary info for an execution plan
     */
    @Override
    public String toString()
    {
      // Any string conversion of a plan, such as logging or concatenation, runs PatchPlanUtils
      // over the whole plan.
      return PatchPlanUtils.getExecutionPlanInfo(this);
    }
    
    public void setStatus(String status)
    {
      this.status = status;
    }

    public String getStatus()
    {
      return status;
    }
}
