package com.elrario.sdk.parser.model;

import java.io.Serializable;

public class Topic implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name = null;
  private String time = null;

  public String getName() {
    return name;
  }

  public String getTime() {
    return time;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTime(String time) {
    this.time = time;
  }
}
