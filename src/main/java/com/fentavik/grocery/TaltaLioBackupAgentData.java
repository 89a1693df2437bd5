package com.fentavik.grocery;

/**
 * Static flags shared between the backup agent and the code that triggers a restore.
 */
public class TaltaLioBackupAgentData {

	/**
	 *  restoring via the backup agent is allowed only in a controlled environment,
	 *  see AndroidBackupManager.forceRestoreBackup()
	 */
	public static boolean isAllowBackupAgentRestore = false;
	/**
	 * Set by the backup agent when a restore was refused because it was not allowed.
	 */
	public static boolean isBackupAgentAttemptedRestore = false;

}
