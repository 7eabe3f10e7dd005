package com.soldanor.ls_client;

/**
 * A table given by its item names and field names.
 */
public class ExtendedTableInfo extends SimpleTableInfo {

  public ExtendedTableInfo(String[] items, String mode, String[] fields, boolean snapshot) {
    super(join(items), mode, join(fields), snapshot);
  }

  private static String join(String[] names) {
    StringBuilder sb = new StringBuilder();
    for (String name : names) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(name);
    }
    return sb.toString();
  }
}
