/*
 * Splits SQL script text into statements and runs them on an SQLiteDatabase. Statements are blocks
 * of lines separated by blank lines. execFile extracts the blocks and executes them; execUpdates
 * also keeps only the blocks grouped under version markers within a range. Before execution,
 * stripComments drops comment blocks and comment lines, and execSQL runs what remains. The
 * database must come from the constructor that takes it, because the no-argument constructor
 * leaves it null. ignoreExceptions decides whether a failing statement's SQLException is rethrown
 * or only logged.
 */
package com.renvatro.main;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * SQLiteSQLExecutor
 * <p/>
 * Splits SQL script text into statements and executes them on the database.
 */
public class SQLiteSQLExecutor {
    public static final String SQL_COMMENT_PREFIX = "--";
    int oldVersion = 0;
    SQLiteDatabase _db;
    boolean ignoreExceptions = false;

    public SQLiteSQLExecutor() {
    }

    public SQLiteSQLExecutor(SQLiteDatabase db) {
        _db = db;
    }


    public SQLiteDatabase db() {
        return _db;
    }

    public Context context() {
        return ThisApp.context();
    }

    public void setIgnoreExceptions(boolean ignoreExceptions) {
        this.ignoreExceptions = ignoreExceptions;
    }

    /**
     * Parse SQL in sqlfile and execute all sql statements.
     *
     * @param sqlFile
     */
    public void execFile(String sqlFile) {
        List<String> statements = extractSQLStatements(sqlFile);
        execStatements(statements);
    }


    /**
     * Runs extraction, version filtering and execution in that order; a newversion of zero or less
     * means no upper bound on the versions applied.
     */
    public void execUpdates(String sqlFile, String lineprefix, int oldversion, int newversion) {
        List<String> statements = extractSQLStatements(sqlFile);
        statements = filterStatements(statements, lineprefix, oldversion, newversion);
        execStatements(statements);
    }

    public List<String> extractSQLStatements(String sqlFile) {
        List<String> statements = new ArrayList<String>();
        if (sqlFile != null) {
            // Any whitespace-only line ends the current block, and runs of blank lines produce no
            // empty statements; for example "A\nB\n\n\nC" yields "A\nB" and "C".
            String[] lines = TextUtils.split(sqlFile, "\n");
            List<String> statement = new ArrayList<String>();
            for (String line : lines) {
                if (TextUtils.isEmpty(line.trim())) {
                    if (statement.size() > 0) {
                        statements.add(TextUtils.join("\n", statement));
                        statement.clear();
                    }
                } else {
                    statement.add(line);
                }
            }

            // Flushes the last block when the text does not end with a blank line.
            if (statement.size() > 0) {
                statements.add(TextUtils.join("\n", statement));
            }
        }
        return statements;
    }


    /**
     * Filter the statements which don't satisfy the line prefix and version range.
     *
     * @param statements
     * @param lineprefix
     * @param oldversion
     * @param newversion
     * @return
     */
    public List<String> filterStatements(List<String> statements, String lineprefix, int oldversion, int newversion) {
        // Statements collected before a marker block belong to that marker's version. A marker is
        // a block that starts with lineprefix; its trimmed remainder is parsed as the version, so
        // the block must hold only the marker line or parseInt throws. With prefix "--v", the
        // blocks S1, "--v2", S2, S3, "--v3" give version 2 = [S1] and version 3 = [S2, S3].
        // Statements after the last marker are dropped.
        List<String> result = new ArrayList<String>();
        SparseArray<List<String>> updates = new SparseArray<List<String>>();
        List<String> versionUpdates = new ArrayList<String>();
        for (String sql : statements) {
            boolean isChangeVersion = sql.startsWith(lineprefix);
            if (isChangeVersion) {
                String firstline = sql.trim().substring(lineprefix.length());
                int version = Integer.parseInt(firstline);
                // A repeated version marker reuses the existing list, so statements from both
                // groups accumulate under that version.
                List<String> update = updates.get(version);
                if (update == null) {
                    update = new ArrayList<String>();
                }
                update.addAll(versionUpdates);
                versionUpdates.clear();
                updates.append(version, update);
            } else {
                versionUpdates.add(sql);
            }
        }

        // SparseArray keys iterate in ascending order, so groups run in version order whatever
        // their order in the file. With oldversion 2 and newversion 4, only versions 3 and 4 are
        // kept.
        for (int index = 0; index < updates.size(); index++) {
            int version = updates.keyAt(index);
            boolean isMeetsFilter = version > oldversion && (newversion <= 0 || version <= newversion);
            if (isMeetsFilter) {
                List<String> update = updates.get(version);
                result.addAll(update);
            }
        }
        return result;
    }


    /**
     * Clean all comment lines from SQL.
     *
     * @param sql
     * @return
     */
    public List<String> stripComments(List<String> sql) {
        List<String> result = new ArrayList<String>();
        // strip comments
        for (String statement : sql) {
            // A null statement, or one whose first characters are "--", is dropped whole. A
            // multi-line statement is split and passed back through this method, which drops each
            // line starting with "--". A line indented before its "--" is kept.
            boolean ignore = statement == null || statement.startsWith(SQL_COMMENT_PREFIX);
            if (!ignore) {
                List<String> lines = Arrays.asList(TextUtils.split(statement, "\n"));
                if (lines.size() > 1) {
                    lines = stripComments(lines);
                }
                String joined = TextUtils.join("\n", lines);
                result.add(joined);
            }
        }
        return result;
    }

    /**
     * Execute prepared sql statements
     *
     * @param sqlStatements
     */
    public void execStatements(List<String> sqlStatements) {
        List<String> processed = stripComments(sqlStatements);
        for (String each : processed) {
            execSQL(each);
        }
    }

    /**
     * Executes one single sql statement
     *
     * @param sql
     */
    public void execSQL(String sql) {
        // Whitespace-only statements are skipped without touching the database.
        if (!TextUtils.isEmpty(sql.trim())) {
            try {
                db().execSQL(sql);
            } catch (SQLException ex) {
                // Only SQLException is swallowed here, and only when ignoring is enabled; other
                // runtime exceptions always propagate.
                if(!ignoreExceptions) {
                    throw ex;
                } else {
                    MightyLog.i("Ignored exception: " + ex.getMessage());
                }
            }
        }
    }

}
