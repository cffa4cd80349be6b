/*
 * Mock screen that stacks six buttons, each labelled with a command and a transition name. A click
 * leaves the screen with that button's command as the result. Prepare does nothing, and Exit
 * always returns false.
 */
package dalbetia.mobile.mock;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxClassicScreen;
import dalbetia.mobile.screen.BxScreenResult;

public class BxMockScrOne extends BxClassicScreen implements View.OnClickListener {
	
	/**
	 * Built on the first Delegate call. Index i of buttons, buttonCommands and transitions belong
	 * together, so all three arrays must keep length six.
	 */
	Button[] buttons;
	
	String[] buttonCommands = new String[]
				{
					"qwe:cmd:asd",
					"qwe:cmd:zxc",
					"qwe:cmd:qwe3",
					"qwe:cmd:qwe4",
					"qwe:cmd:qwe5",
					"qwe:cmd:qwe6"
				};
	
	String[] transitions = new String[] {
			"slide",
			"flip",
			"cover",
			"curl",
			"tabs",
			"none"
	};
	
	@Override
	public void Prepare(BxDataContext dataContext) {

	}

	@Override
	public void Delegate(boolean isFirstTime) {
		
		if(isFirstTime){
			Log.e("bx", "mockOne.delegate() called for first time");
			
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			buttons = new Button[6];
			
			int i;
			for(i = 0; i < buttons.length; i++){
				
				buttons[i] = new Button(this);
				buttons[i].setOnClickListener(this);
				// Example: index 0 gives "Execute qwe:cmd:asd --> slide". The transition name
				// shows only in the label; the result carries just the command.
				buttons[i].setText("Execute " + buttonCommands[i] + " --> " + transitions[i]);
				
				linearLayout.addView(buttons[i]);
				
			}
			
			AddContentView(linearLayout);
		} else {
			Log.e("bx", "mockOne.delegate() called for second or < time");
		}

		// Called on every pass, after the one-time view setup.
		super.Delegate(isFirstTime);
	}

	@Override
	public boolean Exit() {
		
		return false;
		
	}

	@Override
	public void onClick(View v) {
		
		for(int i=0; i < buttons.length;i++){
			
			// Buttons are matched by identity against the clicked view.
			if(v == buttons[i]){
				
				Leave(
					new BxScreenResult(
						buttonCommands[i]
					)
				);
				
				
			}
			
		}
		
	}

}
