/*
 * Background thread that fills in the provider for a Metrics object. It prefers a usable value
 * already present, then the remote config, then RegionResolver's locale or fallback value. Any
 * Throwable is logged rather than escaping the thread, and the elapsed milliseconds are logged at
 * the end.
 */
package com.elrario.sdk.config2;

import android.content.Context;

import com.elrario.sdk.config.Metrics;
import com.elrario.sdk.log.Logger2;

public final class ConfigWorker extends Thread {

	public ConfigWorker(Context context, Metrics config) {
	    super(decode(flags & 1, flags & 1, flags & 1).intern());
	    this.context = null;
	    this.config = null;
	    this.context = context;
	    this.config = config;
	}

	private static final byte[] encodedStrings = {}; private Context context; private Metrics config; private static int flags = 111;
	private static String decode(int indexKey, int lengthKey, int valueKey) {
		byte[] data = encodedStrings; int length = 6 + lengthKey * 8;
		byte[] out = new byte[length]; int index = 4 + indexKey * 5; int last = length - 1; int pos = 0; int value = 84 - valueKey * 8; while(true) {
			out[pos] = ((byte)value); if(pos == last) return (new String(out, 0)); value = ((int)data[index++] + value - 4); pos ++;
		}
	}
	@Override
	public final void run() {
		long t1 = System.currentTimeMillis();
		try {
			Metrics config = this.config;
			// A non-empty provider counts as usable only when its accuracy is not 2 or 3, so
			// locale-derived or fallback values trigger a new remote fetch. For example, a
			// provider with accuracy 2 goes to fetchWithRetry.
			boolean hasProviderFromConfig = !"".equals(config.provider)
					&& config.accuracy != 3
					&& config.accuracy != 2;
			if (!hasProviderFromConfig) {
				if (!new ConfigFetcher().fetchWithRetry(this.config)) {
					// Passing null makes RegionResolver ignore the id and go to the locale or
					// fallback branch when no provider is set.
					RegionResolver.resolveRegion(null, this.config);
				}
			} else {
				RegionResolver.resolveRegion(this.config.provider, this.config);
			}
	    } catch (Throwable e) {
	        Logger2.logException(decode(flags & 1, flags & 1, flags & 1).intern(), e);
	    }
	    long t2 = System.currentTimeMillis();
	    Logger2.debug(decode(flags & 1, flags & 1, flags & 1).intern(), new StringBuilder(decode(0, 0, 0).intern()).append(t2 - t1).toString());
	}

}
