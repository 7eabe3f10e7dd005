package com.soldanor.ls_client;

/**
 * A table subscribed as a whole.
 */
class FullTableManager extends TableManager {

  FullTableManager(SimpleTableInfo table, HandyTableListener listener, boolean commandLogic) {
    super(table, listener, commandLogic, 0, -1);
  }
}
