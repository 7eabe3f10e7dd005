package com.soldanor.ls_client.mpn;

import com.soldanor.ls_client.SimpleTableInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A subscription for mobile push notifications: the table whose updates trigger them and the
 * notification to send (collapse key, data, delivery options, optional trigger expression).
 */
public class MpnInfo implements Cloneable {

  private SimpleTableInfo tableInfo;
  private final String collapseKey;
  private Map<String, String> data;
  private final String delayWhileIdle;
  private final String timeToLive;
  private String triggerExpression;

  public MpnInfo(SimpleTableInfo tableInfo, String collapseKey, Map<String, String> data,
                 String delayWhileIdle, String timeToLive) {
    this.tableInfo = tableInfo;
    this.collapseKey = collapseKey;
    this.data = data != null ? new HashMap<>(data) : new HashMap<String, String>();
    this.delayWhileIdle = delayWhileIdle;
    this.timeToLive = timeToLive;
  }

  public SimpleTableInfo getTableInfo() {
    return tableInfo;
  }

  public void setTableInfo(SimpleTableInfo tableInfo) {
    this.tableInfo = tableInfo;
  }

  public String getCollapseKey() {
    return collapseKey;
  }

  public Map<String, String> getData() {
    return data;
  }

  public String getDelayWhileIdle() {
    return delayWhileIdle;
  }

  public String getTimeToLive() {
    return timeToLive;
  }

  public String getTriggerExpression() {
    return triggerExpression;
  }

  public void setTriggerExpression(String triggerExpression) {
    this.triggerExpression = triggerExpression;
  }

  public Object clone() {
    try {
      MpnInfo copy = (MpnInfo) super.clone();
      copy.tableInfo = tableInfo == null ? null : (SimpleTableInfo) tableInfo.clone();
      copy.data = new HashMap<>(data);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return "[" + tableInfo + " collapseKey=" + collapseKey + " data=" + data + " trigger=" + triggerExpression + "]";
  }
}
