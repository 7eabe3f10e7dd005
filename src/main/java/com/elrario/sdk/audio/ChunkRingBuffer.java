package com.elrario.sdk.audio;

/**
 * A ring of chunks. The recorder fills the chunk that getCurrent hands out, which is stored at the next call,
 * or push stores one; takeSince returns the chunks stored since the last take, oldest first, at most a
 * ring's worth.
 */
public final class ChunkRingBuffer
{
	private final byte[][]	chunks;
	private final int		chunkSize;
	private byte[]			current		= null;
	private int				next		= 0;
	private int				pending		= 0;

	public ChunkRingBuffer(int chunkSize, int capacity)
	{
		this.chunkSize	= chunkSize;
		this.chunks		= new byte[capacity][];
	}

	public final synchronized byte[] getCurrent()
	{
		if (this.current != null) push(this.current);
		else this.current = new byte[this.chunkSize];
		return this.current;
	}

	public final synchronized void push(byte[] source)
	{
		this.chunks[this.next] = source.clone();
		this.next = (this.next + 1) % this.chunks.length;
		this.pending = Math.min(this.pending + 1, this.chunks.length);
	}

	// With blockUntilFull, nothing until a whole ring of new chunks is stored. It doesn't wait: its callers
	// take under their own lock, which push needs too.
	public final synchronized byte[][] takeSince(boolean blockUntilFull)
	{
		if (blockUntilFull && this.pending < this.chunks.length) return new byte[0][0];
		byte[][] taken = new byte[this.pending][];
		int first = this.next - this.pending + this.chunks.length;
		for (int i = 0; i < taken.length; i++) taken[i] = this.chunks[(first + i) % this.chunks.length];
		this.pending = 0;
		return taken;
	}
}
