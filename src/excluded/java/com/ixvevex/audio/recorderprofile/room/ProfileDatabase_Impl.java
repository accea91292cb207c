/*
 * Room's concrete database for a single Profiles table, with seven columns and an autoincrement
 * integer id. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and
 * checks the schema, and hands it as the callback to the configured SQLite helper factory. onOpen
 * stores the open database and starts the invalidation tracker, which createInvalidationTracker
 * sets up to watch only Profiles. profileDao lazily builds one DAO bound to this database and
 * reuses it.
 */
package com.ixvevex.audio.recorderprofile.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.DbUtils;
import unnamed.ProfileDao;
import unnamed.ProfileDao_Impl;
import unnamed.SqlDatabase;
import unnamed.SqlOpenHelper;
import unnamed.TableSchema;

public final class ProfileDatabase_Impl extends ProfileDatabase {
  /**
   * Cached DAO, built on first profileDao call; volatile so a thread on the unsynchronized fast
   * path sees a fully published instance.
   */
  public volatile ProfileDao _profileDao;

  @Override
  public SqlOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1; the identity hash passed below is also the one written into
    // room_master_table, so later opens can compare the stored value against it.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SqlDatabase _db) {
        // Column types and NOT NULL flags here must match the expected TableSchema built in
        // onValidateSchema, or validation fails on open.
        _db.execSql("CREATE TABLE IF NOT EXISTS `Profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileName` TEXT NOT NULL, `audioChannel` INTEGER NOT NULL, `recordingFormat` TEXT NOT NULL, `bitRate` INTEGER NOT NULL, `bitRateMode` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL)");
        _db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd6083a11bb0e3965ab57627c6f5785c')");
      }

      @Override
      public void dropAllTables(SqlDatabase _db) {
        // Only Profiles is dropped here, and registered callbacks are then told through
        // onDestructiveMigration.
        _db.execSql("DROP TABLE IF EXISTS `Profiles`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SqlDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SqlDatabase _db) {
        // The database is stored before the tracker is initialised and before callbacks run, so
        // anything they trigger already has an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SqlDatabase _db) {
        DbUtils.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SqlDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SqlDatabase _db) {
        // Builds the expected Profiles layout, reads the real one from the database and compares
        // them; a mismatch returns false with both descriptions for the error message.
        final HashMap<String, TableSchema.Column> _columnsProfiles = new HashMap<String, TableSchema.Column>(7);
        // id is the only column whose fourth argument is 1, and it is the column declared PRIMARY
        // KEY in createAllTables.
        _columnsProfiles.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsProfiles.put("profileName", new TableSchema.Column("profileName", "TEXT", true, 0, null, 1));
        _columnsProfiles.put("audioChannel", new TableSchema.Column("audioChannel", "INTEGER", true, 0, null, 1));
        _columnsProfiles.put("recordingFormat", new TableSchema.Column("recordingFormat", "TEXT", true, 0, null, 1));
        _columnsProfiles.put("bitRate", new TableSchema.Column("bitRate", "INTEGER", true, 0, null, 1));
        _columnsProfiles.put("bitRateMode", new TableSchema.Column("bitRateMode", "INTEGER", true, 0, null, 1));
        _columnsProfiles.put("sampleRate", new TableSchema.Column("sampleRate", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysProfiles = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesProfiles = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoProfiles = new TableSchema("Profiles", _columnsProfiles, _foreignKeysProfiles, _indicesProfiles);
        final TableSchema _existingProfiles = TableSchema.read(_db, "Profiles");
        if (!_infoProfiles.equals(_existingProfiles)) {
          return new RoomOpenHelper.ValidationResult(false, "Profiles(com.ixvevex.audio.recorderprofile.entity.Profile).\n"
                  + " Expected:\n" + _infoProfiles + "\n"
                  + " Found:\n" + _existingProfiles);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bd6083a11bb0e3965ab57627c6f5785c", "54375890d5b0506ac935ac0c94f821e0");
    // The helper is built with the configured file name and the RoomOpenHelper as its callback, so
    // create, open and migrate events reach the delegate above.
    final SqlOpenHelper.Configuration _sqliteConfig = SqlOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelper).build();
    final SqlOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // With no shadow tables and no views, the tracker reports changes for Profiles alone.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Profiles");
  }

  @Override
  public ProfileDao profileDao() {
    // Double-checked locking: the null test outside the lock skips synchronization once the DAO
    // exists, and the second test inside stops two threads from each building one.
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          _profileDao = new ProfileDao_Impl(this);
        }
        return _profileDao;
      }
    }
  }
}
