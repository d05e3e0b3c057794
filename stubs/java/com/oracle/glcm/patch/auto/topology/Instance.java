/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.Instance: a running product instance (no stand-in product type is recognised by instances). */
package com.oracle.glcm.patch.auto.topology;

public interface Instance {
}
