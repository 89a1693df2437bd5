/*
 * Checks two screens that need only a local account. The tutorial pager steps through its pages to
 * a finish button and closes on back, and the deals screen swaps between its card and its
 * instructions. buttonWithText is the view-tree search the deals test uses to find the About
 * button by its label.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;

import com.fentavik.grocery.activities.TutorialActivity;
import com.fentavik.grocery.deals.DealHonestDiscountsActivity;
import com.taltalio.lib.HorizontalPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest extends AppHarness {
    @Test
    public void tutorialPagesThroughToFinishAndBackClosesIt() {
        startWithLocalAccount();
        TutorialActivity tutorial = launch(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra(TutorialActivity.PARAM_IS_TUTORIAL, false));
        HorizontalPager pager = tutorial.findViewById(R.id.pager);
        // The pager has four pages, so three Next taps reach index 3, the last page, where the
        // Next button's label turns into the finish title.
        assertEquals(4, pager.getChildCount());
        for (int i = 0; i < 3; i++)
            click(tutorial, R.id.ButtonNext);
        assertEquals(3, pager.getCurrentScreen());
        assertEquals(tutorial.getString(R.string.title_finish), ((Button) tutorial.findViewById(R.id.ButtonNext)).getText().toString());
        pressBack(tutorial);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void dealsSwitchBetweenTheCardAndTheInstructions() {
        startWithLocalAccount();
        DealHonestDiscountsActivity deals = launch(new Intent(RuntimeEnvironment.getApplication(), DealHonestDiscountsActivity.class));
        // The test does not fix which panel shows first. It only requires that exactly one of the
        // two panels shows, and that the About button swaps them.
        boolean info = shows(deals, R.id.InstructionsWrapper);
        assertEquals(!info, shows(deals, R.id.CardContentsWrapper));
        buttonWithText(deals.getWindow().getDecorView(), deals.getString(R.string.title_about)).performClick();
        assertEquals(!info, shows(deals, R.id.InstructionsWrapper));
        assertEquals(info, shows(deals, R.id.CardContentsWrapper));
    }

    /**
     * Searches depth-first from v for the first Button whose text equals the given text, testing
     * each view before its children and the children in index order. Returns null when nothing
     * matches. contentEquals compares the CharSequence from getText as it is, without converting
     * it to a String first.
     */
    static android.view.View buttonWithText(android.view.View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = buttonWithText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
