/*
 * Builds the help screen's menu. It has contact and rate rows, two video rows and three reading
 * rows under their own section headers, and an About row that shows the full app version. Each
 * row's Runnable calls a protected handler, so a subclass can override one target without
 * rebuilding the menu. Every handler except contact starts a transition through
 * TaltaLioApp.transitionFrom, either to an in-app screen or to a URL opened in an external app.
 */
package com.fentavik.grocery.activities.more;

import com.taltalio.lib.AppParamsTaltaLio;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.Rx;

public class HelpActivity extends AbsMoreActivity implements ClientConsts {

	protected Runnable _onResumeRunnable = null;

	@Override
	protected void onPopulateRows(MightyMenu menu) {

		menu.add(R.string.title_contact_us)
			.icon(R.attr.navContactUs)
			.action(new Runnable() {
				public void run() {
					onContactUsClick();
				}
			});

		menu.add(R.string.title_rate_app)
			.icon(R.attr.navUpgrade)
			.action(new Runnable() {
				public void run() {
					onRateAppClick();
				}
			});

		// A section row has no icon or action; it only labels the rows added after it.
		menu.add(R.string.title_watch)
			.section(true);
		
		menu.add(R.string.tutorial_title)
			.icon(R.attr.navVideo)
			.action(new Runnable() {
				public void run() {
					onTutorialClick();
				}
			});
		
		menu.add(R.string.title_whats_new)
			.icon(R.attr.navVideo)
			.action(new Runnable() {
				public void run() {
					onWhatsNewClick();
				}
			});				
		
		menu.add(R.string.title_read)
			.section(true);		
		
		menu.add(R.string.title_faq)
			.icon(R.attr.navRead)
			.action(new Runnable() {
				public void run() {
					onFaqClick();
				}
			});
		
		menu.add(R.string.title_users_guide)
			.icon(R.attr.navRead)
			.action(new Runnable() {
				public void run() {
					onUsersGuideClick();
				}
			});		
		
		menu.add(R.string.title_license)
			.icon(R.attr.navLicense)
			.action(new Runnable() {
				public void run() {
					onLicenseClick();
				}
			});

		menu.add(R.string.title_about)
			.comment(Rx.about().appVersionFull())
			.icon(R.attr.navAbout)
			.action(new Runnable() {
				public void run() {
					onAboutClick();
				}
			});
	}

	protected void onContactUsClick() {
		// Hands off to the exception handler's usage-scenario sender instead of to a transition.
		MightyUncaughtExceptionHandler.onSendUsageScenario(activity());
	}

	protected void onRateAppClick() {
		TaltaLioApp.transitionFrom(activity()).toRateApp();
	}
	
	protected void onTutorialClick() {
	    // The video URL comes from app parameters rather than a fixed string and is opened in an
	    // external app.
	    String videoUrl = AppParamsTaltaLio.tutorialVideoUrl();
        TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(videoUrl);
	}

	protected void onWhatsNewClick() {
        String videoUrl = AppParamsTaltaLio.whatsnewVideoUrl();
        TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(videoUrl);
    }	
	
	protected void onUsersGuideClick() {
        // This and the next two handlers open fixed pages in an external app rather than in an
        // in-app screen.
        TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp("http://www.listmaker.example/shopping-list-app-users-guide/");
    }
	
	protected void onFaqClick() {
	    TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp("http://www.listmaker.example/faq/");
	}

	protected void onLicenseClick() {
		TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp("http://www.listmaker.example/privacy/");
	}

	protected void onAboutClick() {
		TaltaLioApp.transitionFrom(activity()).toAbout();
	}

}
