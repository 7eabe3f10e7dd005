package com.elrario.sdk;

public enum FailureType {
  NETWORK_ERROR,
  SERVER_ERROR,
  AUTH_ERROR,
  USER_CANCELLED,
  AUDIO_ERROR
}
