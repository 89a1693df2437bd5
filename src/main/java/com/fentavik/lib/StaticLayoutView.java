/*
 * Shows a dialog built from a layout resource. show inflates the layout and passes the view to an
 * optional populator to fill in. It then wraps the view in an AlertDialog with the given title. OK
 * always dismisses the dialog; when a confirm action is passed, it runs after dismissal and a
 * cancel button is also offered.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.fentavik.grocery.R;

public class StaticLayoutView {
    
    private int _layoutId;
    private int _titleResId;
    private Activity _activity;
    /**
     * Optional; when null the layout is shown exactly as inflated.
     */
    private StaticLayoutViewPopulator _populator;
    
    public interface StaticLayoutViewPopulator {
        public void onPopulateFields(View v);
    }
    
    public StaticLayoutView(Activity activity, int titleResId, int layoutId, StaticLayoutViewPopulator populator) {
        this._activity = activity;
        this._layoutId = layoutId;
        this._populator = populator;
        this._titleResId = titleResId;
    }
    
    public void show() {
        // With no confirm action the dialog gets only the OK button.
        show(null);
    }
    
    public void show(final Runnable onConfirm) {

        LayoutInflater inflater = LayoutInflater.from(_activity);
        // Each call inflates a fresh view, so values set by one show never carry into the next.
        View layoutView = inflater.inflate(_layoutId, null); 
        if( _populator!=null )
            _populator.onPopulateFields(layoutView);


        AlertDialog.Builder builder = new AlertDialog.Builder(_activity)
            .setTitle( _titleResId )
            .setView( layoutView )
            .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Runs after dismiss, so the action starts with the dialog already closing.
                    if( onConfirm != null ) onConfirm.run();
                }
            });
        // A cancel button is only offered when there is an action to confirm
        if( onConfirm != null )
            builder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        AlertDialog dlg = builder.create();
        dlg.show();

    }
}
