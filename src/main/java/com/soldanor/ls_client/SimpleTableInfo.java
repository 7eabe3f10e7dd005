package com.soldanor.ls_client;

/**
 * Describes a table to subscribe to: a group of items and a schema of fields, each a
 * space-separated list of names, in a subscription mode (MERGE, DISTINCT, COMMAND, RAW).
 */
public class SimpleTableInfo implements Cloneable {

  private final String group;
  private final String mode;
  private final String schema;
  private final boolean snapshot;
  String adapterSet;
  /** The Data Adapter that serves the items; null means the default one. */
  public String dataAdapter;

  public SimpleTableInfo(String group, String mode, String schema, boolean snapshot) {
    this.group = group;
    this.mode = mode;
    this.schema = schema;
    this.snapshot = snapshot;
  }

  public String getGroup() {
    return group;
  }

  public String getMode() {
    return mode;
  }

  public String getSchema() {
    return schema;
  }

  public String getDataAdapter() {
    return dataAdapter;
  }

  /** No selector is ever set here. */
  public String getSelector() {
    return null;
  }

  public String getAdapterSet() {
    return adapterSet;
  }

  public void setAdapterSet(String adapterSet) {
    this.adapterSet = adapterSet;
  }

  public boolean isSnapshot() {
    return snapshot;
  }

  public boolean isUnfilteredDispatching() {
    return false;
  }

  /** 0 means no distinct snapshot length. */
  public int getDistinctSnapshotLength() {
    return 0;
  }

  /** 0 means no frequency requested. */
  public double getRequestedMaxFrequency() {
    return 0.0;
  }

  /** -1 means no buffer size requested. */
  public int getBufferSize() {
    return -1;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return mode + " table [" + group + "] [" + schema + "]";
  }
}
