package com.elrario.sdk.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.elrario.sdk.c.storage.PreferenceStore;
import com.elrario.sdk.config.Limits;

public final class AudioUtils
{
	private static final int[] SAMPLE_RATES = { 8000, 11025, 16000, 22050, 44100 };

	// Stores the first sample rate the microphone takes, with its read size in bytes.
	public static boolean configureSampleRate(Context context)
	{
		for (int rate : SAMPLE_RATES)
		{
			int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (size > 0)
			{
				Limits limits = PreferenceStore.loadSettings(context);
				limits.maxRetries = rate;
				limits.timeoutSec = size;
				PreferenceStore.saveSettings(context, limits);
				return true;
			}
		}
		return false;
	}
}
