/*
 * Implements WatcherDatabase on top of Room: f wraps an anonymous RoomOpenHelper.Delegate in a
 * RoomOpenHelper and passes it as the callback of a SupportOpenHelper configuration, so the
 * delegate's methods create, drop, open and check the single ImportEntities table. e registers
 * that table with the InvalidationTracker, and getImportDao lazily builds one ImportDaoImpl bound
 * to this database. The CREATE statement, the columns checked in g and the version given to the
 * delegate must agree with each other and with WatcherDatabase, which declares version 1.
 */
package com.ixvevex.asr.folderwatcher;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.DbUtil;
import unnamed.ImportDao;
import unnamed.ImportDaoImpl;
import unnamed.SupportDatabase;
import unnamed.SupportOpenHelper;
import unnamed.TableSchema;

public final class WatcherDatabase_Impl extends WatcherDatabase {
    /**
     * Volatile so that the unsynchronized first read in getImportDao sees a DAO fully constructed
     * by another thread.
     */
    public volatile ImportDao importDao;

    @Override
    public SupportOpenHelper f(DatabaseConfiguration config) {
        // The 1 given to the delegate matches version = 1 in the @Database annotation on
        // WatcherDatabase.
        final RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            // a writes the schema: the ImportEntities table, whose lastRunTime is the only column
            // without NOT NULL, plus the master table row that holds the identity hash.
            public void a(SupportDatabase _db) {
                _db.execSql("CREATE TABLE IF NOT EXISTS `ImportEntities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `location` TEXT NOT NULL, `title` TEXT NOT NULL, `deleteAfterImport` INTEGER NOT NULL, `showNotificationOnImport` INTEGER NOT NULL, `cloudUploadOnImport` INTEGER NOT NULL, `lastRunTime` INTEGER)");
                _db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE overwrites the row with id 42 instead of adding another; its
                // hash string equals the first hash passed to RoomOpenHelper after the delegate.
                _db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ced0d15f9d7b061ef3d3e7cbb48f7d78')");
            }

            public void b(SupportDatabase _db) {
                // b drops the table before handing the database to b of every
                // RoomDatabase.Callback in h; when h is null, only the drop happens.
                _db.execSql("DROP TABLE IF EXISTS `ImportEntities`");
                if (WatcherDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = WatcherDatabase_Impl.this.h.size(); _i < _size; ++_i) {
                        ((RoomDatabase.Callback) WatcherDatabase_Impl.this.h.get(_i)).b(_db);
                    }

                }
            }

            public void c(SupportDatabase _db) {
                // c leaves the schema alone and only forwards the database to a of each callback
                // in h.
                if (WatcherDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = WatcherDatabase_Impl.this.h.size(); _i < _size; ++_i) {
                        ((RoomDatabase.Callback) WatcherDatabase_Impl.this.h.get(_i)).a(_db);
                    }

                }
            }

            public void d(SupportDatabase _db) {
                // mDatabase is assigned first, so it is already set when p and the callbacks' c
                // are called.
                WatcherDatabase_Impl.this.mDatabase = _db;
                WatcherDatabase_Impl.this.p(_db);
                if (WatcherDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = WatcherDatabase_Impl.this.h.size(); _i < _size; ++_i) {
                        ((RoomDatabase.Callback) WatcherDatabase_Impl.this.h.get(_i)).c(_db);
                    }

                }
            }

            public void e(SupportDatabase _db) {
            }

            public void f(SupportDatabase _db) {
                DbUtil.prepareForMigration(_db);
            }

            public RoomOpenHelper.ValidationResult g(SupportDatabase _db) {
                final HashMap<String, TableSchema.Column> _columnsImportEntities = new HashMap<String, TableSchema.Column>(7);
                // The fourth argument is 1 only for id, the PRIMARY KEY column, and the third is
                // false only for lastRunTime, matching its lack of NOT NULL in the CREATE
                // statement.
                _columnsImportEntities.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
                _columnsImportEntities.put("location", new TableSchema.Column("location", "TEXT", true, 0, null, 1));
                _columnsImportEntities.put("title", new TableSchema.Column("title", "TEXT", true, 0, null, 1));
                _columnsImportEntities.put("deleteAfterImport", new TableSchema.Column("deleteAfterImport", "INTEGER", true, 0, null, 1));
                _columnsImportEntities.put("showNotificationOnImport", new TableSchema.Column("showNotificationOnImport", "INTEGER", true, 0, null, 1));
                _columnsImportEntities.put("cloudUploadOnImport", new TableSchema.Column("cloudUploadOnImport", "INTEGER", true, 0, null, 1));
                _columnsImportEntities.put("lastRunTime", new TableSchema.Column("lastRunTime", "INTEGER", false, 0, null, 1));
                final HashSet<TableSchema.ForeignKey> _foreignKeysImportEntities = new HashSet<TableSchema.ForeignKey>(0);
                final HashSet<TableSchema.Index> _indicesImportEntities = new HashSet<TableSchema.Index>(0);
                final TableSchema _infoImportEntities = new TableSchema("ImportEntities", _columnsImportEntities, _foreignKeysImportEntities, _indicesImportEntities);
                final TableSchema _existingImportEntities = TableSchema.read(_db, "ImportEntities");
                // On a mismatch the result is invalid, and its message names the entity class and
                // carries both the expected and the found table description.
                if (!_infoImportEntities.equals(_existingImportEntities)) {
                    return new RoomOpenHelper.ValidationResult(false, "ImportEntities(com.ixvevex.asr.folderwatcher.entity.ImportEntity).\n"
                            + " Expected:\n" + _infoImportEntities + "\n"
                            + " Found:\n" + _existingImportEntities);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "ced0d15f9d7b061ef3d3e7cbb48f7d78", "a58a4fe624a16fa3ee74bc8bc0b6f36a");
        final SupportOpenHelper.Configuration _sqliteConfig = SupportOpenHelper.Configuration.builder(config.b)
                .name(config.c)
                .callback(openHelper)
                .build();

        return config.a.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker e() {
        // With no shadow tables and no views, invalidation is tracked for ImportEntities alone.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ImportEntities");
    }


    @Override
    public ImportDao getImportDao() {
        // Double-checked locking: the lock is taken only while importDao is still null, and the
        // second check inside it stops two threads from each building a DAO.
        if (importDao != null) {
            return importDao;
        } else {
            synchronized (this) {
                if (importDao == null) {
                    importDao = new ImportDaoImpl(this);
                }
                return importDao;
            }
        }
    }
}
