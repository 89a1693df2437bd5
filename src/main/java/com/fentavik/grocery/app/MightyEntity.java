/*
 * Base entity for the app. It returns the ORM typed as MightyORM and adds helpers for the
 * reference graph. referenceSamples resolves each of this entity's outgoing references to a sample
 * entity of the target table. getExternalReferences goes the other way: it scans every syncable
 * class for columns that reference this entity's table.
 */
package com.fentavik.grocery.app;

import android.text.TextUtils;

import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MightyEntity extends Entity {
    public MightyEntity(RenvaTro orm) {
        super(orm);
    }

    public MightyORM orm() {
        return (MightyORM) super.orm();
    }

    /**
     * Empty hook; subclasses override it when they have references to repair.
     */
    public void fixReferences() {
    }

    public Map<String, Entity> referenceSamples() {
        Map<String, Entity> result = new HashMap<String, Entity>();
        // references() maps field name to table name. The table is turned into a class via
        // classByTableName, so every referenced table must be registered there.
        for (Map.Entry<String, String> entry: references().entrySet()) {
            String fieldName = entry.getKey();
            String tableName = entry.getValue();
            Class entityClass = orm().classByTableName.get(tableName);
            Entity sample = orm().sampleOf(entityClass);
            result.put(fieldName, sample);
        }
        return result;
    }

    public List<MightyORM.Pair<Entity, String>> getExternalReferences() {
        List<MightyORM.Pair<Entity, String>> result = new ArrayList<MightyORM.Pair<Entity, String>>();
        // One sample per syncable class is inspected. A class with two columns pointing at this
        // table yields two pairs that share the same sample.
        for (Class syncableClass: orm().syncableClasses()) {
            Entity sample = orm().sampleOf(syncableClass);
            Map<String, String> refs = sample.references();
            for (String column: refs.keySet()) {
                String tableName = refs.get(column);
                if (TextUtils.equals(tableName, getTableName())) {
                    MightyORM.Pair<Entity, String> p = new MightyORM.Pair<Entity, String>(sample, column);
                    result.add(p);
                }
            }
        }
        return result;
    }

    @Override
    public boolean canFilterByAccount() {
        // All entities built on this class can be filtered by account unless a subclass overrides
        // this.
        return true;
    }
}
