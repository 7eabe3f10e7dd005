package com.elrario.sdk.audio;

public final class SilentAudioSource implements ChunkBuffer
{
	public SilentAudioSource()
	{
	}
	
	@Override
	public final synchronized byte[][] takeSince(boolean ignored)
	{
		return new byte[0][0];
	}
	
	@Override
	public final synchronized void push(byte[] source)
	{
		// discard the data
	}
	
	@Override
	public final int getSize()
	{
		return -1;
	}
	
	@Override
	public final int getCount()
	{
		return -1;
	}
}
