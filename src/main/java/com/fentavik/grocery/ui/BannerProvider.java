/*
 * Picks rotating banners from a CSV table whose first row holds the column names. CSVDataSet keeps
 * a cursor over the rows and moves it while skipping rows that isAcceptable rejects. BannerDataSet
 * loads the table from a CSV saved in settings, or from the bundled raw resource when nothing is
 * saved, filters rows by version, market, locale, country and dismissal, and reloads the table
 * after each full cycle. BannerProvider keeps one BannerDataSet and hands out single-row Banner
 * snapshots. DownloadBannersFromURL saves a fresh CSV on a background thread, and the data set
 * picks it up on its next load.
 */
package com.fentavik.grocery.ui;

import android.text.TextUtils;

import com.taltalio.lib.SimpleCSVParser;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Deprecated
public class BannerProvider { 
	/**
	 * Rows are String arrays matched to the column names by position. A cursor value of -1 means
	 * no row is selected yet.
	 */
	static public class CSVDataSet {
			public CSVDataSet() {}
			public CSVDataSet(List<String> columns, List<String[]> rows) {
				_columns = columns;
				_rows = rows;
			}
			protected List<String> _columns;
			protected List<String[]> _rows;
			protected int _currentRow = -1;
			public List<String> columns() {
				return _columns;
			}
			public List<String[]> rows() {
				return _rows;
			}
			protected boolean _isCycling = false;
			/**
			 * Moves the cursor until it reaches an acceptable row and returns true. It returns
			 * false when it runs past the end on the first pass, when it comes back to its
			 * starting row, or when there are no rows. A cycling set that started on a real row
			 * wraps around: it calls afterFullCycle, resets to -1 and searches once more, and that
			 * second search cannot wrap because it starts at -1. For example, with 3 rows,
			 * starting at 1 and moving forward, the cursor visits 2, then wraps and tries 0, 1 and
			 * 2.
			 */
			public boolean moveToNext(boolean forward) {
				boolean result = false;
				if (_rows.size()>0 && _currentRow < _rows.size()) {
					final int startedAt = _currentRow;
					do {
						if (forward) {
							_currentRow += 1;
							if (_currentRow>=_rows.size()) {
								if (startedAt<0 || !_isCycling) return result;
								afterFullCycle();
								_currentRow = -1;
								result = moveToNext(forward);
								return result;
							}
						}
						else {
							// Moving backward from "no row" starts just past the last row, so the
							// first row checked is the last one.
							if (_currentRow==-1)
								_currentRow = _rows.size();
							_currentRow -= 1;
							if (_currentRow<0) {
								if (startedAt<0 || !_isCycling) return result;
								afterFullCycle();
								 _currentRow = -1;
								result = moveToNext(forward);
								return result;
							}
						}
						// After one full loop the cursor is back on the starting row and stays
						// there, and the method returns false.
						if (_currentRow == startedAt) return result;
					}
					while (!isAcceptable());
					result = true;
					return result;
				}
				return result;
			}
			protected void afterFullCycle() {}
			/**
			 * This base check does not reject -1. getField returns "" for -1, so subclasses that
			 * require non-empty fields do reject it.
			 */
			public boolean isAcceptable() {
				return _rows != null && _rows.size()>_currentRow;
			}
			/**
			 * Returns "" for an invalid cursor, for an unknown column, or for a row shorter than
			 * the column list.
			 */
			public String getField(String fieldName ) {
				String result = "";
				if (_currentRow < _rows.size() && _currentRow>=0) {
					String[] currentRow = _rows.get(_currentRow);
					int fieldIndex = _columns.indexOf(fieldName);
					if (fieldIndex >= 0 && currentRow != null && fieldIndex < currentRow.length)
						result = currentRow[fieldIndex];
				}
				return result;
			}
			/**
			 * Parses the field as an int. Text that is empty, not a number, or outside the int
			 * range gives 0.
			 */
			public long getFieldLong(String fieldName) {
				String field = getField(fieldName);
				long result = 0;
				try {
					result = Integer.parseInt(field);
				} catch (Exception e) {}
				return result;
			}
	}

