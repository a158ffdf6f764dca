/*
 * Pairs a resolved share target's ResolveInfo with a display name; the package name and toString
 * both read through activityInfo, so they need an activity-backed ResolveInfo.
 */
package com.renvato.model;

import android.content.pm.ResolveInfo;

public class ShareApp {

	ResolveInfo app;
	private String appName;

	public ShareApp(ResolveInfo info, String name) {
		app = info;
		appName = name;
	}

	public String toString() {
		return "{" + app.activityInfo.packageName + "," + appName + ","
				+ app.icon + "}";
	}

	public String getPackageName() {
		return app.activityInfo.packageName;
	}

	public String getAppName() {
		return appName;
	}

	public ResolveInfo getInfo() {
		return app;
	}

}
