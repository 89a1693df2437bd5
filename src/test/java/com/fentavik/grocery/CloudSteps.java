/*
 * Signs up or signs in from Home's welcome page by filling the user name and password fields
 * inside one form's wrapper and tapping that form's button. The same button is tapped before and
 * after enter fills the fields. followNextStarted returns whatever screen the app started
 * afterwards.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.fentavik.grocery.activities.HomeActivity;

/** Steps of the cloud tests, as a user takes them. */
class CloudSteps {
    /** Starts the app, signs up on the welcome page and returns the screen it opens. */
    static Activity signUp(String email, String password) {
        HomeActivity home = startApp();
        click(home, R.id.SignUp);
        enter(home, R.id.SignUpWrapper, email, password);
        click(home, R.id.SignUp);
        // After sign-up, this is the screen the app started, which the caller checks.
        return followNextStarted();
    }

    /** Starts the app, signs in on the welcome page; returns Home (the sign-in is under way). */
    static HomeActivity signIn(String login, String password) {
        HomeActivity home = startApp();
        click(home, R.id.SignIn);
        enter(home, R.id.SignInWrapper, login, password);
        click(home, R.id.SignIn);
        // No screen is awaited here, so callers can check failures that keep the app on Home.
        return home;
    }

    /** Signs in on the welcome page and returns the screen it opens. */
    static Activity signInAndOpen(String login, String password) {
        signIn(login, password);
        return followNextStarted();
    }

    static void enter(Activity activity, int section, String login, String password) {
        // Both forms use the same UserName and Password ids, so the section's wrapper decides
        // which form's fields get filled.
        View wrapper = activity.findViewById(section);
        ((EditText) wrapper.findViewById(R.id.UserName)).setText(login);
        ((EditText) wrapper.findViewById(R.id.Password)).setText(password);
    }

    static String uniqueEmail(String name) {
        return name + "-" + java.util.UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }
}
