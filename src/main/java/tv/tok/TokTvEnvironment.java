/*
 * Resolves which server environment the SDK talks to and holds its settings as one cached
 * instance. getInstance builds it once through createEnvironment, which tries a file on external
 * storage first, then a name stored in the private "toktv_environment" preferences, and finally
 * the toktv_environment string resource. Each source maps the names "rel", "rel-china" and "dev"
 * onto one of three factory methods that fill hosts, ports, keys and ids from resources. The
 * stored preferences also accept "custom", whose values come from the preferences with resource
 * fallbacks. Fields are set only inside this class and are exposed through getters.
 */
package tv.tok;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;

public class TokTvEnvironment {
	
	/**
	 * Filled on the first getInstance call and returned unchanged afterwards, so the Context
	 * passed first decides the environment for the life of the class.
	 */
	private static TokTvEnvironment instance = null;
	
	private String environmentName;
	private String appId;
	private String xmppHost;
	private boolean debugLogEnabled;
	private int xmppPort;
	private String jeevesHost;
	/**
	 * Null unless a stored custom environment supplies it, since every factory method sets it to
	 * null; hasJanusForcedHost tests for this.
	 */
	private String janusForcedHost;
	/**
	 * Same rule as janusForcedHost: null unless a stored custom environment holds a positive
	 * integer.
	 */
	private Integer janusForcedPort;
	private String elrarioApiKey;
	private String gaAccountId;

	private TokTvEnvironment() {}
	
	public String getEnvironmentName() {
		return environmentName;
	}
	
	public String getAppId() {
		return appId;
	}

	public String getXmppHost() {
		return xmppHost;
	}
	
