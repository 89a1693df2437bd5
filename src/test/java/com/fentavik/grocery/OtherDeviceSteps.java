/*
 * Runs the second-device half of a cloud test, one step per test method, each starting from a
 * fresh app that either signs in to an existing account or starts with a local one. A step drives
 * the screens and then checks what arrived from the cloud or what was sent to it. Every input is
 * read from a system property, such as cloud.login, cloud.item or barcode, so the caller must set
 * the properties before the step runs. The steps share no state with one another.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CloudSteps.*;
import static com.fentavik.grocery.DeviceSteps.*;
import static com.fentavik.grocery.ShoppingSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.lib.Promise;
import com.fentavik.sync.CloudService;
import com.taltalio.lib.PhotoManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * What the other device of the cloud tests does, each step in its own JVM with a fresh app (OtherDevice runs them).
 * The steps read what they need from system properties: cloud.login, cloud.password, ...
 */
@RunWith(RobolectricTestRunner.class)
public class OtherDeviceSteps {
    /** On a failure, prints the app's log, which the test that ran this step shows. */
    @Rule
    public TestWatcher log = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            // Each log entry becomes one line prefixed with LOG and its tag. A throwable's stack
            // trace is appended only when the entry has one, so plain entries end at their
            // message.
            ShadowLog.getLogs().forEach(l -> System.out.println("LOG " + l.tag + ": " + l.msg
                    + (l.throwable != null ? " " + android.util.Log.getStackTraceString(l.throwable) : "")));
        }
    };

    /** Signs in on the welcome page and checks that the account's lists came from the cloud. */
    @Test
    public void signInBringsTheLists() {
        signInAndOpen(System.getProperty("cloud.login"), System.getProperty("cloud.password"));
        // The list is matched by its uid rather than its name, so a local list with the same name
        // cannot pass the check. A missing row is reported by the assertNotNull below.
        ListEntity groceries = orm().selectOne(ListEntity.class, "uid = ?", System.getProperty("cloud.list.uid")).get();
        assertNotNull("the list came from the cloud", groceries);
        assertEquals(System.getProperty("cloud.list.name"), groceries.name().get());
        // Integer.getInteger returns null when cloud.list.count is unset, so intValue() would then
        // throw instead of comparing. The count makes sure sign-in brought exactly the account's
        // lists, no more and no fewer.
        assertEquals(Integer.getInteger("cloud.list.count").intValue(), orm().countOf(ListEntity.class).get().intValue());
    }

    /** Signs in, finds Milk and Eggs, adds Bread, deletes Milk, and taps Sync now until nothing is left to send. */
    @Test
    public void signInAddBreadDeleteMilkAndSync() {
        Activity list = signInAndOpen(System.getProperty("cloud.login"), System.getProperty("cloud.password"));
        // Both rows must be present before edit mode is entered, because the delete tap below
        // needs the Milk row to exist.
        assertTrue(waitUntil(() -> row(list, "Milk") != null && row(list, "Eggs") != null));
        addByLookup(list, "Bread");
        click(list, R.id.ButtonCloseItemLookup);
        // Edit mode is switched on only around the delete tap, which goes through the row's
        // ImageButtonDelete. It is switched off again before syncing.
        click(list, R.id.ButtonEditModeTop);
        tapInRow(list, "Milk", R.id.ImageButtonDelete);
        click(list, R.id.ButtonEditModeTop);

        tapOverflow(list, "Sync now");
        // Each poll collects the account's pending local changes and counts as done only if the
        // collection finishes within 5000 ms and reports nothing left. A timeout from awaitSafe
        // makes that poll count as not done, so success means both the Bread addition and the Milk
        // deletion were sent.
        assertTrue("all went up", waitUntil(() -> {
            Promise<CloudService.LocalChanges> changes = orm().cloudService().collectLocalChangesForAccount(orm().account());
            return changes.awaitSafe(5000) && !changes.get().hasChanges();
        }));
    }

    /** A fresh app with a local account scans the barcode: the lookup finds what the other device suggested. */
    @Test
    public void scanFindsTheSuggestedBarcode() {
        installScanner();
        firstScan(startWithLocalAccount(), System.getProperty("barcode"));
        BarcodeEditActivity edit = followNextStarted();
        assertEquals(System.getProperty("barcode.name"), text(edit, R.id.EditProductName));
    }

    /** Signs in and opens the item's editor: this fresh app has no local copy of the photo; it comes from the cloud. */
    @Test
    public void signInAndSeeTheItemsPhoto() {
        // External storage is marked as mounted because the cached photo file checked below lives
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity list = signInAndOpen(System.getProperty("cloud.login"), System.getProperty("cloud.password"));
        String name = item(System.getProperty("cloud.item")).photoName();
        // The expected path is built under Android/data/<package>/cache, using the file name
        // PhotoManager gives the small size of this photo. It is computed before the editor opens,
        // so the file existing afterwards shows that opening the editor wrote it.
        File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/" + list.getPackageName() + "/cache/"
                + PhotoManager.getS3FileNameLocal(name, PhotoManager.PHOTO_SIZE_SMALL));

        Activity edit = openEditor(list, System.getProperty("cloud.item"));

        ImageView photo = edit.findViewById(R.id.ImageViewProductPhoto);
        // The check waits until the image view is visible and holds a drawable, and only then
        // looks for the cache file.
        assertTrue(waitUntil(() -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null));
        assertTrue("the photo came from the cloud into the cache", cached.exists());
    }
}
