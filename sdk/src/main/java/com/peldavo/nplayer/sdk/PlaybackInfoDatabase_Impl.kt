/*
 * Room opens the playback-info database through this class: the open delegate creates, drops and
 * checks the single PlaybackInfoEntity table, and the invalidation tracker watches that table for
 * changes. On a fresh database createAllTables builds the table and stores the identity hash.
 * onOpen then starts the tracker, and onValidateSchema compares the table on disk with the
 * expected columns. The schema is version 1 with no auto-migrations or specs, so a change to the
 * entity's columns must be matched here. The DAO is built once and then shared.
 */
package com.peldavo.nplayer.sdk

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room implementation of PlaybackInfoDatabase: PlaybackInfoEntity is its single table.
 */
internal class PlaybackInfoDatabase_Impl : PlaybackInfoDatabase() {
  /**
   * Built on the first playbackInfoEntityDao call and reused after that; lazy's default
   * synchronized mode gives concurrent first calls the same instance.
   */
  private val daoLazy: Lazy<PlaybackInfoEntityDao_Impl> = lazy {
    PlaybackInfoEntityDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1, with the same hash as both identity and legacy hash; createAllTables
    // stores it in room_master_table, where Room compares it on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "1661f1674f5039aa2a4cd3ee755d89ed", "1661f1674f5039aa2a4cd3ee755d89ed") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // uri is the NOT NULL primary key and the other three columns allow null, matching the
        // notNull flags checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaybackInfoEntity` (`uri` TEXT NOT NULL, `artwork_uri` TEXT, `last_played_time` INTEGER, `duration` INTEGER, PRIMARY KEY(`uri`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1661f1674f5039aa2a4cd3ee755d89ed')")
      }

      // Only the entity table is dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `PlaybackInfoEntity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this the tracker from createInvalidationTracker would not learn of writes to
        // PlaybackInfoEntity.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo (uri at primary-key position 1, the others at 0, no foreign
      // keys or indices) and reads the real table. If they differ, for example a missing duration
      // column or a uri that allows null, it fails with both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPlaybackInfoEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaybackInfoEntity.put("uri", TableInfo.Column("uri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackInfoEntity.put("artwork_uri", TableInfo.Column("artwork_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackInfoEntity.put("last_played_time", TableInfo.Column("last_played_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackInfoEntity.put("duration", TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackInfoEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackInfoEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaybackInfoEntity: TableInfo = TableInfo("PlaybackInfoEntity", _columnsPlaybackInfoEntity, _foreignKeysPlaybackInfoEntity, _indicesPlaybackInfoEntity)
        val _existingPlaybackInfoEntity: TableInfo = read(connection, "PlaybackInfoEntity")
        if (!_infoPlaybackInfoEntity.equals(_existingPlaybackInfoEntity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |PlaybackInfoEntity(com.peldavo.nplayer.sdk.PlaybackInfoEntity).
              | Expected:
              |""".trimMargin() + _infoPlaybackInfoEntity + """
              |
              | Found:
              |""".trimMargin() + _existingPlaybackInfoEntity)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty, so PlaybackInfoEntity is the only table the tracker watches.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *arrayOf<String>("PlaybackInfoEntity"))
  }

  public override fun clearAllTables() {
    // Deletes all rows of the one table; false means no foreign keys have to be handled.
    super.performClear(false, "PlaybackInfoEntity")
  }

  protected override fun getRequiredTypeConverterClasses():
      Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the type converters the DAO needs so Room can check that they are supplied.
    _typeConvertersMap.put(PlaybackInfoEntityDao::class, PlaybackInfoEntityDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // No auto-migrations exist, so the list is always empty.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun playbackInfoEntityDao(): PlaybackInfoEntityDao = daoLazy.value
}
