// Stand-in for the offer wall (com.valdedex.Publisher), an outside service that is not rebuilt:
// it is started with the extras "userId" and "trackId", has no offers to show and finishes.
package com.valdedex;

import android.app.Activity;
import android.os.Bundle;

public class Publisher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
