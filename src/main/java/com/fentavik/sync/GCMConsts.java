package com.fentavik.sync;

public interface GCMConsts {
	/**
	 * Data we receive in messages
	 */
	static final String C2DM_ACCOUNT_EXTRA = "account_name";
	/**
	 * Intent extra keys read from incoming push messages; "sync" is the message value that asks
	 * for a sync.
	 */
	static final String C2DM_MESSAGE_EXTRA = "message";
	static final String C2DM_MESSAGE_SYNC = "sync";

	/**
	 * Sender id of push messages
	 */
	public static final String SENDER_ID = "sync-sender@mail.example";
}
