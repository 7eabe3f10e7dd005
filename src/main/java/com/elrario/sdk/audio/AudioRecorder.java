package com.elrario.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// The microphone: 16-bit mono PCM at sampleRate, read in blocks of readSize bytes.
public final class AudioRecorder
{
	private final int	sampleRate;
	private final int	readSize;
	private AudioRecord	record	= null;

	AudioRecorder(int sampleRate, int readSize)
	{
		this.sampleRate	= sampleRate;
		this.readSize	= readSize;
	}

	public final synchronized boolean start()
	{
		try
		{
			if (this.record == null)
			{
				this.record = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.readSize * 4);
			}
			if (this.record.getState() != AudioRecord.STATE_INITIALIZED) return false;
			this.record.startRecording();
			return this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	// Bytes read, or one of AudioRecord's negative error codes.
	public final int read(byte[] buffer)
	{
		AudioRecord current = this.record;
		return current == null ? AudioRecord.ERROR_INVALID_OPERATION : current.read(buffer, 0, buffer.length);
	}

	public final synchronized void stop()
	{
		if (this.record != null)
		{
			try { this.record.stop(); }
			catch (IllegalStateException e) {}
			this.record.release();
			this.record = null;
		}
	}
}
