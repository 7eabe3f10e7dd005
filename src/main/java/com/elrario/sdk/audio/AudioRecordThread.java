package com.elrario.sdk.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.util.Log;

import com.elrario.sdk.FailureType;
import com.elrario.sdk.RecorderListener;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.Limits;
import com.elrario.sdk.c.storage.PreferenceStore;
import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;
import com.elrario.sdk.util.SessionNotifier;

public final class AudioRecordThread extends Thread
{
	
	// Instance fields
	
	private AudioRecorder reader = null;
	private boolean running 	= false;
	private ChunkRingBuffer buffer	= null;
	private int sourcesampleRate 	= 0;
	private int sampleRate = 8000;
	private int bufSize 	= 0;
	private int count 		= 1;
	private SessionType sessionType = null;
	
	
	public AudioRecordThread(Context context, SessionType sessionType, int bitsPerSample) throws Exception
	{
		super(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]));
		
		this.sessionType = sessionType;
		Limits limits = PreferenceStore.loadSettings(context);
		this.sampleRate 	= limits.maxRetries;
		this.sourcesampleRate 	= limits.timeoutSec;
		
		if (this.sampleRate == -1 || this.sourcesampleRate == -1)
		{
			if (!AudioUtils.configureSampleRate(context))
			{
				throw new Exception(unscramble(121, KEY_DATA[297], KEY_DATA[113]));
			}
			
			limits = PreferenceStore.loadSettings(context);
			this.sampleRate 	= limits.maxRetries;
			this.sourcesampleRate 	= limits.timeoutSec;
		}
		
		this.bufSize = (int)Math.round((double)(this.count * 2 * this.sampleRate * bitsPerSample) / this.sourcesampleRate) + 10;
		
		this.buffer = new ChunkRingBuffer(this.sourcesampleRate, this.bufSize);
		this.reader = RecorderRegistry.getRecorder(this.sampleRate, this.sourcesampleRate);
	}
	
	// ---------------------------------------------------------------
	
	public final boolean startRecording()
	{
		if (this.reader != null)
		{
			if (!this.running)
			{
				this.running = true;
				SdkUtils.sleepMillis(250L);
				
				if (this.reader.start())
				{
					this.start();
					Logger2.debug(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(171, KEY_DATA[115], KEY_DATA[76]));
				}
				else
				{
					Logger2.debug(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(242, keySeed + 4, KEY_DATA[5]));
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public final synchronized byte[][] readAudio(boolean blocking)
	{	
		return this.buffer.takeSince(blocking);
	}

	
	/**
     * Sends audio data to SDK consumer
     */
    private void notifyListener(int numRead, byte[] bytes)
    {
    	RecorderListener listener = AudioSessionManager.INSTANCE.getListener();
        if (listener != null)
        {
        	try
        	{
        		// Pass a copy of the data
        		listener.dataAudio(bytes.clone(), numRead, this.sampleRate, this.sourcesampleRate);
        	}
        	catch (Throwable t)
        	{
        		Log.e(unscramble(113, KEY_DATA[1], KEY_DATA[1]), unscramble(274, KEY_DATA[110], KEY_DATA[125]), t);
        	}
        }
    }
	
	// ---------------------------------------------------------------
	
	 @Override
	 public final void run()
	 {
		 Logger2.debug(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(152, KEY_DATA[242], KEY_DATA[76]));
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		 
		 long lastExecution = 0;
		 while (this.running)
		 {
        	try
        	{
    			final byte[] bytes = this.buffer.getCurrent();
    			
    			// Log the gaps if present
				final long now = System.currentTimeMillis();
				if (now - lastExecution >= 5 && lastExecution != 0)
				{
					Logger2.debug(
						unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]),
						unscramble(58, KEY_DATA[86], KEY_DATA[115]) + (now - lastExecution));
				}
    			
				int numRead = 0;
				if (this.reader != null)
				{					
					numRead = this.reader.read(bytes);
					
					// audio callback
					notifyListener(numRead, bytes);
					lastExecution = System.currentTimeMillis();

					if (numRead < 0 && this.running)
					{
						if (numRead == AudioRecord.ERROR_INVALID_OPERATION)
						{
							Logger2.error(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(KEY_DATA[76], KEY_DATA[31], KEY_DATA[5]));
						}
						else if (numRead == AudioRecord.ERROR_BAD_VALUE)
						{
							Logger2.error(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(76, KEY_DATA[45], KEY_DATA[40]));
						}
						else if (numRead == AudioRecord.ERROR)
						{
							Logger2.error(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(keySeed | 0xa2, KEY_DATA[42], keySeed));
						}
						else if (numRead == -4)
						{
							Logger2.error(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(KEY_DATA[151], KEY_DATA[242], KEY_DATA[1]));
						}

						// notify SDK error
						SessionNotifier.instance.notifyFailure(this.sessionType, FailureType.AUDIO_ERROR);

						Logger2.debug(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(KEY_DATA[1], KEY_DATA[22], KEY_DATA[76]));
						this.reader.stop();
						this.reader = RecorderRegistry.getRecorder(this.sampleRate, this.sourcesampleRate);
						
						if (!this.reader.start())
						{
							// wait 5s to avoid error loop
							Thread.sleep(5000L);
						}
					}
				}
				else
				{
					break;
				}
			}
        	catch (InterruptedException e)
        	{
        		this.running = false;
        		Logger2.debug(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(194, KEY_DATA[8], KEY_DATA[76]));
        	}
        	catch (Throwable t)
        	{
        		this.running = false;
    			Logger2.logException(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), t);
    			
    			// notify SDK error
				SessionNotifier.instance.notifyFailure(this.sessionType, FailureType.AUDIO_ERROR);
        	}
		 }
		 
		 Logger2.debug(unscramble(keySeed | 0xc9, KEY_DATA[50], KEY_DATA[76]), unscramble(90, KEY_DATA[125], KEY_DATA[113]));
		 this.running = false;
		 
		 if (this.reader != null)
		 {
			 this.reader.stop();
			 this.reader = null;
		 }
		 
		 // Final interrupt
		 this.interrupt();
	 }
	
	// ---------------------------------------------------------------
	
	public final void stopRecording()
	{
		this.running = false;
		
		if (this.reader != null)
		{
			this.reader.stop();
			this.reader = null;
		}
		
		this.interrupt();
	}
	
	// ---------------------------------------------------------------
	
	public final int getSampleRate()
	{
		return this.sampleRate;
	}
	
	public final int getChannelCount()
	{
		return this.count;
	}
	
	// ---------------------------------------------------------------
	
	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
		
		this.running = false;
		
		if (this.reader != null)
		{
			this.reader.stop();
			this.reader = null;
		}
		
		// Final interrupt
		this.interrupt();
	}
	
	// ---------------------------------------------------------------
	
	private static final byte[] KEY_DATA = {};
    private static int keySeed = 20;
    
    // Rebuilds an obfuscated string from the key table
    private static String unscramble(int keyStart, int length, int seed) {
		byte[] keyArray = KEY_DATA;
		int n = length + 9;
		byte[] bArr = new byte[n];
		int i = keyStart + 4;
		int k = seed + 65;
		int j = 0;
		while (true) {
			bArr[j] = (byte) k;
			j++;
			if (j == n) {
				return new String(bArr, 0).intern();
			}
			int next = k + keyArray[i];
			i++;
			k = next - 1;
		}
	}
}
