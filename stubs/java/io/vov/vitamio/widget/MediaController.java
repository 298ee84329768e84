// Stand-in for Vitamio's MediaController (io.vov.vitamio.widget, native player not served): the platform's
// android.widget.MediaController.
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
