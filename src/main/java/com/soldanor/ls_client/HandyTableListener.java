package com.soldanor.ls_client;

/**
 * Receives the events of a subscribed table. Items are numbered from 1.
 */
public interface HandyTableListener {

  void onUpdate(int itemPos, String itemName, UpdateInfo update);

  void onSnapshotEnd(int itemPos, String itemName);

  void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);

  void onUnsubscr(int itemPos, String itemName);

  void onUnsubscrAll();
}
