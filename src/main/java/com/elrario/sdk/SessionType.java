package com.elrario.sdk;

public enum SessionType {
  FORCED,
  FOREGROUND,
  GENERIC,
  BACKGROUND
}
