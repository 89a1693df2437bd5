/*
 * Keeps the entity change listeners that hold related fields in step once a field has changed.
 * Each listener adds itself to the group's children list when it is built, so declaring a field is
 * enough to register it. One listener keeps fullname equal to name plus details and splits
 * fullname back into them, and another keeps a unit's base_units and base_ratio consistent.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityValueChangeListener;

import java.util.List;

public class MightyEntityValueChangeListeners extends MightyORM.MightyServiceGroup<MightyORM,EntityValueChangeListener<?>> implements ModelFields.ItemModelFields, ModelFields.UnitsModelFields {
    /**
     * This listener applies only to entities whose features combine fullname from name and
     * details.
     */
    Object baseEntityListener = new MightyChangeListener<Entity>(children, Entity.class) {
        protected boolean onAfterChangeField(Entity entity, String fieldName, String currentValue, String newValue) {
            if (entity.features().isFullnameCombinedFromNameAndDetails) {
                if ("name".equals(fieldName)) {
                    // The other field is marked as changing while fullname is rebuilt, and finally
                    // releases the mark even if setField throws.
                    entity.startChangingField("details");
                    try {
                        entity.setField("fullname", AbsItemEntity.ItemEntityService.concatFullname(newValue, entity.getField("details")));
                    } finally {
                        entity.stopChangingField("details");
                    }
                }
                if ("details".equals(fieldName)) {
                    entity.startChangingField("name");
                    try {
                        entity.setField("fullname", AbsItemEntity.ItemEntityService.concatFullname(entity.getField("name"), newValue));
                    } finally {
                        entity.stopChangingField("name");
                    }
                }
                if ("fullname".equals(fieldName)) {
                    // First line is the name, the remaining lines are the details
                    String nv = newValue == null ? "" : newValue;
                    String name = "";
                    String details = "";
                    String[] split = nv.split("\n");
                    int index = 0;
                    for(String s : split) {
                        if (index == 0) { name = s; }
                        else if (index == 1 && !TextUtils.isEmpty(s)) { details = s; }
                        else if (index > 1) { details = details + "\n" + s; }
                        index++;
                    }
                    entity.setField("name", name);
                    entity.setField("details", details);
                }
            }
            return false;
        }
    };

    Object absItemEntityListener = new MightyChangeListener<AbsItemEntity>(children, AbsItemEntity.class) {
        protected boolean onAfterChangeField(AbsItemEntity entity, String fieldName, String currentValue, String newValue) {
            return false;
        }
    };

    Object unitEntityListener = new MightyChangeListener<UnitEntity>(children, UnitEntity.class) {
        protected boolean onAfterChangeField(UnitEntity entity, String fieldName, String currentValue, String newValue) {
            // A unit whose base is itself, or that has no ratio yet, gets ratio 1 (for example "g"
            // with base "g"); clearing the base units then overrides that and clears the ratio.
            if ("base_units".equalsIgnoreCase(fieldName)) {
                String base_units = entity.baseUnits().get();
                String units = entity.name().get();
                if (TextUtils.equals(units, base_units) || entity.baseRatio().isNull()) {
                    entity.baseRatio().set(1.0F);
                }
                if (TextUtils.isEmpty(newValue)) {
                    entity.baseRatio().setNull();
                }
            }

            if ("base_ratio".equalsIgnoreCase(fieldName)) {
                // Clearing the ratio also clears the base units, so neither field is left set
                // without the other.
                if (entity.baseRatio().isNull()) { entity.baseUnits().setNull(); }
            }

            return false;
        }
    };

    public MightyEntityValueChangeListeners(MightyORM orm) {
        super(orm);
    }

    /**
     * Passes a null orm to the base listener and adds itself to the given list, which is how the
     * listeners above are registered.
     */
    static class MightyChangeListener<T extends Entity> extends EntityValueChangeListener<T> {
        public MightyChangeListener(List<EntityValueChangeListener<?>> children, Class<T> type) {
            super(null, type);
            children.add(this);
        }

        public MightyORM orm() { return (MightyORM)super.orm(); }
    }
}
