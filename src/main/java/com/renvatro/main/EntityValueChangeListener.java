/*
 * Per-type hook for field changes: setting the ORM registers the listener with it, and
 * isApplicable() limits it to instances of the given type. The public final "X" methods cast the
 * entity to that type and forward to protected hooks that subclasses override; by default these
 * keep the proposed value and return false.
 */
package com.renvatro.main;

public class EntityValueChangeListener<T extends Entity> extends RenvaTroService {

	private Class<T> _type;

	public EntityValueChangeListener(RenvaTro orm, Class<T> type) {
		super(orm);
		_type = type;
	}

	@Override
	public void setORM(RenvaTro orm) {
		super.setORM(orm);
		// Registration happens on every setORM call, so each ORM the listener is given keeps its
		// own reference to it.
		orm.registerEntityValueChangeListener(this);
	}

	public boolean isApplicable(Entity e){
		return _type.isInstance(e);
	}
	
	public final String onBeforeChangeFieldX(Entity entity, String fieldName,
			String currentValue, String newValue) {
		// The cast is unchecked; callers are expected to check isApplicable first.
		return onBeforeChangeField((T)entity, fieldName, currentValue, newValue);
	}

	protected String onBeforeChangeField(T entity, String fieldName,
			String currentValue, String newValue) {
		// The default returns the proposed value unchanged.
		return newValue;
	}

	public final boolean onAfterChangeFieldX(Entity entity, String fieldName,
			String currentValue, String newValue) {
		return onAfterChangeField((T)entity, fieldName, currentValue, newValue);
	}

	protected boolean onAfterChangeField(T entity, String fieldName,
			String currentValue, String newValue) {
		return false;
	}
}
