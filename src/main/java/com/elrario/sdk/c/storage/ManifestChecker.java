/*
 * Checks at runtime that the host app is set up for the SDK. It checks that each permission in a
 * fixed list is granted to the caller or to the app itself, and that the core SDK singleton class
 * can be loaded. It also checks that DiscoveryService resolves as an enabled service in the app's
 * own package, and that WakeReceiver resolves as an enabled broadcast receiver there. checkSetup
 * runs every check before combining the results, so one call logs every problem. If any check
 * fails, it reports once to SessionManager and returns false.
 */
package com.elrario.sdk.c.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.elrario.sdk.DiscoveryService;
import com.elrario.sdk.WakeReceiver;
import com.elrario.sdk.core.CoreSDK;
import com.elrario.sdk.log.Logger2;

import java.util.List;

public final class ManifestChecker {
	private static final byte[] ENCODED = {};
	private static int seed = 18;

	/**
	 * Built when the object is constructed, so each permission name is rebuilt by decode for every
	 * new checker.
	 */
	private String[] requiredPermissions = new String[] {
			decode(ENCODED[31], 152, ENCODED[61]),
			decode(ENCODED[31], seed | 0xa4, ENCODED[1]),
			decode(ENCODED[31], ENCODED[54], ENCODED[49]),
			decode(ENCODED[31], seed | 0x48, ENCODED[83]),
			decode(ENCODED[31], 117, ENCODED[44])
	};

	private Context context = null;

	public ManifestChecker(Context context) {
		this.context = context;
	}

	/**
	 * LinkageError is caught as well because a missing or broken class fails with
	 * NoClassDefFoundError, which is not an Exception and would otherwise escape checkSetup.
	 */
	private static boolean checkCoreSdk() {
		boolean success = false;
		try {
			// reading the singleton forces the core SDK class to load
			CoreSDK core = CoreSDK.INSTANCE;
			success = true;
		} catch (Exception | LinkageError e) {
			Logger2.error(decode(ENCODED[70], ENCODED[70] | 0xe5, ENCODED[92]), decode(ENCODED[11], ENCODED[14], ENCODED[61]));
			success = false;
		}

		return success;
	}

	public final boolean checkSetup() {
		boolean result = true;

		// check required permissions
		boolean[] checks = new boolean[requiredPermissions.length];
		// Every permission is checked and logged, rather than stopping at the first one missing,
		// so a single run lists all gaps.
		for(int i = 0; i < requiredPermissions.length; i++) {
			String permission = requiredPermissions[i];

			boolean aux_str;
			if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
				aux_str = true;
			else
				aux_str = false;

			if(!aux_str)
				Logger2.error(decode(ENCODED[70], ENCODED[70] | 0xe5, ENCODED[92]), decode(ENCODED[49], ENCODED[49] | 0xf8, ENCODED[90]) + permission);
			checks[i] = aux_str;
		}
		// Folds the per-permission results with AND, so any single denied permission makes the
		// whole permission check false.
		boolean permissionsFine = true;
		for(boolean check : checks)
			permissionsFine = permissionsFine && check;

		// check core sdk
		boolean coreSdkFine = checkCoreSdk();

		// check services
		String packageName = context.getPackageName();

		String serviceClass = DiscoveryService.class.getName();
		Intent aux_obj = new Intent();
		aux_obj.setComponent(new ComponentName(packageName, serviceClass));
		// An explicit component is set, so resolution only finds DiscoveryService declared in this
		// package; a null result is logged and counts as a failure.
		ResolveInfo serviceInfo = context.getPackageManager().resolveService(aux_obj, 0);

		boolean scanServiceFine;
		if(serviceInfo != null)
			scanServiceFine = serviceInfo.serviceInfo.enabled;
		else {
			Logger2.error(decode(ENCODED[70], ENCODED[70] | 0xe5, ENCODED[92]), decode(ENCODED[49], ENCODED[49] | 0xd0, ENCODED[5]) + serviceClass);
			scanServiceFine = false;
		}

		// check receiver
		serviceClass = WakeReceiver.class.getName();
		// The intent carries the receiver's class name both as its action and as an explicit
		// component, and only the first match's enabled flag decides the result.
		aux_obj = new Intent(serviceClass);
		aux_obj.setComponent(new ComponentName(packageName, serviceClass));
		List<ResolveInfo> receiverList = context.getPackageManager().queryBroadcastReceivers(aux_obj, 0);

		boolean receiverFine;
		if(receiverList != null && receiverList.size() > 0)
			receiverFine = receiverList.get(0).activityInfo.enabled;
		else {
			Logger2.error(decode(ENCODED[70], ENCODED[70] | 0xe5, ENCODED[92]), decode(ENCODED[49], ENCODED[49] | 0x1d, ENCODED[5]) + serviceClass);
			receiverFine = false;
		}

		// However many checks fail, reportNotInitialized is called only once.
		if(!(permissionsFine && coreSdkFine && scanServiceFine && receiverFine)) {
			SessionManager.reportNotInitialized();
			result = false;
		}

		return result;
	}

	// decodes a string from the encoded table
	private static String decode(int first, int index, int lengthBase) {
		// Builds the string byte by byte, for example lengthBase 36 gives 3 characters. The first
		// byte is first + 78, and each later byte is the previous one minus table[pos] plus 2,
		// with pos starting at index + 5. The hibyte-0 String constructor maps each byte to a char
		// from 0 to 255.
		int length = 39 - lengthBase;
		byte[] table = ENCODED;
		byte[] out = new byte[length];
		int value = first + 78;
		int pos = index + 4;
		int count = 0;
		while (true) {
			out[count] = (byte) value;
			if (++count == length) {
				return new String(out, 0).intern();
			}
			pos++;
			value = value - table[pos] + 2;
		}
	}
}
