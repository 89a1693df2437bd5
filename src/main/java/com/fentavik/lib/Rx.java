/*
 * Gives static access to app strings, raw resources and app and device information through two
 * replaceable provider objects. string(int) and the title helpers go through the current
 * AbsResourceProvider, which by default passes ids to ThisApp.string. setR and setAbout swap the
 * providers for the whole process, so they belong before any code that reads them. stringEn keeps
 * a separate English Resources object, and AbsAboutProvider adds device model and screen details
 * read from the default display.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Rx {

	/**
	 * Built lazily by stringEn and reused afterwards, so a configuration change made after the
	 * first call is not reflected in it.
	 */
	private static Resources _rEn;
	public static String string(int r) {
		return r().string(r);
	}

	public static String raw(int r) {
		return raw(ThisApp.context(), r);
	}

	/**
	 * Sizes the buffer from available(), reads once and decodes with the platform default charset;
	 * returns null when opening or reading throws.
	 */
	public static String raw(Context context, int r) {
		String s = null;
		try{
			Resources resources = context.getResources();
			InputStream is = resources.openRawResource(r);
			byte[] b = new byte[is.available()];
			is.read(b);
			s = new String(b);
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
		return s;
	}
	
	/**
	 * Resolves each id through string(int) in array order and joins the results, e.g. ids
	 * resolving to "a" and "b" joined with ", " give "a, b"; an empty array gives an empty string.
	 */
	public static String string(int[] rids, String joinWith) {
		
		List<String> tokens = new ArrayList<String>();
		for(int rid : rids) {
			tokens.add(string(rid));
		}
		return TextUtils.join(joinWith, tokens);
	}

	public static String stringEn(int r) {
		if(_rEn == null) {
			Configuration conf = new Configuration(ThisApp.context().getResources().getConfiguration());
			conf.locale = new Locale("en");
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) ThisApp.context().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// Shares the app's AssetManager, so lookups use the same resource tables but pick the
			// English-qualified values.
			_rEn = new Resources(ThisApp.context().getResources().getAssets(), metrics, conf);
		}
		return _rEn.getString(r);
	}

	public static AbsResourceProvider r() {return _r;}
	/**
	 * Default until setR is called: it returns fixed English text for the title helpers and 0 for
	 * every id.
	 */
	private static AbsResourceProvider _r = new EnglishResourceProvider();
	
	public static AbsAboutProvider about() {return _about;}
	private static AbsAboutProvider _about = new DummyAboutProvider();
	

	public static void setR(AbsResourceProvider r) {
		_r = r;
	}
	
	public static void setAbout(AbsAboutProvider _about) {
		Rx._about = _about;
	}
	
	/**
	 * resolveRefs is false, so a reference-typed attribute leaves the referenced resource id in
	 * data; returns -1 when the theme lacks the attribute or holds a non-reference value.
	 */
	public static int getDrawableId(View view, int attrId){
	    int res = -1;
	    TypedValue outValue = new TypedValue();
	    Resources.Theme theme = view.getContext().getTheme();
	    if (theme.resolveAttribute(attrId, outValue, false)
	            && outValue.type == TypedValue.TYPE_REFERENCE) {
	        res = (int) outValue.data;
	    }
	    return res;
	}


	/**
	 * Subclasses map UI roles to resource ids; each title getter resolves its id through
	 * Rx.string, so overriding only the id method is enough unless the text is fixed, as in
	 * EnglishResourceProvider.
	 */
	public static abstract class AbsResourceProvider {
		public String string(int string_id) {
			return ThisApp.string(string_id);
		}
		public abstract int title_yes_id();
		public String title_yes() {
			return Rx.string(title_yes_id());
		}
		public abstract int title_no_id();
		public String title_no() {
			return Rx.string(title_no_id());
		};
		public abstract int title_ok_id();
		public String title_ok() {
			return Rx.string(title_ok_id());
		};
		public abstract int title_cancel_id();
		public String title_cancel() {
			return Rx.string(title_cancel_id());
		};

		public abstract int title_close_id();
		public String title_close() {
			return Rx.string(title_close_id());
		};
		public abstract int title_enter_text_id();
		public String title_enter_text() {
			return Rx.string(title_enter_text_id());
		}
		public abstract int single_field_editor_id();
		public abstract int EditTextField_id();
		public abstract int LabelDetails_id();
		public abstract int ButtonCalc_id();
		public abstract int ButtonATM_id();
		
		public abstract int msg_please_share_error_report_id();
		public abstract int msg_oops_id();
		public abstract int msg_share_error_report_id();
		
		/**
		 * Called by SimpleTextEditor when no calculator app could be launched; does nothing unless
		 * overridden.
		 */
		public void onCalculatorNotFoundError(Activity activity) {}
	}
	
	/**
	 * Overrides each title getter with a literal so that text works without resources; every id is
	 * 0, so code that inflates layouts or looks up views by these ids needs a real provider
	 * installed.
	 */
	public final static class EnglishResourceProvider extends AbsResourceProvider {
		@Override
		public String title_yes() {return "Yes";}
		@Override
		public int title_yes_id() {return 0;}
		@Override
		public String title_no() {return "No";}
		@Override
		public int title_no_id() {return 0;}

		@Override
		public String title_ok() {return "OK";}
		@Override
		public int title_ok_id() {return 0;}
		@Override
		public String title_cancel() {return "Cancel";}
		@Override
		public int title_cancel_id() {return 0;};
		@Override
		public String title_close() {return "Close";}
		@Override
		public int title_close_id() {return 0;}

		@Override
		public String title_enter_text() {return "Enter text";}
		@Override
		public int title_enter_text_id() {return 0;}

		@Override
		public int single_field_editor_id() {return 0;}
		@Override
		public int EditTextField_id() {return 0;}
		@Override
		public int LabelDetails_id() {return 0;}
		@Override
		public int ButtonCalc_id() {return 0;}
		@Override
		public int ButtonATM_id(){return 0;}
		
		@Override
		public int msg_please_share_error_report_id() {return 0;}
		@Override
		public int msg_oops_id() {return 0;}
		@Override
		public int msg_share_error_report_id() {return 0;}
	}
	
	public static abstract class AbsAboutProvider {
		public abstract String appVersion();
		public abstract String appVersionFull();
		public abstract String appName();
		public abstract String appCode();
		public abstract String errorEmails();
		
        public String deviceModel(){
            return android.os.Build.MODEL;
        }
        
        public Display display() {
        	WindowManager wm = (WindowManager) ThisApp.context().getSystemService(Context.WINDOW_SERVICE);
        	return wm.getDefaultDisplay();
        }
        
        public DisplayMetrics metrics() {
        	DisplayMetrics metrics = new DisplayMetrics();
        	Display display = display();
        	display.getMetrics(metrics);
        	return metrics;
        }
        
        /**
         * Puts the shorter side first whatever the rotation, e.g. a 1920x1080 landscape display at
         * 480 dpi gives "1080x1920d480", while getScreenResolution keeps the current order and
         * gives "1920x1080d480".
         */
        public String getPortraitScreenResolution(){
            Display display = display();
            int x = Math.min(display.getWidth(), display.getHeight());
            int y = Math.max(display.getWidth(), display.getHeight());
            return String.format(SCREEN_RESOLUTION_TEMPLATE, x, y, metrics().densityDpi);
        }
		public static final String SCREEN_RESOLUTION_TEMPLATE = "%dx%dd%d";

        public String getScreenResolution(){
            Display display = display();
            int x = display.getWidth();
            int y = display.getHeight();
            return String.format(SCREEN_RESOLUTION_TEMPLATE, x, y, metrics().densityDpi);
        }
        
        public String diagnosticsText() {
        	return "";
        }
		
	}
	
	static class DummyAboutProvider extends AbsAboutProvider{
		@Override
		public String appVersion() {
			return "1.0";
		}
		@Override
		public String appVersionFull() {
			return "1.0.1";
		}
		@Override
		public String appName() {
			return "AppName";
		}
		@Override
		public String appCode() {
			return "AppCode";
		}
		@Override
		public String errorEmails() {
			return "error.reports@mail.example";
		}
	}
}
