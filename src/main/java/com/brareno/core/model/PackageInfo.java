package com.brareno.core.model;

/**
 * The device's launchable package list with its hash, as sent to the platform server.
 */
public class PackageInfo {
	private final String packageList;
	private final String hash;

	/**
	 * Both values are kept as given; the hash is not checked against the list here.
	 */
	public PackageInfo(String packageList, String hash) {
		this.packageList = packageList;
		this.hash = hash;
	}

	public String getPackageList() {
		return packageList;
	}

	public String getHash() {
		return hash;
	}
}
