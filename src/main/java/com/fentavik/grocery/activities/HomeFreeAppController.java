/*
 * Offers the user a choice about data from the installed free version. If that version is not
 * obsolete, Yes migrates its data and No goes to welcome. If it is obsolete, the message says so,
 * Yes continues to welcome without copying and No closes the activity.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.services.MigrateService;
import com.fentavik.lib.Rx;
import com.renvatro.main.RenvaTro;

public class HomeFreeAppController extends HomeActivity.AbsHomeController {

	MigrateService.AppVersionInfo mFreeAppVersionInfo;

	public HomeFreeAppController(RenvaTro orm, Activity act, MigrateService.AppVersionInfo info) {
		super(orm, act);
		mFreeAppVersionInfo = info;
	}

	public int getLayoutResId() {
		return R.layout.home_yesno_question;
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean isObsolete = mFreeAppVersionInfo.isObsolete();

		// The chosen string is used as a format pattern with the free version's name as its
		// argument, and the result fills the Question control.
		int txtRes = isObsolete
				? R.string.msg_lite_is_outdated
				: R.string.msg_copy_from_lite_version;

		String text = Rx.string(txtRes);
		String text2 = String.format(text, mFreeAppVersionInfo.getVersionName());
		scope().ctrl(R.id.Question).text().set(text2);

		// Both buttons are rebound on each resume, so their meaning follows the obsolete flag at
		// that moment.
		if (isObsolete) {
			scope().ctrl(R.id.ButtonYes).onClick().set(onStartWithoutCopyingClick);
			scope().ctrl(R.id.ButtonNo).onClick().set(onCloseActivityClick);
		} else {
			scope().ctrl(R.id.ButtonYes).onClick().set(onMigrateLiteDataClick);
			scope().ctrl(R.id.ButtonNo).onClick().set(onStartWithoutCopyingClick);
		}
	}

	final View.OnClickListener onStartWithoutCopyingClick = new View.OnClickListener() {
		public void onClick(View v) {
			activity().navigateToWelcome();
		}
	};

	final View.OnClickListener onMigrateLiteDataClick = new View.OnClickListener() {
		public void onClick(View v) {
			activity().migrateExistingDataFromFreeApp();
		}
	};

	final View.OnClickListener onCloseActivityClick = new View.OnClickListener() {
		public void onClick(View v) {
			activity().finish();
		}
	};

}
