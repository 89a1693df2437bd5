/*
 * Switches a screen between a card view and an info view. onInfoClick flips a static flag and
 * updateUI shows one pair of views while hiding the other, so the last choice carries over to
 * later instances of this activity in the same process.
 */
package com.fentavik.grocery.deals;

import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.activities.AbsActivity;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.UIHelperMG;

public class DealHonestDiscountsActivity extends AbsActivity {

    /**
     * Static, so the mode is shared by every instance and survives leaving and reopening the
     * screen.
     */
    static protected boolean _isInfo = false;

    //region Methods
    //region Override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateUI();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.deal_honestdiscount_activity;
    }

    //endregion

    //regioin handlers
    public void onInfoClick(View view) {
        _isInfo = !_isInfo;
        updateUI();
    }
    //endregion

    private void updateUI() {
        // When _isInfo is false, the card stripe and contents show and the info stripe and
        // instructions hide. When it is true, the reverse holds, so one pair is always visible.
        UIHelperMG.showView(this, R.id.HonsetDiscountsCardStripe, ! _isInfo);
        UIHelperMG.showView(this, R.id.CardContentsWrapper, ! _isInfo);
        UIHelperMG.showView(this, R.id.HonsetDiscountsInfoStripe, _isInfo);
        UIHelperMG.showView(this, R.id.InstructionsWrapper, _isInfo);
    }

    //endregion
}
