/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.credential.ValueHolder: carries the wallet password to a remote action (inside the container). */
package com.oracle.glcm.patch.auto.credential;

import java.io.Serializable;

public class ValueHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  private final char[] value;

  public ValueHolder(char[] value) {
    this.value = value;
  }

  public char[] getValue() {
    return value;
  }
}
