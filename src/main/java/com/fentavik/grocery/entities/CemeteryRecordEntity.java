/*
 * Writes and removes rows in "record_cemetery" that hold a table name, a uid, an account id and a
 * revision code. Each service method runs its storage call through orm().inTransaction and returns
 * that transaction's Boolean promise. Rows are written only for accounts that exist and whose
 * status is not local, while both removal methods delete by uid and account without checking the
 * account.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Promise;
import com.renvatro.main.EntityValues;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

import java.util.Set;

public class CemeteryRecordEntity extends MightyEntity implements ModelFields.TaltaLioTableNames {

  public CemeteryRecordEntity(RenvaTro orm) {
    super(orm);
  }

  @Override
  public String getTableName() {
    return "record_cemetery";
  }

  public static class CemeteryRecordService extends RenvaTroService {
    public CemeteryRecordService(RenvaTro orm) {
      super(orm);
    }

    /**
     * Skips the insert when the account is missing or local. The account id and revision code are
     * stored as their decimal strings, for example 42 becomes "42".
     */
    public Promise<Boolean> createCemeteryRecord(final String tableName, final String uid, final long accountId, final long revisionCode) {
      String name = "Create cemetery record";
      return (Promise<Boolean>)orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
        @Override
        public void run() {
            AccountEntity account = orm().selectOne(AccountEntity.class, accountId).get();
            if (account != null) {
              if (!account.status().isLocal()) {
                EntityValues values = new EntityValues();
                values.put("table_name", tableName);
                values.put("account_id", String.valueOf(accountId));
                values.put("uid", uid);
                values.put("revision_code", String.valueOf(revisionCode));
                transaction().storage().insert("record_cemetery", values);
              }
            }
        }
      });
    }

    /**
     * Deletes only rows matching all three of table name, uid and account id, with the account id
     * passed as a string.
     */
    public Promise<Boolean> clearCemeteryRecord(final String tableName, final String uid, final long accountId) {
      String name = "Clear cemetery record";
      return (Promise<Boolean>)orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
        @Override
        public void run() {
          String format = "table_name = ? AND uid = ? AND account_id = ?";
          String[] args = {tableName, uid, String.valueOf(accountId)};
          transaction().storage().delete("record_cemetery", format, args);
        }
      });
    }

    /**
     * Deletes the account's records whose uid is in arrivedUIDs, which is passed as the value of
     * the ??1 placeholder. It ignores table name, unlike clearCemeteryRecord.
     */
    public Promise<Boolean> clearCemeteryRecords(final Set<String> arrivedUIDs, final long accountId) {
      String name = "Clear cemetery record";
      return (Promise<Boolean>)orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
        @Override
        public void run() {
          String format = "account_id = ? AND uid IN (??1)";
          transaction().storage().delete("record_cemetery", format, accountId, arrivedUIDs);
        }
      });
    }
  }
}
