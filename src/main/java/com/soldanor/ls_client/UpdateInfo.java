package com.soldanor.ls_client;

import java.util.Map;

/**
 * One update of an item (or of a row, for COMMAND logic): the values of all the fields after it,
 * those the Server left unchanged included.
 */
public class UpdateInfo {

  private final Map<String, String> values;

  UpdateInfo(Map<String, String> values) {
    this.values = values;
  }

  /** The current value of a field, or null if it has none or is not in the schema. */
  public String getNewValue(String field) {
    return values.get(field);
  }
}
