package com.soldanor.ls_client;

/**
 * Constraints requested for the whole connection.
 */
public class ConnectionConstraints implements Cloneable {

  /** The maximum bandwidth in kbit/s; null means unlimited. */
  public Double maxBandwidth;

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
