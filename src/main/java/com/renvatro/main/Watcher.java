/*
 * Base for listeners bound to one entity class, which the ORM calls around inserts, updates,
 * deletes, undo, lazy batch notification and cache reading. The public methods ending in X take
 * untyped entities from Transaction, cast them to T and call hooks that are empty here.
 * isApplicable checks the runtime type against the class given at construction. Setting the ORM
 * registers the watcher with it.
 */
package com.renvatro.main;

import java.util.Collection;

public class Watcher<T extends Entity> extends RenvaTroService {
    private Class<T> _type;
    /**
     * Filled by onReadCacheX between the start and finish calls, and emptied by both, so
     * subclasses must use it before finishing.
     */
    protected EntityList<T> cachable;
    public String name;

    {
        cachable = new EntityList<T>();
    }

    public Watcher(RenvaTro orm, Class<T> type) {
        super(orm);
        _type = type;
    }

    public void onBeforeInsert(T entity) {
    }

    public void onAfterInsert(T entity) {
    }

    protected void onBeforeUpdate(T afterChange, T beforeChange, EntityValues changedValues) {
    }

    protected void onAfterUpdate(T afterChange, T beforeChange, EntityValues changedValues) {
    }

    protected void onAfterUndo(T entity, T beforeUndo, EntityValues originalValues) {
    }

    protected void onBeforeDelete(T entity) {
    }

    protected void onAfterDelete(T entity) {
    }

    /**
     * The cast is unchecked under erasure. Transaction picks watchers through watchersOf or
     * isApplicable before calling these methods.
     */
    public final void onBeforeInsertX(Entity entity) {
        onBeforeInsert((T)entity);
    }

    public final void onAfterInsertX(Entity entity) {
        onAfterInsert((T)entity);
    }

    public final void onBeforeUpdateX(Entity afterChange, Entity beforeChange, EntityValues originalValues) {
        onBeforeUpdate((T)afterChange, (T)beforeChange, originalValues);
    }

    public final void onAfterUpdateX(Entity afterChange, Entity beforeChange, EntityValues originalValues) {
        onAfterUpdate((T)afterChange, (T)beforeChange, originalValues);
    }

    public final void onAfterUndoX(Entity afterChange, Entity beforeChange, EntityValues originalValues) {
        onAfterUndo((T)afterChange, (T)beforeChange, originalValues);
    }

    public final void onBeforeDeleteX(Entity entity) {
        onBeforeDelete((T)entity);
    }

    public final void onAfterDeleteX(Entity entity) {
        onAfterDelete((T)entity);
    }

    public boolean isApplicable(Entity e) {
        return _type.isInstance(e);
    }

    /**
     * The start hook always runs, but the finish hook runs only if at least one entity applied.
     * Example: two entities where only one matches T give start, one entity call, then finish.
     */
    public void onLazyWatch(Collection<Entity> changedEntities) {
        onLazyWatchWillStart();
        boolean changeHappened = false;
        for(Entity e : changedEntities) {
        	if(isApplicable(e)) {
        		changeHappened = true;
        		onLazyWatchEntity((T)e);
        	}
        }
        if(changeHappened) {
        	onLazyWatchDidFinish();
        }
    }

    protected void onLazyWatchWillStart() {
    }

    public void onLazyWatchDidFinish() {
    }

    protected void onLazyWatchEntity(T e) {
    }

    @Override
    public void setORM(RenvaTro orm) {
        super.setORM(orm);
        orm.watch(this);
    }

    public void onStartReadCache() {
        cachable.clear();
    }

    public void onFinishReadCache() {
        cachable.clear();
    }

    public void onReadCacheX(Entity e) {
        // addUnique keeps an entity read twice in one pass to a single entry.
        cachable.addUnique((T)e);
    }
}
