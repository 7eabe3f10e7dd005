package com.soldanor.ls_client;

/**
 * The parameters of a connection to the Server. Only pushServerUrl is required; every other field
 * has a working default.
 */
public class ConnectionInfo implements Cloneable {

  public String pushServerUrl;
  public String pushServerControlUrl;
  /** The Adapter Set to use; null means "DEFAULT". */
  public String adapter;
  public String user;
  public String password;

  public boolean isPolling = false;
  public boolean enableStreamSense = true;
  public boolean enableControlLinkHandling = false;

  /** 0 lets the Server choose. */
  public long contentLength = 0;
  public long keepaliveMillis = 0;
  public long pollingMillis = 0;
  public long pollingIdleMillis = 0;
  public long probeWarningMillis = 2000;
  public long probeTimeoutMillis = 10000;
  public long streamingTimeoutMillis = 5000;
  public long reconnectionTimeoutMillis = 5000;

  public ConnectionConstraints constraints = new ConnectionConstraints();

  String getAdapterSet() {
    return adapter != null ? adapter : "DEFAULT";
  }

  public Object clone() {
    try {
      ConnectionInfo copy = (ConnectionInfo) super.clone();
      copy.constraints = (ConnectionConstraints) constraints.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
