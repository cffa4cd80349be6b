/*
 * Screen shown while the app updates its version. On the first delegation it builds a progress
 * view and queues a background task. That task registers a progress listener with the boot service
 * and runs the boot service's update. The listener turns the boot service's callbacks into a
 * completion percentage on the view. When the task ends, a message is shown and NextScreen
 * unregisters the listener, pauses, relaunches the starting activity with this screen's result,
 * and finishes this screen.
 */
package dalbetia.mobile.screen;

import android.content.Intent;
import android.os.Bundle;

import dalbetia.mobile.activity.BxStartingActivity;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.service.BxBootService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTaskService;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxUpdatingView;

public class BxUpdateScreen extends BxClassicScreen
{
	//
	//Private constants
	private final static String LOG_TAG = "BxUpdateScreen";
	/**
	 * Milliseconds NextScreen sleeps so the info text stays visible before the screen is left.
	 */
	private final static long MESSAGE_WAIT_TIME = 1500;

	//
	//Private members
	private BxUpdatingView updatingView = null;

	//
	//Public methods

	@Override
	public void Introduce(BxDataContext interstDataContext, BxScreenListener listener)
	{	super.Introduce(interstDataContext, listener); }

	@Override
	public void Prepare(BxDataContext dataContext)
	{
		super.Prepare(dataContext);
	}

	@Override
	public void Delegate(boolean isFirstTime)
	{
		// Only the first delegation builds the view and starts the update; later calls leave the
		// screen as it is.
		if (isFirstTime)
		{
			updatingView = new BxUpdatingView(this);
			updatingView.InitWithDataContext(dataContext);

			//Set screen content
			setContentView(updatingView);

			//Start update process.
			UpdateVersion();
		}
	}

	@Override
	public boolean Exit()
	{	return false; }

	//
	//Private methods
	private final BxBootService.BxUpdateProcessListener updateProcessListener = new BxBootService.BxUpdateProcessListener()
		{
			// Progress counters owned by the listener; totalSteps stays 0 until the manifest
			// arrives, so progress reads 0 percent until then.
			private int totalSteps = 0;
			private int currentStep = 0;

			@Override
			public void OnUpdateStarted()
			{
				totalSteps = 0;
				currentStep = 0;

				UpdateProgress();
			}

			@Override
			public void OnManifestDownloaded(int newResourcesCount)
			{
				// Total is the new resources plus four fixed steps: the manifest download, two
				// removals and the persist. For example, 6 resources give 10 steps, and the
				// manifest step alone shows 1/10 = 10 percent.
				totalSteps = newResourcesCount + 4;

				++currentStep;
				UpdateProgress();
			}

			@Override
			public void OnResourceDownloaded(int downloadedResourceIndex)
			{
				++currentStep;
				UpdateProgress();
			}

			@Override
			public void OnOldManifestResourcesRemoved()
			{
				++currentStep;
				UpdateProgress();
			}

			@Override
			public void OnOldCachedResourcesRemoved()
			{
				++currentStep;
				UpdateProgress();
			}

			@Override
			public void OnNewManifestPersisted()
			{
				++currentStep;
				UpdateProgress();
			}

			private void UpdateProgress()
			{
				// Skips the update when a callback arrives while no view exists.
				if (updatingView != null)
				{
					int percent = 0;

					// Both guards keep the percentage at 0 and avoid dividing by zero; 3 of 8
					// steps gives 37.5, which rounds to 38.
					if (currentStep > 0 && totalSteps > 0)
						percent = (int) Math.round(((double) currentStep / totalSteps) * 100);

					updatingView.SetCompletedPercent(percent);
				}
			}
		};

	private void UpdateVersion()
	{
		BxTaskService taskService = BxServiceFactory.GetTaskService();

		// The update runs inside the task, and the listener is registered just before
		// UpdateVersion starts so it is in place for the first callback.
		taskService.EnqueueTask(
			new BxTaskService.BxTask<Boolean, Void>()
			{
				@Override
				public Boolean Execute(Void... param)
				{
					BxBootService bootService = BxServiceFactory.GetBootService();

					//Register update listener
					bootService.AddUpdateProcessListener(updateProcessListener);

					//Run version update
					return bootService.UpdateVersion();
				}
			},
			new BxTaskService.BxTaskListener<Boolean, Void>()
			{
				@Override
				public void OnCancel(BxTaskService.BxTask<Boolean, Void> sender)
				{	BxLogger.warn(LOG_TAG, "Update process canceled."); }

				// A failed update still leaves the screen, only with a different message.
				@Override
				public void OnFailure(BxTaskService.BxTask<Boolean, Void> sender, Throwable exception)
				{
					//Show update info.
					updatingView.SetInfoText("Update failed.");

					//Switch to next screen
					NextScreen();
				}

				@Override
				public void OnStarted(BxTaskService.BxTask<Boolean, Void> sender)
				{	BxLogger.info(LOG_TAG, "Update process started."); }

				@Override
				public void OnSuccess(BxTaskService.BxTask<Boolean, Void> sender, Boolean result)
				{
					BxLogger.info(LOG_TAG, "Update process completed...");

					// A null result is treated like false and reported as no updates available.
					result = (result != null ? result : false);
					if (result)
					{
						//Show update info.
						updatingView.SetInfoText("Update successful.");
						BxLogger.info(LOG_TAG, "... update successful.");
					}
					else
					{
						//Show update info.
						updatingView.SetInfoText("No updates available.");
						BxLogger.info(LOG_TAG, "... no updates available.");
					}

					//Change screen
					NextScreen();
				}
			});

		//Return without blocking
		return;
	}

	/**
	 * Unregistering first stops later update callbacks from touching this finished screen; the
	 * sleep then blocks the thread that delivered the task callback.
	 */
	private void NextScreen()
	{
		BxBootService bootService = BxServiceFactory.GetBootService();

		//Unregister update listener
		bootService.RemoveUpdateProcessListener(updateProcessListener);

		//Sleep for a while
		try { Thread.sleep(BxUpdateScreen.MESSAGE_WAIT_TIME); } catch (InterruptedException ie) {}

		BxLogger.debug(LOG_TAG, "Update screen about to send NEXT screen leave command.");
		
		Bundle bundle = new Bundle();
		// The clear-top flag travels both in the result bundle and on the intent itself.
		bundle.putInt("urn:bx:extra:intent:flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
		BxScreenResult result = new BxScreenResult("next", bundle);

		Intent exitIntent = new Intent(BxUpdateScreen.this, BxStartingActivity.class);
		exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Extras mark the launch as coming from an update and carry this screen's id and result.
		exitIntent.putExtra("update", true);
		exitIntent.putExtra("from.screen", GetScreenId());
		exitIntent.putExtra("from.screen.result", result);

		startActivity(exitIntent);
		// Finishing removes this screen once the starting activity has been launched.
		finish();
	}
}
