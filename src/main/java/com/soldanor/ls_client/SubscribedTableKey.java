package com.soldanor.ls_client;

/**
 * Identifies a subscribed table within its session.
 */
public class SubscribedTableKey {

  private final Integer keyValue;

  public SubscribedTableKey(Integer keyValue) {
    this.keyValue = keyValue;
  }

  public Integer getKeyValue() {
    return keyValue;
  }

  public boolean equals(Object o) {
    return o instanceof SubscribedTableKey && String.valueOf(keyValue).equals(String.valueOf(((SubscribedTableKey) o).keyValue));
  }

  public int hashCode() {
    return keyValue == null ? 0 : keyValue.hashCode();
  }

  public String toString() {
    return String.valueOf(keyValue);
  }
}
