package com.oracle.glcm.patch.auto.db.integration.model.productsupport.patch;

/**
 *<p>
 * This class implements exception handling for errors occuring
 * during the initialization of patch information in 
 * {@link com.oracle.glcm.patch.auto.db.integration.model.productsupport.patch.PatchInformationInitializer}
 *</p>
 */
public class PatchCollectionException extends Exception
{

  private static final long serialVersionUID = 1L;

  String                    errorMsg         = "";

  public PatchCollectionException(String msg)
  {
    super(msg);
    errorMsg = msg;
  }

  public PatchCollectionException(Throwable th)
  {
    super(th);
  }

  public PatchCollectionException(String msg, Throwable th)
  {
    super(msg, th);
    errorMsg = msg;
  }

}
