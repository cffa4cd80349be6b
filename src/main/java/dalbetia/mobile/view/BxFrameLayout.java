/*
 * FrameLayout that survives one kind of framework failure while being detached.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 *		Frame layout that will not fail if view being detached.
 */

public class BxFrameLayout extends FrameLayout
{
    public BxFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
    }
    
    public BxFrameLayout(Context context, AttributeSet attrs)
    {
		super(context, attrs);
    }

    public BxFrameLayout(Context context)
    {
		super(context);
    }
    
    @Override protected void onDetachedFromWindow()
    {
        try
        {
            // An IllegalArgumentException thrown while detaching is logged under this class name
            // and dropped, so removing the view does not crash. Any other exception still
            // propagates.
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException e)
        {
            Log.e(BxFrameLayout.class.getName(), e.toString());
        }
    }

}
