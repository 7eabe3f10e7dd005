package com.elrario.sdk.session;

public interface CancelFlag {

  boolean isCancelled();
}
