package com.elrario.sdk.config;

public final class Limits {

  public int maxRetries = -1;
  public int timeoutSec = -1;
  public boolean enabled = true;
  public int batchSize = -1;
  public int maxSize = -1;
  public int interval = -1;

}
