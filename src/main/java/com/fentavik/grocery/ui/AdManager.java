/*
 * Chooses the home-screen ad from a string-array resource, using a rotating index kept in
 * SettingsWrapper. The entry equal to hdAdText is dropped when ads are disabled; otherwise it maps
 * to AdBanner, which uses two fixed views. Any other text becomes a TextBubble written into a
 * TextView.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdManager {
	protected static final String hdAdText = "HD Ad";
	private Activity _activity;

	public AdManager(Activity activity) {
		_activity = activity;
	}

	public AbsAdBanner getBanner() {
		// No banner at all until the database reports ready, so callers must handle null.
		if (!MightyDB.isReadyToGo()) return null;
		String adText = getAdText();
		if (adText.equals(hdAdText)) return new AdBanner();
		else return new TextBubble(adText);
	}

	public void next() {
		SettingsWrapper.nextCurrentAdIndex();
	}

	public List<String> getAds() {
		String[] ads = _activity.getResources().getStringArray(R.array.home_screen_ads);
		List<String> result = new ArrayList<String>(Arrays.asList(ads));
		if (!SettingsWrapper.isShowAds())
			while (result.contains(hdAdText)) result.remove(hdAdText);
		return result;
	}

	public String getAdText() {
		List<String> ads = getAds();
		int adIndex = SettingsWrapper.getCurrentAdIndex();
		// A stale index is reset and saved. Example: index 4 with five entries, then the HD entry
		// is removed, leaving four entries, so index 4 becomes 0.
		if (adIndex >= ads.size()) {
			adIndex = 0;
			SettingsWrapper.setCurrentAdIndex(adIndex);
		}
		// An empty list yields "", which getBanner turns into a TextBubble with empty text.
		return ads.size() > 0 ? ads.get(adIndex) : "";
	}

	public abstract class AbsAdBanner {
		public abstract View getView();

		public View getInverseView() {
			return null;
		}

		public int getDuration() {
			// Default display duration inherited by both banner types, since neither overrides it.
			return 7000;
		}
	}

	public class AdBanner extends AbsAdBanner {
		public int getViewId() {
			return R.id.HonestDiscountMainAd;
		}

		@Override
		public View getView() {
			return _activity.findViewById(R.id.HonestDiscountMainAd);
		}

		@Override
		public View getInverseView() {
			return _activity.findViewById(R.id.HonestDiscountButtonAd);
		}
	}

	public class TextBubble extends AbsAdBanner {
		private String _text;

		public TextBubble(String text) {
			_text = text;
		}

		@Override
		public View getView() {
			View adView = _activity.findViewById(R.id.TextViewAds);
			// Returns null when the current layout has no ad text view, before any text is set.
			if (adView == null) return null;
			((TextView)adView).setText(_text);
			return adView;
		}
	}
}
