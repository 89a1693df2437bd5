/*
 * Checks the photo flow from end to end for a newly signed-up cloud account. The item editor picks
 * a gallery image, which the shadow content resolver serves from bytes built by jpeg(). The app
 * then stores the photo in two sizes under the account's photos prefix in StandIns.objectStore()
 * and syncs the item row carrying the photo name. Finally a second JVM signs in and must show the
 * photo.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CloudSteps.*;
import static com.fentavik.grocery.DeviceSteps.nextStartedForResult;
import static com.fentavik.grocery.ShoppingSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import servers.StandIns;

/** Photos of an item of a cloud account, stored through the S3 client on the object store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppHarness {
    @Test
    public void aPickedPhotoIsStoredInTheCloudAndShownWhereNoLocalCopyIsLeft() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String email = uniqueEmail("pia");
        Activity list = signUp(email, "secret1");
        addByLookup(list, "Apples");
        Activity edit = openEditor(list, "Apples");

        click(edit, R.id.ProductPhotoButton);
        choose("Pick photo");
        // The pick is answered by hand. The GET_CONTENT intent the editor started is taken, the
        // content Uri's stream is registered, and only then is the result delivered, so the bytes
        // are in place when the result arrives.
        ShadowActivity.IntentForResult pick = nextStartedForResult(edit, Intent.ACTION_GET_CONTENT);
        Uri photo = Uri.parse("content://gallery.example/photos/1");
        byte[] jpeg = jpeg(800, 600);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        assertTrue(waitUntil(() -> item("Apples").photoName() != null));
        String name = item("Apples").photoName();
        // The photo name is namespaced by the signed-in login under photos/.
        assertTrue(name.startsWith("photos/" + orm().account().login().get() + "/"));
        // Both sizes must be uploaded, each under the photo name followed by (128).jpg or
        // (512).jpg.
        assertTrue(waitUntil(() -> StandIns.objectStore().keys().contains(name + "(128).jpg")
                && StandIns.objectStore().keys().contains(name + "(512).jpg")));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ImageViewProductPhoto).getVisibility());
        assertTrue("the item with its photo went up", waitUntil(() -> StandIns.sync().rows(email, "items").stream()
                .anyMatch(row -> name.equals(row.optString("photos")))));

        // Runs signInAndSeeTheItemsPhoto in a separate fresh app with these properties, so that
        // device can only obtain the photo from the cloud.
        OtherDevice.run("signInAndSeeTheItemsPhoto", "cloud.login=" + email, "cloud.password=secret1", "cloud.item=Apples");
    }

    /**
     * Fills a bitmap of the given size with one color and compresses it to JPEG at quality 90. The
     * result is the byte array the fake gallery Uri serves.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33aa55);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
