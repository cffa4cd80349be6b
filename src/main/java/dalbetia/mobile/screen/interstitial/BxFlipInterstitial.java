/*
 * Sets a background image on this frame and, when a second image exists, schedules a flip
 * animation that reveals it. The front image switches to a landscape variant when the device is
 * judged landscape. That is decided from the sensor, but only if the screen allows both
 * orientations, and otherwise from the resource configuration. The flip is delayed so that its
 * midpoint falls at the phase 0 minimum display time.
 */
package dalbetia.mobile.screen.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.view.anim.BxFlipAnimation;

public class BxFlipInterstitial extends FrameLayout implements BxInterstitial
{
	public BxFlipInterstitial(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BxFlipInterstitial(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BxFlipInterstitial(Context context)
	{
		super(context);
	}



	@Override
	public void Initialize(BxDataContext dataContext)
	{
		Integer phase0 = (Integer)dataContext.Get("phase.0.minDisplayTime");
		Drawable front = (Drawable)dataContext.Get("interstitial.bg");
		Drawable back = (Drawable)dataContext.Get("interstitial.ad.bg");

		Context context = getContext();

		// Orientation is only examined for an Activity context; any other context keeps the
		// default front image.
		if (context instanceof Activity)
		{
			boolean isLandscape = false;
			Activity activity = (Activity)context;

			if (activity instanceof BxScreen)
			{
				String screenId = ((BxScreen)activity).GetScreenId();
				// For screen id 'home' the key is 'home.supported.interface.orientation'; 'both'
				// is passed as the fallback value.
				String scrOrientationDCKey = String.format("%s.supported.interface.orientation", screenId);
				String requestedOrientation = (String)dataContext.Get(scrOrientationDCKey, "both");

				// The sensor is consulted only when the screen allows both orientations, in any
				// letter case; LEFT or RIGHT counts as landscape.
				if ("both".equalsIgnoreCase(requestedOrientation))
				{
					BxApplication.BxScreenOrientation sensorOrientation = BxApplication.GetInstance().GetCurrentSensorOrientation();
					if (sensorOrientation == BxApplication.BxScreenOrientation.LEFT || sensorOrientation == BxApplication.BxScreenOrientation.RIGHT)
					{
						isLandscape = true;
					}	
				}
			}
			
			// When the sensor did not report landscape, the resource configuration decides.
			if (!isLandscape)
			{
				Configuration configuration = activity.getResources().getConfiguration();
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					isLandscape = true;
				}
			}			
		
			if (isLandscape)
			{
				Drawable landscapeFront = (Drawable)dataContext.Get("interstitial.landscape.bg");
				// A missing landscape image keeps the default front.
				if (landscapeFront != null)
				{
					front = landscapeFront;
				}
			}
		}

		setBackgroundDrawable(front);

		if (back != null)
		{
			Animation flipAnim = new BxFlipAnimation(getContext(), this, back);
			long startOffest = 0;

			if (phase0 != null)
			{
				// Centres the flip on the phase 0 time. With phase0 2000 and a duration of 1000
				// the offset is 1500; with phase0 300 it is -200, which is clamped to 0.
				startOffest = phase0 - (flipAnim.getDuration() / 2);
				if (startOffest < 0)
				{
					startOffest = 0;
				}
			}

			flipAnim.setStartOffset(startOffest);
			startAnimation(flipAnim);
		}
	}



	@Override
	public void Exit()
	{
	}
}
