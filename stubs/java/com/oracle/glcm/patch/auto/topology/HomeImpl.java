/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.HomeImpl: a home as the topology builders fill it in. */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HomeImpl implements Home, Serializable {

  private static final long serialVersionUID = 1L;

  private String location;
  private String invPtrLoc;
  private Host host;
  private Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
  private List<Home> sharedHomeList = new ArrayList<Home>();

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getInvPtrLoc() {
    return invPtrLoc;
  }

  public void setInvPtrLoc(String invPtrLoc) {
    this.invPtrLoc = invPtrLoc;
  }

  public Host getHost() {
    return host;
  }

  public void setHost(Host host) {
    this.host = host;
  }

  public Set<ProductType> getProductTypes() {
    return productTypes;
  }

  public void setProductTypes(Set<ProductType> productTypes) {
    this.productTypes = productTypes != null ? productTypes : new LinkedHashSet<ProductType>();
  }

  public void addProductType(ProductType productType) {
    productTypes.add(productType);
  }

  /** The same home as seen from the other hosts. */
  public List<Home> getSharedHomeList() {
    return sharedHomeList;
  }

  public void setSharedHomeList(List<Home> sharedHomeList) {
    this.sharedHomeList = sharedHomeList != null ? sharedHomeList : new ArrayList<Home>();
  }

  public boolean isSharedHome() {
    return !sharedHomeList.isEmpty();
  }

  /** A new home with the same location, inventory pointer, host, product types and shared homes. */
  public Home getShallowCopy() {
    HomeImpl copy = new HomeImpl();
    copy.location = location;
    copy.invPtrLoc = invPtrLoc;
    copy.host = host;
    copy.productTypes = new LinkedHashSet<ProductType>(productTypes);
    copy.sharedHomeList = new ArrayList<Home>(sharedHomeList);
    return copy;
  }

  public String toString() {
    return location + " " + productTypes;
  }
}