	/**
	 * Wraps a single row with the cursor fixed on it. Moving the cursor is turned off, so the
	 * snapshot never changes.
	 */
	static public class Banner extends CSVDataSet {
		int bannerRotateInterval = 10000;
		public Banner(List<String> columns, List<String[]> rows) {
			super(columns, rows);
			if (rows.size()>0) {
				_currentRow = 0;
			}
		}
		@Override
		public boolean moveToNext(boolean forward) {
			return false;
		}
		public String code() {
			return getField(BannerDataSet.CODE);
		}
		/**
		 * The field is read in seconds and converted to milliseconds. "15" gives 15000, and a
		 * missing or zero value falls back to bannerRotateInterval, 10000 ms.
		 */
		public long duration() {
			long result = getFieldLong(BannerDataSet.DURATION)*1000;
			if (result == 0) result = bannerRotateInterval;
			return result;
		}
		public String url() {
			return getField(BannerDataSet.URL);
		}
	}
	static public class BannerDataSet extends CSVDataSet {
		public BannerDataSet() {
			// Loads the downloaded CSV if one was saved, else the bundled resource. A failed first
			// parse is logged and leaves columns and rows empty.
			load();
			_isCycling = true;
		}
		static final public String CODE = "Id";
		static final public String MIN_VERSION = "Min Version";
		static final public String MAX_VERSION = "Max Version";
		static final public String DURATION = "Duration";
		static final public String TITLE = "Title";
		static final public String URL = "URL";
		static final public String DISMISS_ALL = "DISMISS ALL";
		static final public String LOCALE = "Locale";
		static final public String COUNTRY = "Country";
		static final public String ALWAYS_SHOW = "Always show";
		static final public String VERSION_TYPE = "Version Type";
		static final public String MARKET = "Market";

		/**
		 * The first parsed line becomes the column list and the rest become rows. The row list is
		 * a copy, so removing the header leaves the parser's lines untouched.
		 */
		public void load() {
			try {
				SimpleCSVParser source = new SimpleCSVParser();
				String bannersCSV = SettingsWrapper.getBannersCSV();
				if (TextUtils.isEmpty(bannersCSV))
					source.parse(ThisApp.context().getResources(), R.raw.banners);
				else source.parse(bannersCSV);
				_columns = Arrays.asList(source.lines.get(0));
				_rows = new ArrayList<String[]>(source.lines);
				_rows.remove(0);
			} catch (Exception e) {
				MightyLog.i("Banners CSV load failed: " + e);
				// If a reload fails, the data already loaded is kept. Empty lists are put in place
				// only when nothing was loaded before.
				if (_columns == null || _rows == null) {
					_columns = new ArrayList<String>();
					_rows = new ArrayList<String[]>();
				}
			}
		}
		@Override
		protected void afterFullCycle() {
			load();
		}
		/**
		 * The cursor must be on a valid row, because get(-1) throws. The banner shares this set's
		 * column list.
		 */
		public Banner getBanner() {
			List<String[]> rows = new ArrayList<String[]>();
			rows.add( rows().get( _currentRow ) );
			return new Banner(columns(), rows);
		}
		// next line moves to banner with code givenCode, but if it is not found, returns to current banner
		public void gotoBanner(String bannerCode) {
			int savedCurrentRow = _currentRow;
			try {
				for (int i = 0; i < _rows.size(); i++) {
					_currentRow = i;
					String currentBannerCode = this.getField(CODE);
					if (TextUtils.equals(bannerCode, currentBannerCode)) {
						savedCurrentRow = i;
						return;
					}
				}
			}
			finally {
				_currentRow = savedCurrentRow;
			}
		}
		@Override
		public boolean isAcceptable() {
			boolean result = super.isAcceptable();
			result = result && !TextUtils.isEmpty( getField(CODE) );
			result = result && !TextUtils.isEmpty( getField(TITLE) );
			long currentVersion = GenericUtils.getManifestVersionCode(); 
			long maxVersion = getFieldLong(MAX_VERSION);
			long minVersion = getFieldLong(MIN_VERSION);
			boolean versionOK = (maxVersion==0 || currentVersion <= maxVersion) && (minVersion==0 || currentVersion >= minVersion);
			result = result && versionOK;
			// check Version Type:
			{
				String versionType = getField(VERSION_TYPE);
				boolean versionTypeOK = TextUtils.isEmpty(versionType) || TextUtils.equals(versionType, TaltaLioApp.app().getVersionType());
				result = result && versionTypeOK;
			}
			// check Market: 
			{
				String marketName = getField(MARKET);
				boolean marketNameOK = TextUtils.isEmpty(marketName) || TextUtils.equals(marketName, TaltaLioApp.app().getMarket());
				result = result && marketNameOK;
			}
			// check locale:
			{
				Locale locale = java.util.Locale.getDefault();
				String currentLocale = locale.getISO3Language();
				String localeField = getField(LOCALE);
				boolean localeOK = TextUtils.isEmpty(localeField) || TextUtils.equals(localeField, currentLocale);
				result = result && localeOK;
			}
			// check country:
			{
				Locale locale = java.util.Locale.getDefault();
				String currentCountry = locale.getISO3Country();
				String countryField = getField(COUNTRY);
				boolean countryOK = TextUtils.isEmpty(countryField) || TextUtils.equals(countryField, currentCountry);
				result = result && countryOK;
			}
			// check hidden:
			{
				String setting = BannerProvider.BannerDataSet.CODE; 
				String bannerCode = getField(setting);
				boolean bannerHidden = SettingsWrapper.isInSet("bannersHidden", DISMISS_ALL) || SettingsWrapper.isInSet("bannersHidden", bannerCode); 
				boolean alwaysShow = TextUtils.equals("Y", getField(ALWAYS_SHOW) );
				bannerHidden &= !alwaysShow;
				result = result && !bannerHidden;
			}
			return result;
		}
	}

