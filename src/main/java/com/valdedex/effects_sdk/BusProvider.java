/*
 * Provides one shared Otto event bus that enforces main-thread posting. clearInstance drops it,
 * and the next getInstance builds a fresh bus.
 */
package com.valdedex.effects_sdk;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {
	private static Bus BUS = new Bus(ThreadEnforcer.MAIN);

	public static Bus getInstance() {
		if (BUS == null) {
			BUS = new Bus(ThreadEnforcer.MAIN);
		}
		return BUS;
	}

	private BusProvider() {
	}
	
	public static void clearInstance() {
		BUS = null;
	}
}
