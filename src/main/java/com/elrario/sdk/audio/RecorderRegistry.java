package com.elrario.sdk.audio;

// Holds the one recorder that may use the microphone: a new one stops the one before.
public final class RecorderRegistry
{
	private static AudioRecorder current = null;

	public static synchronized AudioRecorder getRecorder(int sampleRate, int readSize)
	{
		if (current != null) current.stop();
		current = new AudioRecorder(sampleRate, readSize);
		return current;
	}
}
