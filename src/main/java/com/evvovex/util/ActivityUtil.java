/*
 * Two device queries: whether an active network is connected, and the first IPv4 address that is
 * not loopback.
 */
package com.evvovex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class ActivityUtil {

	/**
	 * 当前是否有可用网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Answers false when the connectivity service is missing.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 本机第一个非回环的IPv4地址, 没有时为null
	 */
	public static String getHostIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Skips IPv6 addresses and answers the first match in interface enumeration
					// order, which may not be the address in use.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null interface enumeration, is printed, and the method then
			// answers null.
			e.printStackTrace();
		}
		return null;
	}
}
