/*
 * Implements the DAO against a RoomDatabase with SQL statements. Each method runs its work through
 * performBlocking, which lends a connection and says whether the work only reads and whether it
 * needs a transaction. The read methods first resolve each column name to an index, then step
 * through rows and rebuild entities, turning NULL columns into null fields. The write methods
 * reuse adapters built once in init, and those adapters bind entity fields into prepared INSERT,
 * UPDATE or DELETE statements.
 */
package com.peldavo.nplayer.sdk

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = arrayOf("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"))
@StabilityInferred(parameters = 0)
public class PlaybackInfoEntityDao_Impl(
  __db: RoomDatabase,
) : PlaybackInfoEntityDao {
  /**
   * The database whose connections every query and write runs on.
   */
  private val db: RoomDatabase

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<PlaybackInfoEntity>

  private val upsertAdapter: EntityUpsertAdapter<PlaybackInfoEntity>
  init {
    this.db = __db
    // Binds only uri, the primary key, so deleteMany matches rows by uri alone and ignores the
    // other fields of the entities passed in.
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<PlaybackInfoEntity>() {
      override fun createQuery(): String = "DELETE FROM `PlaybackInfoEntity` WHERE `uri` = ?"

      override fun bind(statement: SQLiteStatement, entity: PlaybackInfoEntity) {
        statement.bindText(1, entity.uri)
      }
    }
    // EntityUpsertAdapter tries the INSERT first. If that INSERT hits a unique-constraint conflict
    // on uri, it runs the UPDATE for that entity instead, so a row is created or overwritten in
    // one call.
    this.upsertAdapter = EntityUpsertAdapter<PlaybackInfoEntity>(object : EntityInsertAdapter<PlaybackInfoEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `PlaybackInfoEntity` (`uri`,`artwork_uri`,`last_played_time`,`duration`) VALUES (?,?,?,?)"

      // Placeholder positions 1 to 4 follow the column order in the INSERT. A null field binds SQL
      // NULL instead of being skipped.
      protected override fun bind(statement: SQLiteStatement, entity: PlaybackInfoEntity) {
        statement.bindText(1, entity.uri)
        val _tmpArtworkUri: String? = entity.artworkUri
        if (_tmpArtworkUri == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpArtworkUri)
        }
        val _tmpLastPlayedTime: Long? = entity.lastPlayedTime
        if (_tmpLastPlayedTime == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastPlayedTime)
        }
        val _tmpDuration: Long? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDuration)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<PlaybackInfoEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `PlaybackInfoEntity` SET `uri` = ?,`artwork_uri` = ?,`last_played_time` = ?,`duration` = ? WHERE `uri` = ?"

      // Binds the same four values as the insert, so a null field clears whatever value was stored
      // before.
      protected override fun bind(statement: SQLiteStatement, entity: PlaybackInfoEntity) {
        statement.bindText(1, entity.uri)
        val _tmpArtworkUri: String? = entity.artworkUri
        if (_tmpArtworkUri == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpArtworkUri)
        }
        val _tmpLastPlayedTime: Long? = entity.lastPlayedTime
        if (_tmpLastPlayedTime == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastPlayedTime)
        }
        val _tmpDuration: Long? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDuration)
        }
        // Parameter 5 fills the WHERE clause. Because it is the same uri bound at 1, the update
        // rewrites the row in place and never changes its key.
        statement.bindText(5, entity.uri)
      }
    })
  }

  /**
   * Arguments mean writable and in a transaction, so all deletes passed in one call commit
   * together, or none do if one fails.
   */
  public override fun deleteMany(vararg entities: PlaybackInfoEntity): Unit = performBlocking(db,
      false, true) { _connection: SQLiteConnection ->
    deleteAdapter.handleMultiple(_connection, entities)
  }

  public override fun upsert(entity: PlaybackInfoEntity): Unit = performBlocking(db, false, true)
      { _connection: SQLiteConnection ->
    upsertAdapter.upsert(_connection, entity)
  }

  /**
   * Runs read-only with no transaction. An empty table gives an empty array.
   */
  public override fun loadAll(): Array<PlaybackInfoEntity> {
    val _sql: String = "SELECT * FROM PlaybackInfoEntity"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up once before the loop. A column missing from the result makes this
        // throw instead of returning rows with wrong data.
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfArtworkUri: Int = getColumnIndexOrThrow(_stmt, "artwork_uri")
        val _columnIndexOfLastPlayedTime: Int = getColumnIndexOrThrow(_stmt, "last_played_time")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _result: MutableList<PlaybackInfoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackInfoEntity
          val _tmpUri: String
          // Read without a null check because uri is the non-null primary key.
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpArtworkUri: String?
          if (_stmt.isNull(_columnIndexOfArtworkUri)) {
            _tmpArtworkUri = null
          } else {
            _tmpArtworkUri = _stmt.getText(_columnIndexOfArtworkUri)
          }
          val _tmpLastPlayedTime: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedTime)) {
            _tmpLastPlayedTime = null
          } else {
            _tmpLastPlayedTime = _stmt.getLong(_columnIndexOfLastPlayedTime)
          }
          val _tmpDuration: Long?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          }
          _item = PlaybackInfoEntity(_tmpUri,_tmpArtworkUri,_tmpLastPlayedTime,_tmpDuration)
          _result.add(_item)
        }
        // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
        _result.toTypedArray()
      } finally {
        // The finally block closes the statement even when reading a column throws.
        _stmt.close()
      }
    }
  }

  public override fun findBy(uri: String): PlaybackInfoEntity? {
    val _sql: String = "SELECT * FROM PlaybackInfoEntity WHERE uri = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The lookup uri fills the only placeholder, index 1.
        _stmt.bindText(_argIndex, uri)
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfArtworkUri: Int = getColumnIndexOrThrow(_stmt, "artwork_uri")
        val _columnIndexOfLastPlayedTime: Int = getColumnIndexOrThrow(_stmt, "last_played_time")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _result: PlaybackInfoEntity?
        if (_stmt.step()) {
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpArtworkUri: String?
          if (_stmt.isNull(_columnIndexOfArtworkUri)) {
            _tmpArtworkUri = null
          } else {
            _tmpArtworkUri = _stmt.getText(_columnIndexOfArtworkUri)
          }
          val _tmpLastPlayedTime: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedTime)) {
            _tmpLastPlayedTime = null
          } else {
            _tmpLastPlayedTime = _stmt.getLong(_columnIndexOfLastPlayedTime)
          }
          val _tmpDuration: Long?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          }
          _result = PlaybackInfoEntity(_tmpUri,_tmpArtworkUri,_tmpLastPlayedTime,_tmpDuration)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll() {
    val _sql: String = "DELETE FROM PlaybackInfoEntity WHERE 1"
    // Writable and in a transaction, like the other writes.
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the DELETE. The statement returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, since every column maps straight to String or Long and no type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
