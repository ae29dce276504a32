/*
 * Activity subclass that relays each activity result it receives to the EvvoliaIAB passed into its
 * constructor.
 */
package com.evvolia.google;

import android.app.Activity;
import android.content.Intent;

public class ActionResultDelegate extends Activity{
	public EvvoliaIAB evvoliaIAB = null;
	public ActionResultDelegate(EvvoliaIAB activityTarget) {
		evvoliaIAB = activityTarget;
	}

	@Override
	protected void onActivityResult(int  request, int response, Intent data){
        super.onActivityResult(request, response, data);
		// Base handling runs first, then the stored target gets the same three values.
		evvoliaIAB.onActivityResult(request, response, data);
	}

}
