/*
 * Sends the username to a configured geolocation server with a POST on a new background thread,
 * plus latitude and longitude when a last-known fix is available. The fix comes from the
 * last-known GPS and network locations that the granted permissions allow, and no fresh fix is
 * requested. When both exist, isBetterLocation picks one by age, accuracy and provider. The
 * response stream is opened and then closed without being read.
 */
package tv.tok.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import tv.tok.TokTvConfig;
import tv.tok.net.HttpClient;
import tv.tok.util.IoUtils;

public class LocationHelper
{
	private static final String logTag =
		TokTvConfig.logTagPrefix + ".GeoLocationCall";
	
	//==================================================================//
	
	public static void reportLocation(final Context context,
		final String username)
	{
		// Without a geolocation server URL no request is sent at all, not even one carrying only the
		// username.
		if (TokTvConfig.geolocationServerUrl == null)
		{
			return;
		}
		
		Double lat = null;
		Double lon = null;
		// After a geolocation opt-out the location lookup is skipped and the request goes out with
		// the username only.
		if (!TokTvConfig.geolocationOptOut)
		{
			final Location desiredLocation;
			{
				final boolean hasAccessFineLocation =
					hasPermission(context, Manifest.permission
						.ACCESS_FINE_LOCATION);
				final boolean hasAccessCoarseLocation =
					hasPermission(context, Manifest.permission
						.ACCESS_COARSE_LOCATION);
				// Either permission is enough to continue, but each provider is only asked with
				// its matching permission: fine for GPS, coarse for network.
				if (hasAccessCoarseLocation || hasAccessFineLocation)
				{
					final LocationManager manager =
						(LocationManager)context.getSystemService(
							Context.LOCATION_SERVICE);
					Location loc1 = null;
					Location loc2 = null;
					// Any failure here is swallowed and the request still goes out; a throw from
					// the GPS lookup also skips the network lookup.
					try
					{
						if (hasAccessFineLocation)
						{
							loc1 = manager.getLastKnownLocation(LocationManager
								.GPS_PROVIDER);
						}
						if (hasAccessCoarseLocation)
						{
							loc2 = manager.getLastKnownLocation(LocationManager
								.NETWORK_PROVIDER);
						}
					}
					catch (final Throwable t)
					{
					}
					if (loc1 != null && loc2 != null)
					{
						// The GPS fix is passed as the candidate and the network fix as the
						// current best, so ties go to the network fix.
						desiredLocation = isBetterLocation(loc1, loc2) ? loc1 :
							loc2;
					}
					else if (loc1 != null)
					{
						desiredLocation = loc1;
					}
					else if (loc2 != null)
					{
						desiredLocation = loc2;
					}
					else
					{
						desiredLocation = null;
					}
				}
				else
				{
					desiredLocation = null;
				}
			}
			if (desiredLocation != null)
			{
				lat = desiredLocation.getLatitude();
				lon = desiredLocation.getLongitude();
			}
		}
		
		{
			// Copies the values into effectively final locals so the anonymous Runnable can
			// capture them.
			final Double lat_ = lat;
			final Double lon_ = lon;
			new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						final HttpClient.RequestOptions options =
							new HttpClient.RequestOptions();
						options.method = HttpClient.Method.POST;
						options.queryParams = new HashMap<String, String>();
						options.queryParams.put("username", username);
						// Coordinates are sent only as a pair; a missing fix sends the username
						// alone.
						if (lat_ != null && lon_ != null)
						{
							// Six fixed decimals with '.' forced as the separator whatever the
							// device locale, so 9.19 is sent as "9.190000".
							final DecimalFormat df =
								new DecimalFormat("0.000000");
							final DecimalFormatSymbols symbols =
								df.getDecimalFormatSymbols();
							symbols.setDecimalSeparator('.');
							df.setDecimalFormatSymbols(symbols);
							options.queryParams.put("lat", df.format(lat_));
							options.queryParams.put("lon", df.format(lon_));
						}
						// The cache is bypassed so every report reaches the server.
						options.useCache = false;
						options.useNetwork = true;
						InputStream in = null;
						// The stream is opened only to complete the request; finally closes it
						// even when the fetch throws.
						try
						{
							in =
								HttpClient.fetchWithOptions(context,
									TokTvConfig.geolocationServerUrl, options)
									.getStream();
							// nothing to do
						}
						catch (final Exception e)
						{
							Log.e(logTag, "errore while performing geolocation " +
								"call", e);
						}
						finally
						{
							IoUtils.closeQuietly(in);
						}
					}
				}).start();
		}
	}
	
	//==================================================================//
	
	private static boolean hasPermission(final Context context,
		final String permString)
	{
		return context.checkCallingOrSelfPermission(permString) ==
			PackageManager.PERMISSION_GRANTED;
	}
	
	private static boolean isBetterLocation(final Location location,
		final Location currentBestLocation)
	{
		// A missing current fix always loses to the candidate.
		if (currentBestLocation == null)
		{
			return true;
		}
		
		final long timeDelta = location.getTime() -
			currentBestLocation.getTime();
		// Two minutes is 120000 ms: a candidate more than that newer wins regardless of accuracy,
		// and one more than that older always loses.
		final boolean isSignificantlyNewer =
			timeDelta > 1000 * 60 * 2;
		final boolean isSignificantlyOlder =
			timeDelta < -1000 * 60 * 2;
		final boolean isNewer = timeDelta > 0;
		
		if (isSignificantlyNewer)
		{
			return true;
		}
		else if (isSignificantlyOlder)
		{
			return false;
		}
		
		// Accuracy is a radius in meters, so smaller is better; the int cast truncates, so 10.5
		// against 10.0 gives 0 and counts as neither more nor less accurate.
		final int accuracyDelta = (int)
			(location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		final boolean isFromSameProvider = isSameProvider(
			location.getProvider(), currentBestLocation.getProvider());

		// Example: a candidate 30 s newer and 150 m less accurate wins only through the third
		// branch, so it wins if from the same provider and loses otherwise.
		if (isMoreAccurate)
		{
			return true;
		}
		else if (isNewer && !isLessAccurate)
		{
			return true;
		}
		else if (isNewer && !isSignificantlyLessAccurate &&
			isFromSameProvider)
		{
			return true;
		}
		return false;
	}
	
	private static boolean isSameProvider(final String provider1,
		final String provider2)
	{
		// Two null providers count as the same provider.
		if (provider1 == null)
		{
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
