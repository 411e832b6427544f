/*
 * Stand-in for the ad network's banner view, which no registry serves: a plain empty View.
 * Ads are not rebuilt; it only lets the screens that add a banner run.
 */
package mediba.ad.sdk.android;

import android.content.Context;
import android.view.View;

public class MasAdView extends View {

	public MasAdView(Context context) {
		super(context);
	}
}
