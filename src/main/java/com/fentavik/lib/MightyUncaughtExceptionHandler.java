/*
 * Catches uncaught exceptions for the whole app, turns a crash into a text report saved through
 * AbsSettingsWrapper, and ends the process. On a later start, checkForErrorReports picks up the
 * saved report and asks the user whether to email it. The sending path goes through
 * onSendErrorReport, which shows a yes/no question, then onSendErrorReportConfirmed, which builds
 * an ACTION_SEND intent with a timestamped subject. onSendUsageScenario reuses that last step
 * without any crash. registerUncaughtExceptionHandler installs the handler once and keeps the
 * previous default for test runs.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MightyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Placed first in every report so the user's own description comes before the technical data.
     */
    private static final String REPORT_HEADER = "Please give a few details about the issue you experienced:";

    /**
     * The default handler at construction time; it is used only when running under tests.
     */
    protected Thread.UncaughtExceptionHandler defaultUEH;

    public MightyUncaughtExceptionHandler() {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Under tests the earlier handler takes the exception, so the test runner sees the failure
        // instead of the process being killed.
        if ( TestHelper.isInTests() ) {
            defaultUEH.uncaughtException(thread, e);
        } else {
            MightyLog.i("--- CRASH ---");

            String stacktrace = "Stack trace:\n" + GenericUtils.getStacktrace(e);
            Log.e("Unhandled", stacktrace);

            // Sections in order: header, an empty line for the user, device usage info, stack
            // trace, diagnostics and memory details, joined with a blank line between each.
            List<String> tokens = new ArrayList<String>();
            tokens.add(REPORT_HEADER);
            tokens.add("");
            tokens.add(MightyLog.getDeviceUsageInfo());
            tokens.add(stacktrace);
            tokens.add(Rx.about().diagnosticsText());
            tokens.add(MemoryAllocation.tracker().details());

            MightyLog.i( MemoryAllocation.tracker().details() );

            String errorReport = TextUtils.join("\n\n", tokens);

            // Saved before the process dies so the next launch can offer it through
            // checkForErrorReports.
            AbsSettingsWrapper.addErrorReport(errorReport, MightyLog.getUsageScenario());

            ThisApp.instance().onException(thread, e);

            // Outside tests the process ends here with exit status 10, and the exception is never
            // passed on to defaultUEH.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    public static void onSendErrorReport(final Activity activity, final String errorReport, final String usageScenario, final Runnable continueRunnable) {
        ThisApp.instance().onSendErrorReport(errorReport);
        int unhandledExceptionErrorMsgId = ThisApp.instance().unhandledExceptionErrorMsgId(errorReport);
        // The yes branch sends the report; continueRunnable is handed to the question as well
        // rather than run here.
        UIHelper.showYesNoQuestion(activity, unhandledExceptionErrorMsgId, Rx.r().msg_oops_id(), new Runnable() {

            @Override
            public void run() {
                MightyUncaughtExceptionHandler.onSendErrorReportConfirmed(activity, errorReport, getEmailPrefix() + " Error Report", usageScenario);
            }

        }, continueRunnable);
    }

    protected static void onSendErrorReportConfirmed(Activity activity, String errorReport, String emailSubject, String usageScenario) {
        // SimpleDateFormat with its default pattern and locale; the time makes each subject line
        // distinct.
        String when = new SimpleDateFormat().format(new Date());
        emailSubject = emailSubject + " " + when;
        // The email body is whatever onSendEmailToServer returns, not errorReport itself.
        String fullBody = ThisApp.instance().onSendEmailToServer(errorReport, emailSubject, usageScenario);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/csv");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Rx.about().errorEmails() });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, fullBody);
        activity.startActivity(Intent.createChooser(emailIntent, Rx.string(Rx.r().msg_share_error_report_id())));
    }
    
    public static void onSendUsageScenario(final Activity activity) {
    	// Same header as a crash report, but with diagnostics only and no stack trace.
    	String report = REPORT_HEADER + "\n\n\n\n" + 
    	    MightyLog.getDeviceUsageInfo() + "\n\n" + 
            Rx.about().diagnosticsText();
        
        onSendErrorReportConfirmed(activity, report, getEmailPrefix() + " Usage Scenario", MightyLog.getUsageScenario());
    }

    /**
     * The instanceof check makes repeated calls no-ops; otherwise a new handler would capture an
     * existing one of this class as defaultUEH.
     */
    public static void registerUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(existingHandler instanceof MightyUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new MightyUncaughtExceptionHandler());
        }
    }
    
    public static void checkForErrorReports(final Activity activity, final Runnable continueRunnable) {
        checkForErrorReports(activity, continueRunnable, 0);
    }

    public static void checkForErrorReports(final Activity activity, final Runnable continueRunnable, int delay) {
        final String errorReport = AbsSettingsWrapper.getErrorReport();
        final String usageScenario = AbsSettingsWrapper.getUsageScenarioForErrorReport();
        // With a saved report, continueRunnable goes to the question and delay is ignored; with
        // none, continueRunnable runs after delay ms.
        if (!TextUtils.isEmpty(errorReport)) {
            ThisApp.handler().post(new Runnable() {

                @Override
                public void run() {
                    MightyUncaughtExceptionHandler.onSendErrorReport(activity, errorReport, usageScenario, continueRunnable);
                    // Cleared once onSendErrorReport returns, not when the user answers, so a
                    // stored report is offered only once.
                    AbsSettingsWrapper.clearErrorReport();
                }
            });
        } else if ( continueRunnable != null ) {
            ThisApp.handler().postDelayed(continueRunnable, delay);
        }
    }
    
    /**
     * Gives text such as the app name, a space, then the full version, used to start each email
     * subject.
     */
    protected static String getEmailPrefix() {
    	return Rx.about().appName() + " " + Rx.about().appVersionFull();
    }

}
