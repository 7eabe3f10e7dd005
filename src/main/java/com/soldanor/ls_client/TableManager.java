package com.soldanor.ls_client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A subscribed table, or a single item of one: it keeps the current values of its items (of its
 * rows by key, with COMMAND logic) and hands each update on to the listener.
 */
class TableManager {

  private final SimpleTableInfo info;
  private final HandyTableListener listener;
  private final boolean commandLogic;
  private final String[] items;
  private final String[] fields;
  /** This table's item 1 is items[firstItem]. */
  private final int firstItem;
  private final int numItems;
  /** item position -> row key ("" without COMMAND logic) -> field -> value */
  private final Map<Integer, Map<String, Map<String, String>>> values = new HashMap<>();

  TableManager(SimpleTableInfo info, HandyTableListener listener, boolean commandLogic, int firstItem, int numItems) {
    this.info = info;
    this.listener = listener;
    // Rows are kept by key only for COMMAND tables; other modes have one row per item.
    this.commandLogic = commandLogic && "COMMAND".equals(info.getMode());
    this.items = info.getGroup().split(" ");
    this.fields = info.getSchema().split(" ");
    this.firstItem = firstItem;
    this.numItems = numItems < 0 ? items.length : numItems;
  }

  String getGroup() {
    return numItems == items.length ? info.getGroup() : items[firstItem];
  }

  String getMode() {
    return info.getMode();
  }

  String getSchema() {
    return info.getSchema();
  }

  String getDataAdapter() {
    return info.getDataAdapter();
  }

  String getSelector() {
    return info.getSelector();
  }

  boolean isSnapshot() {
    return info.isSnapshot();
  }

  Integer getDistinctSnapshotLength() {
    return info.getDistinctSnapshotLength() == 0 ? null : info.getDistinctSnapshotLength();
  }

  Integer getStart() {
    return null;
  }

  Integer getEnd() {
    return null;
  }

  boolean isUnfiltered() {
    return info.isUnfilteredDispatching();
  }

  Double getMaxFrequency() {
    return info.getRequestedMaxFrequency() == 0.0 ? null : info.getRequestedMaxFrequency();
  }

  Integer getMaxBufferSize() {
    return info.getBufferSize() == -1 ? null : info.getBufferSize();
  }

  String getItemName(int i) {
    return items[i];
  }

  void doUpdate(ServerUpdateEvent event) throws PushServerException {
    int code = event.getItemCode();
    if (code < 1 || code > numItems) {
      throw new PushServerException(PushServerException.ITEMS_ERROR, event.toString());
    }
    int pos = firstItem + code;
    String name = items[pos - 1];
    if (event.getOverflow() > 0) {
      listener.onRawUpdatesLost(pos, name, event.getOverflow());
      return;
    }
    if (event.isEOS()) {
      listener.onSnapshotEnd(pos, name);
      return;
    }
    if (event.getSize() != fields.length) {
      throw new PushServerException(PushServerException.FIELDS_ERROR, event.toString());
    }
    Map<String, String> received = event.getMap(fields);
    Map<String, Map<String, String>> rows;
    Map<String, String> row;
    synchronized (values) {
      rows = values.get(pos);
      if (rows == null) {
        values.put(pos, rows = new HashMap<>());
      }
      String key = "";
      if (commandLogic) {
        key = received.containsKey("key") ? received.get("key") : received.get(fields[0]);
        if (key == null) {
          throw new PushServerException(PushServerException.FIELDS_ERROR, "no key in " + event);
        }
      }
      row = new LinkedHashMap<>();
      if (rows.containsKey(key)) {
        row.putAll(rows.get(key));
      }
      row.putAll(received);
      if (commandLogic && "DELETE".equals(row.get("command"))) {
        rows.remove(key);
      } else {
        rows.put(key, row);
      }
    }
    listener.onUpdate(pos, name, new UpdateInfo(row));
  }

  void notifyUnsub() {
    for (int i = 0; i < numItems; i++) {
      listener.onUnsubscr(firstItem + i + 1, items[firstItem + i]);
    }
    if (numItems == items.length) {
      listener.onUnsubscrAll();
    }
  }

  public String toString() {
    return info.getMode() + " table [" + getGroup() + "]";
  }
}
