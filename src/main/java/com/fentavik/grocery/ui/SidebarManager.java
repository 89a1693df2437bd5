/*
 * Controls which top toolbar buttons are visible and builds the side command menu. The constructor
 * attaches a long-click on the sidebar button that opens a multiple-choice dialog of the
 * show-button settings. Confirming it saves each checked and unchecked setting, repopulates the
 * drawers and reapplies updateUI with the last edit mode. updateUI combines the saved flags with
 * edit mode, and populateSideMenu lists the toolbar buttons with fragment hooks placed around
 * them.
 */
package com.fentavik.grocery.ui;

import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.ShoppingListActivityBase;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ui.Scope;

import java.util.List;

public class SidebarManager  {

  /**
   * Stores the last edit mode passed to updateUI, so the dialog callback can refresh with the same
   * mode.
   */
  boolean mIsEditMode;
  private ShoppingListActivityBase mActivity;

  public SidebarManager(ShoppingListActivityBase activity) {
    mActivity = activity;

    binder().ctrl(R.id.ButtonShowSidebar).onLongClick().set(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        onConfigureTopButtonsClick();
        return true;
      }
    });
  }

  /**
   * Item values are the setting names themselves, so the OK handler saves them directly; the mic
   * entry is offered only when speech recognition is available.
   */
  protected void onConfigureTopButtonsClick() {
    MightyMultipleChoiceMenu<String> menu = new MightyMultipleChoiceMenu<String>(activity(), R.string.title_settings);
    menu.addItem(Rx.string(R.string.command_undo), "showButtonAddUndo", SettingsWrapper.isShowButtonUndo(), null);
    menu.addItem(Rx.string(R.string.command_add), "showButtonAddTop", SettingsWrapper.isShowButtonAdd(), null);
    boolean isMicAvailable = VersionService.instance().isSpeechRecognizerAvailable();
    if (isMicAvailable)
      menu.addItem(Rx.string(R.string.title_voice_recognition), "showButtonMicTop", SettingsWrapper.isShowButtonMic(), null);

    menu.addItem(Rx.string(R.string.title_barcode), "showButtonBarcodeTop", SettingsWrapper.isShowButtonBarcode(), null);
    menu.addItem(Rx.string(R.string.title_edit_mode), "showButtonEditModeTop", SettingsWrapper.isShowButtonEditMode(), null);
    menu.addItem(Rx.string(R.string.checkout), "showButtonCheckoutTop", SettingsWrapper.isShowButtonCheckout(), null);

    menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<String>() {
      @Override
      public void run(List<String> checkedItems, List<String> uncheckedItems) {
        super.run(checkedItems, uncheckedItems);

        for (String settingName : checkedItems) SettingsWrapper.saveSetting(settingName, true);
        for (String settingName : uncheckedItems) SettingsWrapper.saveSetting(settingName, false);

        activity().contentController().populateDrawers();
        updateUI(mIsEditMode);
      }
    });
    menu.addNegativeButton(Rx.string(R.string.title_cancel), null);

    menu.show();
  }

  public ShoppingListActivityBase fragment() {
    return mActivity;
  }
  /**
   * fragment() returns the stored activity, and its own activity() result is cast back, so that
   * result must be a ShoppingListActivityBase.
   */
  public ShoppingListActivityBase activity() {return (ShoppingListActivityBase)fragment().activity();}
  /**
   * Builds a new Scope on every call rather than caching one.
   */
  public Scope binder() {return new Scope.ScopeOfActivity(activity());}

  public void updateUI(boolean isEditMode) {
    mIsEditMode = isEditMode;

    boolean isMicAvailable = VersionService.instance().isSpeechRecognizerAvailable();
    // Edit mode forces the undo, add, mic, barcode and edit-mode buttons on, though mic still
    // needs a recognizer. Checkout works the other way: it is hidden in edit mode and also needs
    // isCheckout.
    boolean isShowButtonUndo = SettingsWrapper.isShowButtonUndo() || mIsEditMode;
    boolean isShowButtonAdd = SettingsWrapper.isShowButtonAdd() || mIsEditMode;
    boolean isShowButtonMic = (SettingsWrapper.isShowButtonMic() || mIsEditMode) && isMicAvailable;
    boolean isShowButtonBarcode = SettingsWrapper.isShowButtonBarcode() || mIsEditMode;
    boolean isShowButtonEditMode = SettingsWrapper.isShowButtonEditMode() || mIsEditMode;
    boolean isShowButtonCheckout = SettingsWrapper.isShowButtonCheckout() && activity().isCheckout() && !mIsEditMode;

    binder().ctrl(R.id.ButtonUndoTop).show(isShowButtonUndo);
    binder().ctrl(R.id.ButtonAddTop).show(isShowButtonAdd);
    binder().ctrl(R.id.ButtonMicTop).show(isShowButtonMic);
    binder().ctrl(R.id.ButtonBarcodeTop).show(isShowButtonBarcode);
    binder().ctrl(R.id.ButtonEditModeTop).show(isShowButtonEditMode);
    binder().ctrl(R.id.ButtonCheckoutTop).show(isShowButtonCheckout);
  }

  public void showAllCommandsMenu() {
    MightyMenuWithIcons menu = new MightyMenuWithIcons(activity(), R.string.title_side_menu);
    populateSideMenu(menu);
    menu.show();
  }

  /**
   * Before each button the fragment may insert its own items, and the final call with null lets it
   * append items after all the buttons; only buttons that report themselves visible are added.
   */
  public void populateSideMenu(TaltaLioMenu menu) {
    for (final ToolbarButtonManager.ToolbarButton button : ToolbarButtonManager.buttons().values()) {
      fragment().onPopulateSidebarMenuBeforeButton(menu, button);
      if (button.isVisible(fragment())) {
        menu.add(button.titleResId(fragment())).icon(button.drawableId()).comment(button.getComment()).action(new Runnable() { public void run() {
          button.run(fragment());
        }});
      }
    }
    fragment().onPopulateSidebarMenuBeforeButton(menu, null);
  }
}
