package com.elrario.sdk;

// Receives a copy of each block read from the microphone.
public interface RecorderListener {

  void dataAudio(byte[] data, int numRead, int sampleRate, int sourceSampleRate);
}
