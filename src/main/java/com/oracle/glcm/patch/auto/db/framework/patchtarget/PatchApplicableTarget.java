package com.oracle.glcm.patch.auto.db.framework.patchtarget;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A patch target (host, Oracle home, target type) as the key of the stores of per-target patch lists.
 * Two targets are equal when they name the same home on the same host: the type is not compared, a host name
 * with or without its domain and a home with or without a trailing separator are the same, since targets are
 * stored from the topology (with their type, full host name) and looked up from the system model (short name).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patch-applicable-target", propOrder = {"host", "home", "targetType"})
public class PatchApplicableTarget {
  @XmlElement(name = "host")
  private String host;
  @XmlElement(name = "home")
  private String home;
  @XmlElement(name = "target-type")
  private String targetType;

  public void setHost(String host) {
    this.host = host;
  }

  public void setHome(String home) {
    this.home = home;
  }

  public String getTargetType() {
    return targetType;
  }

  public void setTargetType(String targetType) {
    this.targetType = targetType;
  }

  private static String hostKey(String host) {
    if (host == null || host.matches("\\d+(\\.\\d+){3}")) {
      return host;
    }
    int dot = host.indexOf('.');
    return (dot > 0 ? host.substring(0, dot) : host).toLowerCase();
  }

  private static String homeKey(String home) {
    return home == null ? null : home.replaceAll("(.)[/\\\\]+$", "$1");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PatchApplicableTarget)) {
      return false;
    }
    PatchApplicableTarget other = (PatchApplicableTarget) o;
    return Objects.equals(hostKey(host), hostKey(other.host)) && Objects.equals(homeKey(home), homeKey(other.home));
  }

  @Override
  public int hashCode() {
    return Objects.hash(hostKey(host), homeKey(home));
  }

  @Override
  public String toString() {
    return "host=" + host + ", home=" + home + ", type=" + targetType;
  }
}
