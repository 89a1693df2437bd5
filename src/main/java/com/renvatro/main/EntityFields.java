package com.renvatro.main;

/**
 * Column names shared by entities; these strings are also keys in binding maps.
 */
public interface EntityFields {
	/**
	 * internal _id of entity
	 */
	public static final String ID = "_id";
	/**
	 * uid of entity
	 */
	public static final String UID = "uid";
	@Deprecated
	public static final String ACCOUNT_UID = "account_uid";
	/**
	 * internal id of account
	 */
	public static final String ACCOUNT_ID = "account_id";
	/**
	 * revision code of entity
	 */
	public static final String REVISION_CODE = "revision_code";
	/**
	 * order value for any entity which should be sorted inside list
	 */
	public static final String ORDER_IDX = "order_idx";
	/**
	 * serialized photo objects
	 */
	public static final String PHOTOS = "photos";
	public static final String NAME = "name";
	public static final String FULLNAME = "fullname";

	public static final String ENTITY_CLASS = "entity_class";
	/**
	 * Names a computed field, which depends on is_checked.
	 */
	public static final String CALC_IS_CHECKED_RESOURCE = "calc_is_checked_resid";
	public static final String IS_CHECKED = "is_checked";
}
