package com.quarorel.clearvale;

import android.app.Application;

import com.quarorel.clearvale.service.InitializationAppManager;

/**
 * Named in the manifest, so it runs before any activity: it creates the local tables and the
 * app folders that every screen expects.
 */
public class ClearvaleApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		new InitializationAppManager(this).init();
	}
}
