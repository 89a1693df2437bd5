/*
 * Holds app-wide constants and static state: activity result request codes, upgrade and help
 * links, navigation fields and the single modal dialog slot that MightyAsyncTask sets and clears.
 * Implementing the model field and intent constant interfaces lets callers reach those constants
 * through this class.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;

import com.fentavik.grocery.models.ModelFields;

public class TaltaLioCommands
    implements
    ModelFields.ItemModelFields,
    ModelFields.ReceiptModelFields,
    ModelFields.RecipeItemModelFields,
    IntentConsts {

  public static String _lastActivityClassName;
  public static boolean _movingForward = false;
  public static final String TEST_ACTIVITY_CLASS = "com." + "fentavik." + "grocery.acitvityclass";

  /**
   * Request codes are distinct numbers so each activity result can be matched to the request that
   * started it.
   */
  public static final int REQUEST_VOICE_RECOGNITION = 1001;
  public static final int REQUEST_VOICE_RECOGNITION_NAME = 1002;
  public static final int REQUEST_VOICE_RECOGNITION_DETAILS = 1003;
  public static final int REQUEST_EDIT_NEW_BARCODE = 1004;

  public static final int REQUEST_TAKE_PHOTO = 2002;
  public static final int REQUEST_PICK_PHOTO = 2003;

  public final static String URL_UPGRADE_DOWNLOAD = "http://www.shoplist-app.example/downloads/";
  public final static String URL_UPGRADE_PAYPAL = "http://www.shoplist-app.example/m/buy.php";
  public final static String URL_INTRODUCTION_VIDEO = "http://www.youtube.com/watch?v=5jTFHSwqXYw";

  @Deprecated
  public static void setModalDialog(Dialog dialog) {
    _modalDialog = dialog;
  }

  private static Dialog _modalDialog = null;

  @Deprecated
  public static boolean handleCommand(Activity activity, MenuItem item) {
    return false;
  }
}
