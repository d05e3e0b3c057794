package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "execution-phase", namespace = "http://oracle.com/schema/opatch/ExecutionPlan", propOrder = {
    "executionStep",
    "status"
})

public class ExecutionPhase 
  implements Serializable
{

  private static final long serialVersionUID = 1L;

    @XmlElement(name = "execution-step", required = true)
    protected List<ExecutionStep> executionStep;
    
    @XmlTransient
    protected PatchingPhase automationPatchingPhase;
    
    // PRE_PATCH and UP are what the no-arg constructor leaves in place, including for phases
    // created by unmarshalling.
    @XmlTransient
    protected PhaseType phaseType = PhaseType.PRE_PATCH;
    
    @XmlTransient
    protected ServiceStatus serviceStatus = ServiceStatus.UP;

    // Steps added later take their plan from this field, so a phase made with the no-arg
    // constructor hands them a null plan.
    @XmlTransient
    private ExecutionPlan executionPlan;
    private String status;
    
    public ExecutionPhase ()
    {
      
    }
    
    public ExecutionPhase (PatchingPhase automationPhase, 
                           PhaseType phaseType, 
                           ServiceStatus downtimeType, 
                           ExecutionPlan plan)
    {
        // The plan is required here because every step added through getExecutionStep() is stamped
        // with it.
        if (plan==null) {
            throw new IllegalArgumentException("Plan cannot be null!");
        }
        this.automationPatchingPhase = automationPhase;
        this.executionPlan = plan;
        this.phaseType = phaseType;
        // The downtimeType argument is stored as the phase's service status.
        this.serviceStatus = downtimeType;
    }
    
    /**
     * Gets the value of the executionStep property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the executionStep property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExecutionStep().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExecutionStep }
     * 
     * 
     */
    public List<ExecutionStep> getExecutionStep() {
        if (executionStep == null) {
            // The list is created lazily as MyList so that steps added through this accessor get
            // this phase's plan.
            executionStep = new MyList<>();
        }
        return this.executionStep;
    }

    public ExecutionPlan getExecutionPlan() {
        return executionPlan;
    }
    
    public void setPhaseType(PhaseType phaseType) {
        this.phaseType = phaseType;
    }

    public PhaseType getPhaseType() {
        return phaseType;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }
    
    public void setAutomationPatchingPhase(PatchingPhase automationPatchingPhase) {
        this.automationPatchingPhase = automationPatchingPhase;
    }

    public PatchingPhase getAutomationPatchingPhase() {
        return automationPatchingPhase;
    }

    
    /**
     * Phase type description.
     * 
     */
    public enum PhaseType {
        ANALYSIS
        ,PRE_PATCH
        ,PATCH
        ,POST_PATCH
        ,POST_PATCH_GI
        ,POST_PATCH_RAC
    }

  // Only add and addAll stamp the plan. It is read from the enclosing phase at insertion time, so
  // later changes to the phase's plan do not reach steps already in the list.
  class MyList<E extends ExecutionStep> extends ArrayList<E> {

    @Override
    public boolean add(E e) {
      e.setExecutionPlan(executionPlan); //set the plan always
      return super.add(e);
    }

    @Override
    public void add(int index, E element) {
      element.setExecutionPlan(executionPlan); //set the plan always
      super.add(index, element);
    }
    
    @Override
    public boolean addAll(Collection<? extends E> c) {
      
      // Every element is stamped before any is inserted, so a failing insert can still leave
      // earlier elements pointing at this plan.
      for (E e: c) {
        e.setExecutionPlan(executionPlan);
      }
      
      return super.addAll(c);
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
      
      for (E e: c) {
        e.setExecutionPlan(executionPlan);
      }
      
      return super.addAll(index, c);
    }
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
