// Stand-in for the Tapjoy SDK's display ad callback, as the app implements it.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {

	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
