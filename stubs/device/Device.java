/*
 * Stand-in for the device around the app under Robolectric (robolectric.properties names it as the
 * application): installs the device key store stand-in and starts the backend stand-in, wherever
 * the app runs, the tests and the start command alike.
 */
package device;

import android.app.Application;

public final class Device extends Application {
	@Override public void onCreate() {
		super.onCreate();
		DeviceKeyStore.install();
		try {
			backend.Backend.start();
		} catch (Exception error) {
			throw new IllegalStateException("Backend stand-in did not start", error);
		}
	}
}
