/*
 * Busy home screen that reuses the splash layout and shows its BusyIndicator on each resume, which
 * navigateToProgressOfTask then points at the running task.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;

import com.fentavik.grocery.R;
import com.renvatro.main.RenvaTro;

public class HomeBusyController extends HomeActivity.AbsHomeController {

	public HomeBusyController(RenvaTro orm, Activity act) {
		super(orm, act);
	}

	public int getLayoutResId() {
		return R.layout.home_splash;
	}

	@Override
	public void onResume() {
		super.onResume();

		scope().ctrl(R.id.BusyIndicator).show(true);
	}

}
