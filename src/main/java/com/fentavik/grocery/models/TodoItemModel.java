package com.fentavik.grocery.models;

import android.app.Activity;
import android.text.TextUtils;

import com.fentavik.grocery.activities.AlarmSignalReceiver;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Rx;

import java.util.Date;
import java.util.List;

public class TodoItemModel extends AbsItemModel {
    private static final String TYPE_NAME = "todo";

    @Override
    protected String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getParentFieldName() {
        return "list_id";
    }

    @Override
    public AbsListingModel getParentModel() {
        return new TodoListModel();
    }

    @Override
    protected long getDefaultParentId() {
        return TodoListModel.systemTodoListId();
    }

    @Override
    public ItemModelFeatures features() {
        ItemModelFeatures result = super.features();
        result.isPriceCompare = false;
        result.isLinkingSupported = false;
        result.isShowLinkButton = false;
        result.isCouponUI = false;
        result.isColumn2Data = false;
        result.isShowProductRelatedFields = false;
        result.isShowAlarmDateTimeFields = true;
        result.canGroupByAisles = false;
        result.canBePostponed = true;
        result.completedSeparatorTitle = Rx.string(R.string.title_completed);
        result.isAutomaticPicks = false;
        result.isCheckout = false;
        result.isDeleteCompleted = true;
        return result;
    }

    @Override
    public DataSet selectDestinationLists() {
        DataSet result = new ListModel().openAll(16);
        return result;
    }

    @Override
    public void bindEditActivity(DataSetBinding binding, Activity activity) {
        super.bindEditActivity(binding, activity);
        boolean isExpired = false;
        // A null due_date counts as not expired; otherwise it expires once its time is earlier
        // than now.
        if (!isNullField("due_date")) {
            Date dateTime = FormatHelper.parseDbDate(getField("due_date"));
            isExpired = dateTime.getTime() < System.currentTimeMillis();
        }
        UIHelperMG.showFieldHighlight(activity, R.id.ReminderWrapper, isExpired);
    }

    @Override
    protected void onShowCommentsInList(List<String> values) {
        super.onShowCommentsInList(values);
        // The reminder line shows the expired title for a past date; otherwise it shows the
        // formatted date inside the reminder format string.
        if (!isNullField("due_date")) {
            Date dateTime = FormatHelper.parseDbDate(getField("due_date"));
            boolean isExpired = dateTime.getTime() < System.currentTimeMillis();
            String strDate = isExpired ? Rx.string(R.string.title_expired) : FormatHelper.formatDateTime(dateTime);
            values.add(String.format(Rx.string(R.string.title_reminder_format), strDate));
        }
    }

    @Override
    protected boolean onFieldChanged(DataSet model,
            String fieldName, String oldValue, String newValue) {
        // A non-empty due date has its seconds zeroed and is reformatted. The normalized value
        // goes on to the base handler, so the stored value and the alarm agree to the minute:
        // 14:30:45 becomes 14:30:00. An empty value leaves dt null, and that null is what setAlarm
        // receives for this item's uri.
        if ("due_date".equals(fieldName)) {
            Date dt = null;
            if (!TextUtils.isEmpty(newValue)) {
                dt = FormatHelper.parseDbDate(newValue);
                dt.setSeconds(0);
                newValue = FormatHelper.formatDbDate(dt);
            }
            AlarmSignalReceiver.setAlarm(dt, getOpenUri());
        }
        return super.onFieldChanged(model, fieldName, oldValue, newValue);
    }
}
