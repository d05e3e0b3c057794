/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.PatchActionResult: the status of an action (success unless said otherwise), its exception, details and data. */
package com.oracle.glcm.patch.auto.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatchActionResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final PatchActionStatus status;
  private final Throwable exception;
  private List<String> details;
  private PatchActionResultData resultData;

  public PatchActionResult() {
    this(PatchActionStatus.success);
  }

  public PatchActionResult(PatchActionStatus status) {
    this.status = status;
    this.exception = null;
  }

  /** A failure caused by t. */
  public PatchActionResult(Throwable t) {
    this.status = PatchActionStatus.failure;
    this.exception = t;
  }

  public PatchActionStatus getStatus() {
    return status;
  }

  public boolean isSuccess() {
    return status == PatchActionStatus.success;
  }

  public boolean isFailure() {
    return status == PatchActionStatus.failure;
  }

  public boolean hasException() {
    return exception != null;
  }

  public Throwable getException() {
    return exception;
  }

  public List<String> getDetailsList() {
    return details;
  }

  public void setDetails(List<String> details) {
    this.details = details != null ? new ArrayList<String>(details) : null;
  }

  public void setResultData(PatchActionResultData resultData) {
    this.resultData = resultData;
  }

  /** The result data when it is of that class, else null. */
  public <T extends PatchActionResultData> T getTypedResultData(Class<T> type) {
    return type.isInstance(resultData) ? type.cast(resultData) : null;
  }
}
