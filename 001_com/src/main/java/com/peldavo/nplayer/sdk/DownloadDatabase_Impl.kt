/*
 * Room database implementation behind DownloadDatabase, holding a single DownloadItemEntity table.
 * createOpenDelegate gives Room schema version 2, the statements that create the table, its unique
 * id index and the master table, and a check that compares the expected table description with
 * what is read from the live database. Invalidation tracking, clearing and type-converter
 * registration all name only this one table and its DAO, and no auto migrations are declared. The
 * DAO is built on first request and reused for the life of the database object.
 */
package com.peldavo.nplayer.sdk

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

internal class DownloadDatabase_Impl : DownloadDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so callers on different threads share one DAO instance.
   */
  private val daoLazy: Lazy<DownloadItemEntityDao_Impl> = lazy {
    DownloadItemEntityDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is what createAllTables writes into room_master_table; both copies must stay
    // equal.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "2b9aa03b298a3ea645017a7de22c8909", "6c8cbce45c6f68b06b29362fd6eb7ed3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and nullability here must agree with the entity's ColumnInfo names
        // and with the Column list in onValidateSchema, so a change in one place needs the same
        // change in the other two.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DownloadItemEntity` (`pk` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` BLOB NOT NULL, `from_url` TEXT NOT NULL, `to_url` TEXT NOT NULL, `display_path` TEXT NOT NULL, `status` TEXT NOT NULL, `task_id` INTEGER, `auth_key` TEXT, `file_size` INTEGER, `downloaded_size` INTEGER, `failedReason` INTEGER, `allows_cellular_access` INTEGER)")
        // The unique index makes a second row with the same UUID fail on insert.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DownloadItemEntity_id` ON `DownloadItemEntity` (`id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id, so running this again replaces
        // the stored hash and adds no duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b9aa03b298a3ea645017a7de22c8909')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `DownloadItemEntity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks the invalidation tracker to this connection so that observers are told about
        // writes to the table.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration; this schema declares no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDownloadItemEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position and default
        // value; only pk has position 1, and every other column uses 0.
        _columnsDownloadItemEntity.put("pk", TableInfo.Column("pk", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("id", TableInfo.Column("id", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("from_url", TableInfo.Column("from_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("to_url", TableInfo.Column("to_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("display_path", TableInfo.Column("display_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // From here on, columns are nullable (not-null false), matching the nullable Kotlin
        // properties of the entity.
        _columnsDownloadItemEntity.put("task_id", TableInfo.Column("task_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("auth_key", TableInfo.Column("auth_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("file_size", TableInfo.Column("file_size", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("downloaded_size", TableInfo.Column("downloaded_size", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("failedReason", TableInfo.Column("failedReason", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadItemEntity.put("allows_cellular_access", TableInfo.Column("allows_cellular_access", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadItemEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloadItemEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDownloadItemEntity.add(TableInfo.Index("index_DownloadItemEntity_id", true, listOf("id"), listOf("ASC")))
        val _infoDownloadItemEntity: TableInfo = TableInfo("DownloadItemEntity", _columnsDownloadItemEntity, _foreignKeysDownloadItemEntity, _indicesDownloadItemEntity)
        val _existingDownloadItemEntity: TableInfo = read(connection, "DownloadItemEntity")
        // Any difference, such as a renamed column, a changed type or a missing index, fails
        // validation, and the message shows both descriptions.
        if (!_infoDownloadItemEntity.equals(_existingDownloadItemEntity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |DownloadItemEntity(com.peldavo.nplayer.sdk.DownloadItemEntity).
              | Expected:
              |""".trimMargin() + _infoDownloadItemEntity + """
              |
              | Found:
              |""".trimMargin() + _existingDownloadItemEntity)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only DownloadItemEntity is tracked, and there are no shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *arrayOf<String>("DownloadItemEntity"))
  }

  public override fun clearAllTables() {
    // The false flag says the table has no foreign keys, so performClear does not need foreign-key
    // handling when it empties it.
    super.performClear(false, "DownloadItemEntity")
  }

  protected override fun getRequiredTypeConverterClasses():
      Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Converters are keyed by the DAO interface and taken from its implementation.
    _typeConvertersMap.put(DownloadItemEntityDao::class, DownloadItemEntityDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun downloadItemEntityDao(): DownloadItemEntityDao = daoLazy.value
}
