package com.elrario.sdk.audio;

/**
 * A ring of chunks. The recorder fills the chunk that getCurrent hands out, or push stores one; takeSince
 * returns copies of the chunks stored since the last take, oldest first, at most a ring's worth.
 */
public final class ChunkRingBuffer
{
	private final byte[][]	chunks;
	private final int		chunkSize;
	private int				next		= 0;
	private int				pending		= 0;
	private boolean			filling		= false;

	public ChunkRingBuffer(int chunkSize, int capacity)
	{
		this.chunkSize	= chunkSize;
		this.chunks		= new byte[capacity][];
	}

	// The chunk to fill next; the one handed out before counts as stored from now on.
	public final synchronized byte[] getCurrent()
	{
		if (this.filling) stored();
		if (this.chunks[this.next] == null) this.chunks[this.next] = new byte[this.chunkSize];
		this.filling = true;
		return this.chunks[this.next];
	}

	public final synchronized void push(byte[] source)
	{
		this.chunks[this.next] = source.clone();
		stored();
	}

	// With blockUntilFull, nothing until a whole ring of new chunks is stored. It doesn't wait: its callers
	// take under their own lock, which push needs too.
	public final synchronized byte[][] takeSince(boolean blockUntilFull)
	{
		if (blockUntilFull && this.pending < this.chunks.length) return new byte[0][0];
		byte[][] taken = new byte[this.pending][];
		int first = this.next - this.pending + this.chunks.length;
		for (int i = 0; i < taken.length; i++) taken[i] = this.chunks[(first + i) % this.chunks.length].clone();
		this.pending = 0;
		return taken;
	}

	private void stored()
	{
		this.filling = false;
		this.next = (this.next + 1) % this.chunks.length;
		this.pending = Math.min(this.pending + 1, this.chunks.length);
	}
}
