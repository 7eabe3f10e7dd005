package com.elrario.sdk.audio;

public final class BufferedAudioSource implements ChunkBuffer
{
	// Instance fields
	
    private ChunkRingBuffer	buffer		= null;
    private int				sampleRate	= 8000;
    private int				bufSize		= 0;
    private int				count		= 1;
    
    public BufferedAudioSource(int sampleRate, int channelCount, int sourceSampleRate, int bitsPerSample)
    {
    	this.sampleRate = sampleRate;
        if (this.sampleRate <= 0) throw new IllegalArgumentException(unscramble(KEY_DATA[5] + 1, (KEY_DATA[5] + 1) | 0x29, KEY_DATA[5] + 1).intern());
        
        this.count = channelCount;
        if (this.count <= 0) throw new IllegalArgumentException(unscramble(-KEY_DATA[5], KEY_DATA[5], KEY_DATA[5] & 8).intern());
        
        this.bufSize = (int)Math.round((double)(this.count * 2 * this.sampleRate * bitsPerSample) / sourceSampleRate) + 10;
        if (this.bufSize <= 0) throw new IllegalArgumentException(unscramble(KEY_DATA[5] + 1, KEY_DATA[47], -KEY_DATA[8]).intern());
        
        this.buffer = new ChunkRingBuffer(sourceSampleRate, this.bufSize);
    }
    
    @Override
    public final synchronized byte[][] takeSince(boolean blockUntilFull)
    {
    	return this.buffer.takeSince(blockUntilFull);
    }
    
    @Override
    public final synchronized void push(byte[] source)
    {
    	this.buffer.push(source);
    }
    
    @Override
    public final int getSize()
    {
    	return this.sampleRate;
    }
    
    @Override
    public final int getCount()
    {
    	return this.count;
    }
    
    private static final byte[] KEY_DATA = {};
    
    // Rebuilds an obfuscated string from the key table
    private static String unscramble(int length, int keyStart, int seed) {
		int n = 24 - length * 4;
		byte[] keyArray = KEY_DATA;
		byte[] bArr = new byte[n];
		int k = 115 - seed * 2;
		int i = keyStart + 4;
		int j = 0;
		while (true) {
			int j2 = j + 1;
			bArr[j] = (byte) k;
			if (j2 == n) {
				return new String(bArr, 0);
			}
			i++;
			k = keyArray[i] + k - 6;
			j = j2;
		}
	}
}
