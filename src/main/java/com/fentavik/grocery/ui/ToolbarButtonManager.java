/*
 * Keeps one static, insertion-ordered registry that maps short string codes to toolbar button
 * objects. Each button pairs a title string resource and an attribute id with an action run
 * against a ShoppingListActivityBase. Callers get the shared map from buttons(), walk it in
 * registration order, and ask each button isVisible and titleResId for the current activity. They
 * call run when the button is pressed. The static initializer fills the map once, with nine of the
 * codes declared below.
 */
package com.fentavik.grocery.ui;

import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.ShoppingListActivityBase;
import com.fentavik.grocery.services.VersionService;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToolbarButtonManager {

    /**
     * These codes are the keys of the registry; only the ones passed to put in the static block
     * have a button behind them.
     */
    public static final String CODE_VOICE_RECOGNITION = "mic";
    public static final String CODE_BARCODE = "barcode";
    public static final String CODE_SHARE = "share";
    public static final String CODE_ADD = "add";
    public static final String CODE_UNDO = "undo";
    public static final String CODE_EDIT_MODE = "editmode";
    public static final String CODE_SELECT_ALL = "selectall";
    public static final String CODE_CLEAR_ALL = "clearall";
    public static final String CODE_CHECKOUT = "checkout";
    public static final String CODE_SIDEBAR = "sidebar";
    public static final String CODE_FILTER = "filter";
    public static final String CODE_FULL_SCREEN = "fullscreen";
    public static final String CODE_EXIT_FULL_SCREEN = "exitfullscreen";
    public static final String CODE_DELETE_COMPLETED = "deleteCompleted";

    /**
     * LinkedHashMap iterates in insertion order, so buttons come out in the order of the put calls
     * below; a plain HashMap would lose that order.
     */
    private static Map<String, ToolbarButton> _buttons = new LinkedHashMap<>();

    static {
        // order is important

        _buttons.put(CODE_CHECKOUT, new CheckoutToolbarButton());
        _buttons.put(CODE_DELETE_COMPLETED, new DeleteCompletedToolbarButton());
        _buttons.put(CODE_ADD, new AddToolbarButton());
        _buttons.put(CODE_VOICE_RECOGNITION, new VoiceRecognitionToolbarButton());
        _buttons.put(CODE_BARCODE, new ScanBarcodeToolbarButton());
        _buttons.put(CODE_EDIT_MODE, new EditModeToolbarButton());
        _buttons.put(CODE_SELECT_ALL, new SelectAllToolbarButton());
        _buttons.put(CODE_CLEAR_ALL, new ClearSelectionToolbarButton());
        _buttons.put(CODE_SHARE, new ShareToolbarButton());
    }

    /**
     * Returns the shared map itself rather than a copy, so any change a caller makes is seen by
     * every other caller.
     */
    public static Map<String, ToolbarButton> buttons() {
        return _buttons;
    }

    /**
     * Base for every toolbar action: it stores a title resource and an attribute id, and by
     * default is always visible and has no comment.
     */
    public static abstract class ToolbarButton {
        private int _resId;
        private int _drawableId;

        /**
         * Subclasses pass R.attr ids as drawableId, which drawableId() hands back unchanged.
         */
        public ToolbarButton(int titleResId, int drawableId) {
            _resId = titleResId;
            _drawableId = drawableId;
        }

        /**
         * The default ignores the activity; subclasses override it when the title depends on the
         * activity's current state.
         */
        public int titleResId(ShoppingListActivityBase activity) {
            return _resId;
        }

        public int drawableId() {
            return _drawableId;
        }

        public boolean isVisible(ShoppingListActivityBase activity) {
            return true;
        }

        /**
         * Each subclass forwards to one activity handler, mostly passing null where the handler
         * takes a view argument.
         */
        public abstract void run(ShoppingListActivityBase activity);

        /**
         * Returns null unless a subclass overrides it; none of the subclasses here do.
         */
        public String getComment() {
            return null;
        }
    }

    public static class ClearSelectionToolbarButton extends ToolbarButton {
        public ClearSelectionToolbarButton() {
            super(R.string.command_clear_selection, R.attr.menuActionClearAll);
        }

        /**
         * Takes the title from the activity, overriding the string resource passed to the
         * constructor.
         */
        public int titleResId(ShoppingListActivityBase activity) {
            return activity.clearSelectionCommandResId();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onClearSelectionClick(null);
        }
    }

    public static class SelectAllToolbarButton extends ToolbarButton {
        public SelectAllToolbarButton() {
            super(R.string.command_select_all, R.attr.menuActionSelectAll);
        }

        /**
         * Like clear selection, the title comes from the activity rather than the constructor
         * value.
         */
        public int titleResId(ShoppingListActivityBase activity) {
            return activity.selectAllCommandResId();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onSelectAllClick(null);
        }
    }

    /**
     * This class is not placed in the registry by the static initializer; its action calls undo on
     * the activity's orm().
     */
    public static class UndoToolbarButton extends ToolbarButton {
        public UndoToolbarButton() {
            super(R.string.command_undo, R.attr.menuActionUndo);
        }

        public void run(ShoppingListActivityBase activity) {
            activity.orm().undo();
        }
    }

    public static class EditModeToolbarButton extends ToolbarButton {
        public EditModeToolbarButton() {
            super(R.string.title_edit_mode, R.attr.menuActionEditMode);
        }

        /**
         * Visible exactly when SettingsWrapper.isShowButtonEditMode() is false; the barcode, add
         * and mic buttons use the same inverted setting check.
         */
        public boolean isVisible(ShoppingListActivityBase activity) {
            return !SettingsWrapper.isShowButtonEditMode();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onEditModeClick(null);
        }
    }

    public static class ScanBarcodeToolbarButton extends ToolbarButton {
        public ScanBarcodeToolbarButton() {
            super(R.string.title_scan_barcode, R.attr.menuActionBarcode);
        }

        public boolean isVisible(ShoppingListActivityBase activity) {
            return !SettingsWrapper.isShowButtonBarcode();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onBarcodeClick(null);
        }
    }

    public static class VoiceRecognitionToolbarButton extends ToolbarButton {
        public VoiceRecognitionToolbarButton() {
            super(R.string.title_voice_recognition, R.attr.menuActionMic);
        }

        public boolean isVisible(ShoppingListActivityBase activity) {
            // Speech availability is evaluated before the setting, and both must allow it:
            // recognizer present and isShowButtonMic() false.
            boolean hasVoiceRecognition = VersionService.instance().isSpeechRecognizerAvailable();
            return hasVoiceRecognition && !SettingsWrapper.isShowButtonMic();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onVoiceButton(null);
        }

    }

    public static class AddToolbarButton extends ToolbarButton {
        public AddToolbarButton() {
            super(R.string.command_add, R.attr.menuActionAdd);
        }

        public boolean isVisible(ShoppingListActivityBase activity) {
            return !SettingsWrapper.isShowButtonAdd();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onAddItemButton(null);
        }
    }

    public static class CheckoutToolbarButton extends ToolbarButton {
        public CheckoutToolbarButton() {
            super(R.string.checkout, R.attr.menuActionCheckout);
        }

        public boolean isVisible(ShoppingListActivityBase activity) {
            // Shown only when the activity reports checkout and its feature set also enables
            // checkout.
            return activity.isCheckout() && activity.features().isCheckout();
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onCheckout(null);
        }
    }

    public static class DeleteCompletedToolbarButton extends ToolbarButton {
        public DeleteCompletedToolbarButton() {
            super(R.string.title_delete_completed, R.attr.menuActionDelete);
        }

        public boolean isVisible(ShoppingListActivityBase activity) {
            // Both values are computed before combining, so both calls run even when the feature
            // is off.
            boolean isDeleteCompleted = activity.features().isDeleteCompleted();
            boolean isCompletedSomething = activity.isCompletedSomething();
            return isDeleteCompleted && isCompletedSomething;
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onDeleteCompleted();
        }
    }

    /**
     * Uses the base isVisible, so share is always visible.
     */
    public static class ShareToolbarButton extends ToolbarButton {
        public ShareToolbarButton() {
            super(R.string.command_share, R.attr.menuActionShare);
        }

        public void run(ShoppingListActivityBase activity) {
            activity.onShareClick(null);
        }
    }
}
