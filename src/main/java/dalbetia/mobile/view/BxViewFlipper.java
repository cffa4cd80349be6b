/*
 * A ViewFlipper with the two standard constructors, so it can be built in code or inflated from
 * layout XML.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The flipper that holds the screens of a tab group and the content of a classic screen.
 */
public class BxViewFlipper extends ViewFlipper {

	public BxViewFlipper(Context context) {
		super(context);
	}

	public BxViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
