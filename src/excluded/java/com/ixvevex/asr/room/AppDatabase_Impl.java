/*
 * Opens the app's Room database and hands out its DAO objects. f wraps an anonymous
 * RoomOpenHelper.Delegate in a RoomOpenHelper, then asks the configuration's factory to build the
 * actual helper. The delegate creates or drops the four tables RecordingFiles, Tags,
 * RecordingAndTags and Notes, switches on foreign keys, forwards events to the registered
 * callbacks, and in g checks the schema on disk against an expected one. The SQL in a and the
 * expected schema in g must describe the same columns, keys and indices, or g reports a mismatch.
 * e registers the same four tables with an InvalidationTracker, and each of the four DAO getters
 * builds its object lazily, once, under a lock on this instance.
 */
package com.ixvevex.asr.room;

import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.NoteDao;
import unnamed.NoteDao_Impl;
import unnamed.RecordingAndTagDao;
import unnamed.RecordingAndTagDao_Impl;
import unnamed.RecordingDao;
import unnamed.RecordingDao_Impl;
import unnamed.SqlDatabase;
import unnamed.SqlOpenHelper;
import unnamed.SqlUtils;
import unnamed.TableSchema;
import unnamed.TagDao;
import unnamed.TagDao_Impl;

/**
 * Implements the four abstract DAO getters declared by AppDatabase and overrides f and e.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Cached DAO instances, null until the first call of the matching getter; volatile so a thread
     * that reads a non-null value outside the lock sees a fully built object.
     */
    public volatile RecordingDao recordingDao;

    public volatile TagDao tagDao;

    public volatile RecordingAndTagDao recordingAndTagDao;

    public volatile NoteDao noteDao;

    @Override
    public SqlOpenHelper f(androidx.room.DatabaseConfiguration configuration) {
        // The 2 given to the delegate matches version = 2 on AppDatabase, and the first string
        // passed after the delegate is the same value that a writes into room_master_table.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            // Builds every table and index from nothing; IF NOT EXISTS turns a rerun on a database
            // that already has them into a no-op. RecordingFiles and Tags are created before the
            // tables whose foreign keys reference them.
            @Override
            public void a(SqlDatabase db) {
                // Every INTEGER column here is NOT NULL while the TEXT columns name, file and
                // format may be null; g expects exactly these 26 columns, so a column added here
                // must also be added there.
                db.execSql("CREATE TABLE IF NOT EXISTS `RecordingFiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `duration` INTEGER NOT NULL, `date` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `file` TEXT, `format` TEXT, `size` INTEGER NOT NULL, `lastPlayPosition` INTEGER NOT NULL, `is_playing` INTEGER NOT NULL, `cloudFtpTries` INTEGER NOT NULL, `cloudFtpStatus` INTEGER NOT NULL, `cloudAutoEmailTries` INTEGER NOT NULL, `cloudAutoEmailStatus` INTEGER NOT NULL, `cloudGmailOauthStatus` INTEGER NOT NULL, `cloudGmailOauthTries` INTEGER NOT NULL, `cloudDropboxTries` INTEGER NOT NULL, `cloudDropboxStatus` INTEGER NOT NULL, `cloudGoogleDriveTries` INTEGER NOT NULL, `cloudGoogleDriveStatus` INTEGER NOT NULL, `cloudWebDavTries` INTEGER NOT NULL, `cloudWebDavStatus` INTEGER NOT NULL, `cloudOneDriveTries` INTEGER NOT NULL, `cloudOneDriveStatus` INTEGER NOT NULL, `cloudWebHookStatus` INTEGER NOT NULL, `cloudWebHookTries` INTEGER NOT NULL)");
                db.execSql("CREATE TABLE IF NOT EXISTS `Tags` (`totalRecords` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `color` TEXT, `importance` INTEGER NOT NULL)");
                // Link table between recordings and tags: deleting a RecordingFiles or Tags row
                // deletes its links through ON DELETE CASCADE, which only fires once d has
                // switched foreign_keys on.
                db.execSql("CREATE TABLE IF NOT EXISTS `RecordingAndTags` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordingId` INTEGER NOT NULL, `tagId` INTEGER NOT NULL, FOREIGN KEY(`recordingId`) REFERENCES `RecordingFiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tagId`) REFERENCES `Tags`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Plain, non-unique indices on both foreign key columns; g expects these two names
                // exactly.
                db.execSql("CREATE INDEX IF NOT EXISTS `index_RecordingAndTags_recordingId` ON `RecordingAndTags` (`recordingId`)");
                db.execSql("CREATE INDEX IF NOT EXISTS `index_RecordingAndTags_tagId` ON `RecordingAndTags` (`tagId`)");
                // Each note belongs to one recording and is removed with it by the cascade.
                db.execSql("CREATE TABLE IF NOT EXISTS `Notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `body` TEXT, `position` INTEGER NOT NULL, `recordingId` INTEGER NOT NULL, FOREIGN KEY(`recordingId`) REFERENCES `RecordingFiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSql("CREATE INDEX IF NOT EXISTS `index_Notes_recordingId` ON `Notes` (`recordingId`)");
                // A single row with id 42 holds the identity hash; INSERT OR REPLACE overwrites
                // that row instead of failing when it already exists.
                db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1ed1e2b0519b511954f816b967a33ba8')");
            }

            // Drops the four tables, then calls b on each registered callback in list order; a
            // null mCallbacks skips the loop. The size is read once, so callbacks added during the
            // loop are not visited.
            @Override
            public void b(SqlDatabase db) {
                db.execSql("DROP TABLE IF EXISTS `RecordingFiles`");
                db.execSql("DROP TABLE IF EXISTS `Tags`");
                db.execSql("DROP TABLE IF EXISTS `RecordingAndTags`");
                db.execSql("DROP TABLE IF EXISTS `Notes`");
                if (mCallbacks != null) {
                    int __size = mCallbacks.size();
                    for (int __i = 0; __i < __size; __i++) {
                        mCallbacks.get(__i).b(db);
                    }
                }
            }

            // Runs no SQL itself; it only passes db to a on every registered callback, in list
            // order.
            @Override
            public void c(SqlDatabase db) {
                if (mCallbacks != null) {
                    int __size = mCallbacks.size();
                    for (int __i = 0; __i < __size; __i++) {
                        mCallbacks.get(__i).a(db);
                    }
                }
            }

            // Stores db in mDatabase before the tracker and callbacks run. foreign_keys is a
            // per-connection SQLite setting that is off by default, so it is set here on each
            // call; without it none of the cascades declared in a would fire.
            @Override
            public void d(SqlDatabase db) {
                mDatabase = db;
                db.execSql("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    int __size = mCallbacks.size();
                    for (int __i = 0; __i < __size; __i++) {
                        mCallbacks.get(__i).c(db);
                    }
                }
            }

            // Does nothing but pass db to SqlUtils.beforeMigration.
            @Override
            public void f(SqlDatabase db) {
                SqlUtils.beforeMigration(db);
            }

            // Checks the live schema one table at a time, in the order RecordingFiles, Tags,
            // RecordingAndTags, Notes. It returns a failed result for the first table whose
            // expected TableSchema differs from what TableSchema.read finds, with both
            // descriptions in the message; later tables are then not checked. Success with a null
            // message comes only when all four match.
            @Override
            public RoomOpenHelper.ValidationResult g(SqlDatabase db) {
                // The capacity 26 equals the number of columns put below. In each Column the third
                // argument is true exactly for the columns declared NOT NULL in a, and the fourth
                // is 1 only for id, the primary key, and 0 for every other column.
                final HashMap<String, TableSchema.Column> _columnsRecordingFiles = new HashMap<String, TableSchema.Column>(26);
                _columnsRecordingFiles.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
                _columnsRecordingFiles.put("name", new TableSchema.Column("name", "TEXT", false, 0, null, 1));
                _columnsRecordingFiles.put("duration", new TableSchema.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("date", new TableSchema.Column("date", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("bitrate", new TableSchema.Column("bitrate", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("file", new TableSchema.Column("file", "TEXT", false, 0, null, 1));
                _columnsRecordingFiles.put("format", new TableSchema.Column("format", "TEXT", false, 0, null, 1));
                _columnsRecordingFiles.put("size", new TableSchema.Column("size", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("lastPlayPosition", new TableSchema.Column("lastPlayPosition", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("is_playing", new TableSchema.Column("is_playing", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudFtpTries", new TableSchema.Column("cloudFtpTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudFtpStatus", new TableSchema.Column("cloudFtpStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudAutoEmailTries", new TableSchema.Column("cloudAutoEmailTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudAutoEmailStatus", new TableSchema.Column("cloudAutoEmailStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudGmailOauthStatus", new TableSchema.Column("cloudGmailOauthStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudGmailOauthTries", new TableSchema.Column("cloudGmailOauthTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudDropboxTries", new TableSchema.Column("cloudDropboxTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudDropboxStatus", new TableSchema.Column("cloudDropboxStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudGoogleDriveTries", new TableSchema.Column("cloudGoogleDriveTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudGoogleDriveStatus", new TableSchema.Column("cloudGoogleDriveStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudWebDavTries", new TableSchema.Column("cloudWebDavTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudWebDavStatus", new TableSchema.Column("cloudWebDavStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudOneDriveTries", new TableSchema.Column("cloudOneDriveTries", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudOneDriveStatus", new TableSchema.Column("cloudOneDriveStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudWebHookStatus", new TableSchema.Column("cloudWebHookStatus", "INTEGER", true, 0, null, 1));
                _columnsRecordingFiles.put("cloudWebHookTries", new TableSchema.Column("cloudWebHookTries", "INTEGER", true, 0, null, 1));
                // RecordingFiles declares no foreign keys or indices in a, so both expected sets
                // stay empty.
                final HashSet<TableSchema.ForeignKeyInfo> _foreignKeysRecordingFiles = new HashSet<TableSchema.ForeignKeyInfo>(0);
                final HashSet<TableSchema.IndexInfo> _indicesRecordingFiles = new HashSet<TableSchema.IndexInfo>(0);
                final TableSchema _infoRecordingFiles = new TableSchema("RecordingFiles", _columnsRecordingFiles, _foreignKeysRecordingFiles, _indicesRecordingFiles);
                final TableSchema _existingRecordingFiles = TableSchema.read(db, "RecordingFiles");
                if (!_infoRecordingFiles.equals(_existingRecordingFiles)) {
                    return new RoomOpenHelper.ValidationResult(false, "RecordingFiles(com.ixvevex.asr.room.entities.RecordingFile).\n"
                            + " Expected:\n" + _infoRecordingFiles + "\n"
                            + " Found:\n" + _existingRecordingFiles);
                }
                // totalRecords is listed first in a's CREATE statement; the order of puts does not
                // matter because the map is keyed by column name.
                final HashMap<String, TableSchema.Column> _columnsTags = new HashMap<String, TableSchema.Column>(5);
                _columnsTags.put("totalRecords", new TableSchema.Column("totalRecords", "INTEGER", true, 0, null, 1));
                _columnsTags.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTags.put("name", new TableSchema.Column("name", "TEXT", false, 0, null, 1));
                _columnsTags.put("color", new TableSchema.Column("color", "TEXT", false, 0, null, 1));
                _columnsTags.put("importance", new TableSchema.Column("importance", "INTEGER", true, 0, null, 1));
                final HashSet<TableSchema.ForeignKeyInfo> _foreignKeysTags = new HashSet<TableSchema.ForeignKeyInfo>(0);
                final HashSet<TableSchema.IndexInfo> _indicesTags = new HashSet<TableSchema.IndexInfo>(0);
                final TableSchema _infoTags = new TableSchema("Tags", _columnsTags, _foreignKeysTags, _indicesTags);
                final TableSchema _existingTags = TableSchema.read(db, "Tags");
                if (!_infoTags.equals(_existingTags)) {
                    return new RoomOpenHelper.ValidationResult(false, "Tags(com.ixvevex.asr.room.entities.Tag).\n"
                            + " Expected:\n" + _infoTags + "\n"
                            + " Found:\n" + _existingTags);
                }
                final HashMap<String, TableSchema.Column> _columnsRecordingAndTags = new HashMap<String, TableSchema.Column>(3);
                _columnsRecordingAndTags.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
                _columnsRecordingAndTags.put("recordingId", new TableSchema.Column("recordingId", "INTEGER", true, 0, null, 1));
                _columnsRecordingAndTags.put("tagId", new TableSchema.Column("tagId", "INTEGER", true, 0, null, 1));
                // One entry per FOREIGN KEY clause in a: the referenced table, the CASCADE and NO
                // ACTION actions from the CREATE statement, then the local and the referenced
                // column lists.
                final HashSet<TableSchema.ForeignKeyInfo> _foreignKeysRecordingAndTags = new HashSet<TableSchema.ForeignKeyInfo>(2);
                _foreignKeysRecordingAndTags.add(new TableSchema.ForeignKeyInfo("RecordingFiles", "CASCADE", "NO ACTION", Arrays.asList("recordingId"), Arrays.asList("id")));
                _foreignKeysRecordingAndTags.add(new TableSchema.ForeignKeyInfo("Tags", "CASCADE", "NO ACTION", Arrays.asList("tagId"), Arrays.asList("id")));
                // The false flag matches the plain CREATE INDEX in a, which has no UNIQUE.
                final HashSet<TableSchema.IndexInfo> _indicesRecordingAndTags = new HashSet<TableSchema.IndexInfo>(2);
                _indicesRecordingAndTags.add(new TableSchema.IndexInfo("index_RecordingAndTags_recordingId", false, Arrays.asList("recordingId")));
                _indicesRecordingAndTags.add(new TableSchema.IndexInfo("index_RecordingAndTags_tagId", false, Arrays.asList("tagId")));
                final TableSchema _infoRecordingAndTags = new TableSchema("RecordingAndTags", _columnsRecordingAndTags, _foreignKeysRecordingAndTags, _indicesRecordingAndTags);
                final TableSchema _existingRecordingAndTags = TableSchema.read(db, "RecordingAndTags");
                if (!_infoRecordingAndTags.equals(_existingRecordingAndTags)) {
                    return new RoomOpenHelper.ValidationResult(false, "RecordingAndTags(com.ixvevex.asr.room.entities.RecordingAndTags).\n"
                            + " Expected:\n" + _infoRecordingAndTags + "\n"
                            + " Found:\n" + _existingRecordingAndTags);
                }
                final HashMap<String, TableSchema.Column> _columnsNotes = new HashMap<String, TableSchema.Column>(4);
                _columnsNotes.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
                _columnsNotes.put("body", new TableSchema.Column("body", "TEXT", false, 0, null, 1));
                _columnsNotes.put("position", new TableSchema.Column("position", "INTEGER", true, 0, null, 1));
                _columnsNotes.put("recordingId", new TableSchema.Column("recordingId", "INTEGER", true, 0, null, 1));
                // Notes has one foreign key and one index, the same pair that a creates for it.
                final HashSet<TableSchema.ForeignKeyInfo> _foreignKeysNotes = new HashSet<TableSchema.ForeignKeyInfo>(1);
                _foreignKeysNotes.add(new TableSchema.ForeignKeyInfo("RecordingFiles", "CASCADE", "NO ACTION", Arrays.asList("recordingId"), Arrays.asList("id")));
                final HashSet<TableSchema.IndexInfo> _indicesNotes = new HashSet<TableSchema.IndexInfo>(1);
                _indicesNotes.add(new TableSchema.IndexInfo("index_Notes_recordingId", false, Arrays.asList("recordingId")));
                final TableSchema _infoNotes = new TableSchema("Notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
                final TableSchema _existingNotes = TableSchema.read(db, "Notes");
                if (!_infoNotes.equals(_existingNotes)) {
                    return new RoomOpenHelper.ValidationResult(false, "Notes(com.ixvevex.asr.room.entities.Note).\n"
                            + " Expected:\n" + _infoNotes + "\n"
                            + " Found:\n" + _existingNotes);
                }
                // Reached only after all four tables compared equal.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            // Left empty, so this step of the delegate does no work.
            @Override
            public void e(SqlDatabase db) {}
        }, "1ed1e2b0519b511954f816b967a33ba8", "562c7d2020221445ceb31f7d7bbac281");
        // The helper takes its name from configuration.name and uses the RoomOpenHelper as its
        // callback, which is how the delegate methods above get called; the concrete helper class
        // comes from the factory held in the configuration.
        final SqlOpenHelper.Configuration _sqliteConfig = SqlOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        final SqlOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * No shadow tables and no views are mapped, so the tracker watches only the four named tables,
     * the same set that a creates.
     */
    @Override
    public androidx.room.InvalidationTracker e() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "RecordingFiles","Tags","RecordingAndTags","Notes");
    }

    /**
     * Double-checked locking: the unsynchronized read returns a cached DAO cheaply, and the second
     * null check inside the lock keeps two threads that both saw null from building two instances.
     * Each DAO is built with this database.
     */
    @Override
    public RecordingDao recordingDao() {
        if (recordingDao != null) {
            return recordingDao;
        } else {
            synchronized(this) {
                if(recordingDao == null) {
                    recordingDao = new RecordingDao_Impl(this);
                }
                // Returning from inside the lock hands back whichever instance exists, even when
                // another thread created it first.
                return recordingDao;
            }
        }
    }

    /**
     * Same lazy pattern as recordingDao, building TagDao_Impl.
     */
    @Override
    public TagDao tagDao() {
        if (tagDao != null) {
            return tagDao;
        } else {
            synchronized(this) {
                if(tagDao == null) {
                    tagDao = new TagDao_Impl(this);
                }
                return tagDao;
            }
        }
    }

    /**
     * Same lazy pattern, building RecordingAndTagDao_Impl with this database.
     */
    @Override
    public RecordingAndTagDao recordingAndTagDao() {
        if (recordingAndTagDao != null) {
            return recordingAndTagDao;
        } else {
            synchronized(this) {
                if(recordingAndTagDao == null) {
                    recordingAndTagDao = new RecordingAndTagDao_Impl(this);
                }
                return recordingAndTagDao;
            }
        }
    }

    /**
     * The lock is on this object and shared by all four getters, so building one DAO briefly
     * blocks building any of the others.
     */
    @Override
    public NoteDao noteDao() {
        if (noteDao != null) {
            return noteDao;
        } else {
            synchronized(this) {
                if(noteDao == null) {
                    noteDao = new NoteDao_Impl(this);
                }
                return noteDao;
            }
        }
    }
}
