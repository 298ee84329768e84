// Stand-in for Vitamio's LibsChecker (io.vov.vitamio, native player not served): Vitamio checks that its native
// libraries are unpacked; the stand-in plays through the platform's player, which is always there.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
