package com.elrario.sdk.audio;

// A source of audio blocks: the microphone's or one the app writes to.
public interface ChunkBuffer
{
	byte[][] takeSince(boolean blockUntilFull);

	void push(byte[] source);

	int getSize();

	int getCount();
}
