package com.elrario.sdk.log;

// Created once when Logger2 loads; its callers need nothing more of it.
final class LogInitializer {
}
