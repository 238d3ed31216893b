// Stand-in for the ad service's library (not served here): a request, which the stand-in AdView
// answers without looking at it.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static final class Builder {
		/**
		 * Ignores the device id, which the library records as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
