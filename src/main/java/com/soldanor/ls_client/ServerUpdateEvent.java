package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A Push Server event, with all its information.
 * Depending on the constructor used, an instance represents
 * either a table update received, or an outcome about a message.
 */
class ServerUpdateEvent {
  
  //used as a sentinel value to represent a value
  //that is not received. Identifies an "UNCHANGED"
  //condition
  static final String UNCHANGED = new String("UNCHANGED");
  
  //table update event fields
  private String tableCode = null;
  private String itemCode = null;
  private ArrayList<String> values = null;
  private boolean eos = false; // identifies an EOS event
  private int overflow = 0; // identifies an overflow alert, with a value of lost items
  
  //message event fields
  private int messageProg = 0;
  private String messageSequence = null;
  private int errorCode = 0;
  private String errorMessage = null;
  
  /**
   * Constructor to be used for messages
   * @param messageSequence The message sequence
   * @param messageProg The message PROG
   */
  ServerUpdateEvent(String messageSequence, int messageProg) {
      this.messageSequence = messageSequence;
      this.messageProg = messageProg;
  }
  
  /**
   * Constructor to be used (for messages) in case an error has occurred.
   * @param messageSequence The message sequence
   * @param messageProg The message PROG
   */
  ServerUpdateEvent(String messageSequence, int messageProg, int errorCode, String errorMessage) {
      this.messageSequence = messageSequence;
      this.messageProg = messageProg;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
  }
  
  /**
   * Constructor to be used for items' updates
   * @param tableCode The table ID
   * @param itemCode The Item ID
   */
  ServerUpdateEvent(String tableCode, String itemCode) {
    this.tableCode = tableCode;
    this.itemCode = itemCode;
    values = new ArrayList<String>();
  }
  
  /**
   * Constructor to be used for overflows
   * @param tableCode The table ID
   * @param itemCode The Item ID
   * @param overflow The number of lost items
   */
  ServerUpdateEvent(String tableCode, String itemCode, int overflow) {
    this.tableCode = tableCode;
    this.itemCode = itemCode;
    this.overflow = overflow;
  }
  
  /**
   * Constructor to be used for EOS
   * @param tableCode The table ID
   * @param itemCode The Item ID
   */
  ServerUpdateEvent(String tableCode, String itemCode, boolean eos) {
    this.tableCode = tableCode;
    this.itemCode = itemCode;
    this.eos = eos;
    if (!eos) {
      values = new ArrayList<String>();
    }
  }
  
  /**
   * Message events never set tableCode, which is how the two kinds of event are told apart.
   */
  boolean isTableUpdate() {
    return tableCode != null;
  }
  
  /**
   * Codes are stored as text and parsed on each call; a non-numeric code throws
   * NumberFormatException.
   */
  Integer getTableCode() {
    return (tableCode == null) ? null : new Integer(tableCode);
  }
  
  Integer getItemCode() {
    return (itemCode == null) ? null : new Integer(itemCode);
  }
  
  int getOverflow() {
    return overflow;
  }
  
  boolean isEOS() {
    return eos;
  }
  
  /**
   * values is null for overflow and EOS events, so this and the accessors below apply only to
   * update events.
   */
  void addValue(String val) {
    values.add(val);
  }
  
  int getSize() {
    return values.size();
  }
  
  String getValue(int pos) {
    return values.get(pos);
  }
  
  /**
   * Returns a map of the fields that are not UNCHANGED.
   */
  Map<String, String> getMap(String[] schema) {
    HashMap<String,String> ret = new HashMap<String,String>();
    // schema must not be longer than values; fields are matched by position. Example: schema
    // {"a","b"} with values {"1", UNCHANGED} gives {a=1}.
    for (int i = 0; i < schema.length; i++) {
      String value = values.get(i);
      
      // Compared by identity: the sentinel is a distinct String object, so a received value that
      // spells UNCHANGED is still kept.
      if (value != UNCHANGED) {
        ret.put(schema[i], value);
      }
    }
    
    return ret;
  }
  
  /**
   * Returns all the fields (even null ones).
   */
  String[] getArray() {
    // The UNCHANGED sentinel is copied as is.
    String[] ret = new String[values.size()];
    
    for (int i = 0; i < ret.length; i++) {
      ret[i] = values.get(i);
    }
    
    return ret;
  }
  
  int getMessageProg() {
      return messageProg;
  }
  
  String getMessageSequence() {
      return messageSequence;
  }

  int getErrorCode() {
    return errorCode;
  }
  
  String getErrorMessage() {
    return errorMessage;
  }

  public String toString() {
    return isTableUpdate() ? "event for item n\u00b0" + itemCode + " in table n\u00b0" + tableCode + " with values " + values : "event for message n\u00b0" + messageProg + " in sequence " + messageSequence + " with error message (if any): " + errorMessage;
  }

}
