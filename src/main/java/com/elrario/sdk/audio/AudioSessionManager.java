package com.elrario.sdk.audio;

import android.content.Context;

import com.elrario.sdk.RecorderListener;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.Limits;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.c.storage.PreferenceStore;
import com.elrario.sdk.log.Logger2;

public final class AudioSessionManager
{	
	public static final AudioSessionManager	INSTANCE	= new AudioSessionManager();

	
	// Instance fields
	
	private AudioRecordThread	recorderThread	= null;
	private ChunkBuffer			fallbackSource	= null;
	private RecorderListener	listener		= null;

	
	private AudioSessionManager()
	{
	}
	
	public final void setListener(RecorderListener listener)
	{
		this.listener = listener;
	}
	
	public final RecorderListener getListener()
	{
		return this.listener;
	}
	
	public final synchronized boolean startRecording(Context ctx, SessionType sessionType)
	{
		try
		{
			if (this.recorderThread == null)
			{
				Logger2.debug(unscramble(KEY_DATA[59], -KEY_DATA[52], KEY_DATA[59]), unscramble(KEY_DATA[10], -KEY_DATA[30], 139));
				
				this.recorderThread = new AudioRecordThread(
					ctx,
					sessionType,
					SdkSettings.INSTANCE.getRemoteConfig().BitsPerSample);
				
				if (!this.recorderThread.startRecording())
				{
					this.recorderThread = null;
					return false;
				}
			}
			
			return true;
		}
		catch (Exception e)
		{
			Logger2.logException(unscramble(KEY_DATA[59], -KEY_DATA[52], KEY_DATA[59]), e);
			this.recorderThread = null;
			return false;
		}
	}
	
	public final synchronized void stopRecording()
	{
		if (this.recorderThread != null)
		{
			Logger2.debug(unscramble(KEY_DATA[59], -KEY_DATA[52], KEY_DATA[59]), unscramble(keySeed | 8, KEY_DATA[18], KEY_DATA[18] + 5));
			
			try { this.recorderThread.stopRecording(); }
			catch (Exception e) {}
			
			this.recorderThread = null;
		}
	}
	
	public final synchronized boolean isRecording()
	{
		return (this.recorderThread != null);
	}
	
	public final byte[][] readAudio(boolean blocking)
	{
		if (this.recorderThread != null)
		{
			return this.recorderThread.readAudio(blocking);
		}
		else if (this.fallbackSource != null)
		{
			return this.fallbackSource.takeSince(blocking);
		}
		
		return null;
	}
	
	
	public final void configureSource(Context context)
	{
		if (this.fallbackSource == null || this.fallbackSource instanceof SilentAudioSource)
		{
			Limits limits = PreferenceStore.loadSettings(context);
			
			int size	= limits.batchSize;
			int time	= limits.maxSize;
			int sample	= limits.interval;
			
			Logger2.debug(unscramble(KEY_DATA[59], -KEY_DATA[52], KEY_DATA[59]),
				unscramble(keySeed, -KEY_DATA[30], -KEY_DATA[30] | 0x2c) + size
				+ unscramble(KEY_DATA[59], KEY_DATA[59], -KEY_DATA[72]) + time
				+ unscramble(KEY_DATA[10], KEY_DATA[59], KEY_DATA[54]) + sample);
			
			// Nothing configured: use a source that yields no audio
			if (size == -1)
			{
				this.fallbackSource = new SilentAudioSource();
			}
			else
			{
				int sampleRate = SdkSettings.INSTANCE.getRemoteConfig().BitsPerSample;
				
				this.fallbackSource = 
					new BufferedAudioSource(
						size,
						time,
						sample,
						sampleRate);
			}
		}
	}
	
	public final void writeAudio(byte[] data)
	{
		if (this.fallbackSource != null) this.fallbackSource.push(data);
	}
	
	public final int getSampleRate()
	{
		if (this.recorderThread != null) return this.recorderThread.getSampleRate(); 
		else if (this.fallbackSource != null) return this.fallbackSource.getSize();
		
		Logger2.error(unscramble(KEY_DATA[59], -KEY_DATA[52], KEY_DATA[59]), unscramble(KEY_DATA[8] + 1, -KEY_DATA[30], 101));
		return -1;
	}
	
	public final int getChannelCount()
	{
		if (this.recorderThread != null) return this.recorderThread.getChannelCount(); 
		else if (this.fallbackSource != null) return this.fallbackSource.getCount();
		
		Logger2.error(unscramble(KEY_DATA[59], -KEY_DATA[52], KEY_DATA[59]), unscramble(KEY_DATA[8] + 1, -KEY_DATA[30], 101));
		return -1;
	}
	
	private static final byte[]	KEY_DATA	= {};
	private static int		keySeed	= 16;
	
	// Rebuilds an obfuscated string from the key table
	private static String unscramble(int length, int value, int offset) {
		byte[] keyArray = KEY_DATA;
		int n = length + 11;
		byte[] bArr = new byte[n];
		int last = n - 1;
		int i = 142 - offset;
		int k = value + 32;
		int j = 0;
		while (true) {
			bArr[j] = (byte) k;
			int j2 = j + 1;
			if (j == last) {
				return new String(bArr, 0).intern();
			}
			i++;
			k -= keyArray[i];
			j = j2;
		}
	}
}
