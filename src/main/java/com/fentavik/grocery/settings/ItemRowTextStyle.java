/*
 * Sizes a row's text views from the user's text-size setting: text1 gets that size, and text2 to
 * text5 get a smaller one.
 */
package com.fentavik.grocery.settings;

import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.UIHelper;

public class ItemRowTextStyle
{
	public static void configureTextSize( View view )
	{
		float nameSize = SettingsWrapper.getTextSize();

		// Sizes 22, 18 and 16 map to 16, 14 and 12; any other size, e.g. 20, keeps 14.
		float smallerSize = 14;
		if ( nameSize == 22 ) smallerSize = 16;
		if ( nameSize == 18 ) smallerSize = 14;
		if ( nameSize == 16 ) smallerSize = 12;

		UIHelper.setTextSize( view, android.R.id.text1, nameSize );
		UIHelper.setTextSize( view, new int[] { android.R.id.text2, R.id.text3, R.id.text4, R.id.text5 }, smallerSize );
	}
}