	protected BannerDataSet banners = new BannerDataSet();
	/**
	 * Returns null when no further acceptable banner is found.
	 */
	public Banner gotoNextBanner(boolean forward) {
		Banner result = null;
		if (banners.moveToNext(forward)) {
			result = banners.getBanner();
		}
		return result;
	}

	/**
	 * If the current row is not acceptable, as with the initial -1, the cursor first moves
	 * forward, so the result can be null.
	 */
	public Banner getBanner() {
		if (!banners.isAcceptable()) return gotoNextBanner(true);
			else return banners.getBanner();
	}
	public void gotoBanner(String bannerCode) {
		banners.gotoBanner(bannerCode);
	}

	/**
	 * Runs the download once on its own thread. A run returns early when the check interval has
	 * not passed yet.
	 */
	public static class DownloadBannersFromURL extends Thread {
		protected Runnable _afterExecuteRunnable; 
		public static void startDownload(Runnable runAfterDownload){
			DownloadBannersFromURL t = new DownloadBannersFromURL();
			t._afterExecuteRunnable = runAfterDownload;
			t.start();
		}
		public static void startDownload(){
			startDownload(null);
		}
		@Override
		public void run() {
			super.run();
			try {
				// check at most every 6 hours
				if( !SettingsWrapper.isTimePassed("lastBannerCheckTimestamp", ClientConsts.BANNER_CHECK_INTERVAL) ) 
					return;
				String bannersCSVFormat = "https://docs.google.com/spreadsheet/pub?hl=en_US&hl=en_US&key=YOUR_SPREADSHEET_KEY&single=true&gid=0&output=csv";
				String banners = URLStream.readURLAsString(bannersCSVFormat);
				// A null response returns before the timestamp is saved, so the next run tries
				// again.
				if (banners == null) 
					return;
				SettingsWrapper.saveTimestamp("lastBannerCheckTimestamp");
				SettingsWrapper.setBannersCSV(banners);
				MightyLog.i("New loaded banners: " + banners.length() + " bytes");
			}
			finally {
				// The callback is posted in every case, including the early returns, and only when
				// a callback was supplied.
				if (_afterExecuteRunnable != null)
					ThisApp.handler().post(_afterExecuteRunnable);
			}
		}; 
	}
}
