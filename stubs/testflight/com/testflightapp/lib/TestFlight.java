package com.testflightapp.lib;

import android.app.Application;

/**
 * Stand-in for the TestFlight beta-testing SDK, which no package registry serves. It is compiled
 * with the app so that Splash builds; it reports nothing anywhere.
 */
public class TestFlight {

	/**
	 * The empty body ignores the application and the token, unlike the TestFlight SDK, whose
	 * takeOff starts the library for that application with that token.
	 */
	public static void takeOff(Application application, String token) {
	}
}
