package com.soldanor.ls_client;

/**
 * A table whose items are subscribed each as a table of its own, all reporting to one listener
 * with their positions in the whole table.
 */
class VirtualTableManager extends TableManager {

  private final TableManager[] itemManagers;

  VirtualTableManager(ExtendedTableInfo table, HandyTableListener listener) {
    super(table, listener, false, 0, -1);
    String[] items = table.getGroup().split(" ");
    itemManagers = new TableManager[items.length];
    for (int i = 0; i < items.length; i++) {
      itemManagers[i] = new TableManager(table, listener, "COMMAND".equals(table.getMode()), i, 1);
    }
  }

  int getNumItems() {
    return itemManagers.length;
  }

  TableManager getItemManager(int i) {
    return itemManagers[i];
  }
}