	public boolean isDebugLogEnabled() {
		return debugLogEnabled;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public String getJeevesHost() {
		return jeevesHost;
	}

	public String getJanusForcedHost() {
		return janusForcedHost;
	}

	public boolean hasJanusForcedHost() {
		return janusForcedHost!=null;
	}

	public Integer getJanusForcedPort() {
		return janusForcedPort;
	}

	public boolean hasJanusForcedPort() {
		return janusForcedPort!=null;
	}

	public String getElrarioApiKey() {
		return elrarioApiKey;
	}

	public boolean hasElrarioApiKey() {
		return elrarioApiKey!=null;
	}

	public String getGaAccountId() {
		return gaAccountId;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("TokTvEnvironment{");
		sb.append("id='").append(environmentName).append('\'');
		sb.append(", appId='").append(appId).append('\'');
		sb.append(", xmppHost='").append(xmppHost).append('\'');
		sb.append(", debugLogEnabled=").append(debugLogEnabled);
		sb.append(", xmppPort=").append(xmppPort);
		sb.append(", jeeves='").append(jeevesHost).append('\'');
		sb.append(", janusForcedHost='").append(janusForcedHost).append('\'');
		sb.append(", janusForcedPort=").append(janusForcedPort);
		sb.append(", elrarioApiKey='").append(elrarioApiKey).append('\'');
		sb.append(", gaAccountId='").append(gaAccountId).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Builds the environment on the first call only; later calls ignore ctx and return the cached
	 * object.
	 */
	public static TokTvEnvironment getInstance(Context ctx) {
		if(instance == null)
			instance = createEnvironment(ctx);
		
		return instance;
	}
	
	/**
	 * A forced file beats stored preferences, which beat the bundled resource, and a source that
	 * yields null passes control to the next one. An unknown resource name throws instead of
	 * falling back, so the app fails on first use.
	 */
	private static TokTvEnvironment createEnvironment(Context ctx) {
		TokTvEnvironment environment;
		
		environment = loadForcedEnvironment(ctx);
		if(environment != null)
			return environment;
		
		environment = loadStoredEnvironment(ctx);
		if(environment != null)
			return environment;
		
		String envname = ctx.getString(R.string.toktv_environment);
		
		if("rel".equals(envname)) {
			environment = createProdEnvironment(ctx);
		}
		else if("rel-china".equals(envname)) {
			environment = createProdChinaEnvironment(ctx);
		}
		else if("dev".equals(envname)) {
			environment = createPreEnvironment(ctx);
		}
		else {
			throw new RuntimeException("Invalid Examplecast environment, please review the \"toktv_environment\" value " +
					"in your string XML files. Valid values are \"rel\" and \"dev\", while found value is \""+envname+"\".");
		}
		
		return environment;
	}
	
	private static TokTvEnvironment loadForcedEnvironment(Context ctx) {
		TokTvEnvironment env = null;
		// The file name embeds the package name, so for package "com.x" the path is
		// toktv.com.x.env in the external storage root.
		File environmentFile = new File(Environment.getExternalStorageDirectory(), "toktv."+ctx.getPackageName()+".env");
		
		if(environmentFile.exists() && environmentFile.canRead()) {
			String environment = null;
			
			try {
				// Content is trimmed, so a file holding "dev" followed by a newline still matches
				// "dev".
				environment = new String(IoUtils.readBytes(environmentFile), "UTF-8").trim();
			} catch(Exception e) {
				e.printStackTrace();
				// A read failure yields null, letting createEnvironment fall through to the stored
				// preferences.
				return env;
			}
			
			if("rel".equals(environment)) {
				env = createProdEnvironment(ctx);
				// Release environments chosen by file or by preferences always log debug output,
				// whatever the resource flag or debuggable bit say.
				env.debugLogEnabled = true;
			}
			else if("rel-china".equals(environment)) {
				env = createProdChinaEnvironment(ctx);
				env.debugLogEnabled = true;
			}
			else if("dev".equals(environment)) {
				env = createPreEnvironment(ctx);
			}
			else {
				// An unrecognised name is only logged; env stays null so the next source is tried.
				Log.e(TokTvConfig.logTagPrefix, "invalid force tok environment: "+environment);
			}
		}
		
		return env;
	}
	
	/**
	 * Reads the name saved under the "environment" key; a missing key returns null, so the
	 * resource name decides.
	 */
	private static TokTvEnvironment loadStoredEnvironment(Context ctx) {
		TokTvEnvironment env = null;
		SharedPreferences ENVIRONMENT_PREFS = ctx.getSharedPreferences("toktv_environment", Context.MODE_PRIVATE);
		String environment = ENVIRONMENT_PREFS.getString("environment", null);

		if(environment != null) {
			if ("rel".equals(environment)) {
				env = createProdEnvironment(ctx);
				env.debugLogEnabled = true;
			}
			else if("rel-china".equals(environment)) {
				env = createProdChinaEnvironment(ctx);
				env.debugLogEnabled = true;
			}
			else if ("dev".equals(environment)) {
				env = createPreEnvironment(ctx);
			}
			else if ("custom".equals(environment)) {
				// Each custom string goes through trim and emptyToNull, and a null result falls
				// back to the matching resource. The exception is xmppHost, whose absence abandons
				// the whole custom setup.
				String appId = StringUtils.emptyToNull(StringUtils.trim(ENVIRONMENT_PREFS.getString("appId", null)));
				if (appId == null)
					appId = ctx.getString(R.string.toktv_app_id);

				String xmppHost = StringUtils.emptyToNull(StringUtils.trim(ENVIRONMENT_PREFS.getString("xmppHost", null)));
				// Without a host nothing else is read and env stays null, so createEnvironment
				// moves on to the resource name.
				if (xmppHost == null) {
					Log.w(TokTvConfig.logTagPrefix, "Invalid internal custom xmppHost value (empty or null). Skipping custom environment configuration.");
				} else {
					// The default port comes from the pre resource. A stored 0 or negative value
					// is logged and ignored, while a stored 7000 replaces the default.
					int xmppPort = ctx.getResources().getInteger(R.integer.toktv_xmpp_server_port_pre);
					// getInt throws ClassCastException when the key holds a value of another type;
					// the catch then keeps the default port.
					try {
						int val = ENVIRONMENT_PREFS.getInt("xmppPort", xmppPort);
						if (val < 1) {
							Log.w(TokTvConfig.logTagPrefix, "Invalid internal custom xmppPort value (not positive). Skipping value, assuming default value " + xmppPort + ".");
						} else {
							xmppPort = val;
						}
					} catch (Throwable t) {
						Log.w(TokTvConfig.logTagPrefix, "Invalid internal custom xmppPort value (not integer). Skipping value, assuming default value " + xmppPort + ".", t);
					}

					String jeeves = StringUtils.emptyToNull(StringUtils.trim(ENVIRONMENT_PREFS.getString("jeeves", null)));
					if (jeeves == null) {
						// Built as the prefix plus a dot plus the host: prefix "a" and host "b.c"
						// give "a.b.c", the same rule the factory methods use.
						jeeves = ctx.getString(R.string.toktv_jeeves_server_prefix) + "." + xmppHost;
					}

					String janusForcedHost = StringUtils.emptyToNull(StringUtils.trim(ENVIRONMENT_PREFS.getString("janusForcedHost", null)));

					Integer janusForcedPort = null;
					// The contains check leaves the port null when the key is unset, so the -1
					// default is never returned. A stored 0 is reset to null, and a type error
					// also leaves null because the assignment never completes.
					if(ENVIRONMENT_PREFS.contains("janusForcedPort")) {
						try {
							janusForcedPort = ENVIRONMENT_PREFS.getInt("janusForcedPort", -1);
							if (janusForcedPort < 1) {
								Log.w(TokTvConfig.logTagPrefix, "Invalid internal custom janusForcedPort value (not positive). Skipping value.");
								janusForcedPort = null;
							}
						} catch (Throwable t) {
							Log.w(TokTvConfig.logTagPrefix, "Invalid internal custom janusForcedPort value (not integer). Skipping value.", t);
						}
					}

					String elrario = StringUtils.emptyToNull(StringUtils.trim(ENVIRONMENT_PREFS.getString("elrarioApiKey", null)));
					if (elrario == null)
						elrario = ctx.getString(R.string.elrario_key_pre);

					env = new TokTvEnvironment();
					// The name includes the host: host "h.example" gives "custom-h.example", which
					// toString then shows.
					env.environmentName = "custom-"+xmppHost;
					env.appId = appId;
					env.debugLogEnabled = true;
					env.xmppHost = xmppHost;
					env.xmppPort = xmppPort;
					env.jeevesHost = jeeves;
					env.janusForcedHost = janusForcedHost;
					env.janusForcedPort = janusForcedPort;
					env.elrarioApiKey = elrario;
					// The id always comes from the pre resource; no preference overrides it.
					env.gaAccountId = ctx.getString(R.string.toktv_ga_id_pre);
				}
			}
			else {
				Log.e(TokTvConfig.logTagPrefix, "invalid force tok environment: " + environment);
			}
		}
		
		return env;
	}
	
	
	
	
	/**
	 * Production settings come entirely from the "pro" resources, with no forced host or port.
	 */
	private static TokTvEnvironment createProdEnvironment(Context ctx) {
		TokTvEnvironment env = new TokTvEnvironment();

		env.environmentName = "pro";
		env.appId = ctx.getString(R.string.toktv_app_id);
		// Debug logging is on when the resource flag is set or the app is built with
		// FLAG_DEBUGGABLE.
		env.debugLogEnabled = (ctx.getResources().getBoolean(R.bool.toktv_force_debug_log) ||
							   ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
		env.xmppHost = ctx.getString(R.string.toktv_xmpp_server_host_pro);
		env.xmppPort = ctx.getResources().getInteger(R.integer.toktv_xmpp_server_port_pro);
		env.jeevesHost = ctx.getString(R.string.toktv_jeeves_server_prefix) + '.' + env.xmppHost;
		env.janusForcedPort = null;
		env.janusForcedHost = null;
		env.elrarioApiKey = ctx.getString(R.string.elrario_key_pro);
		env.gaAccountId = ctx.getString(R.string.toktv_ga_id_pro);

		return env;
	}

	/**
	 * Differs from createProdEnvironment only in the name and the xmpp host and port resources;
	 * the key and id reuse the pro resources.
	 */
	private static TokTvEnvironment createProdChinaEnvironment(Context ctx) {
		TokTvEnvironment env = new TokTvEnvironment();

		env.environmentName = "pro-china";
		env.appId = ctx.getString(R.string.toktv_app_id);
		env.debugLogEnabled = (ctx.getResources().getBoolean(R.bool.toktv_force_debug_log) ||
							   ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
		env.xmppHost = ctx.getString(R.string.toktv_xmpp_server_host_pro_china);
		env.xmppPort = ctx.getResources().getInteger(R.integer.toktv_xmpp_server_port_pro_china);
		env.jeevesHost = ctx.getString(R.string.toktv_jeeves_server_prefix) + '.' + env.xmppHost;
		env.janusForcedPort = null;
		env.janusForcedHost = null;
		env.elrarioApiKey = ctx.getString(R.string.elrario_key_pro);
		env.gaAccountId = ctx.getString(R.string.toktv_ga_id_pro);

		return env;
	}
	
	private static TokTvEnvironment createPreEnvironment(Context ctx) {
		TokTvEnvironment env = new TokTvEnvironment();

		env.environmentName = "pre";
		env.appId = ctx.getString(R.string.toktv_app_id);
		// Dev always logs, regardless of the resource flag or build type.
		env.debugLogEnabled = true;
		env.xmppHost = ctx.getString(R.string.toktv_xmpp_server_host_pre);
		env.xmppPort = ctx.getResources().getInteger(R.integer.toktv_xmpp_server_port_pre);
		env.jeevesHost = ctx.getString(R.string.toktv_jeeves_server_prefix) + '.' + env.xmppHost;
		env.janusForcedPort = null;
		env.janusForcedHost = null;
		env.elrarioApiKey = ctx.getString(R.string.elrario_key_pre);
		env.gaAccountId = ctx.getString(R.string.toktv_ga_id_pre);

		return env;
	}
}
