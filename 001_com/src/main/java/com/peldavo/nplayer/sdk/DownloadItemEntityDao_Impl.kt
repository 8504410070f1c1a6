/*
 * Stores and reads download records in the DownloadItemEntity table of a RoomDatabase. The init
 * block builds three statement adapters once, for insert, delete and update. Each adapter pairs
 * SQL text with a bind function that copies entity fields into numbered placeholders. Write
 * methods pass an entity to an adapter inside performBlocking with read-only false and a
 * transaction. Query methods prepare their own SELECT, resolve column indexes by name, rebuild
 * entities row by row, and close the statement in a finally block, so a throwing row conversion
 * still releases it.
 */
package com.peldavo.nplayer.sdk

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.convertByteToUUID
import androidx.room.util.convertUUIDToByte
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import java.util.UUID
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DownloadItemEntityDao_Impl(
  __db: RoomDatabase,
) : DownloadItemEntityDao {
  /**
   * Shared by every method: each call gets its connection from this database through
   * performBlocking rather than holding one open.
   */
  private val __db: RoomDatabase
  /**
   * Built once in init and reused by insert. Its placeholder numbers in bind must stay in step
   * with the column list in createQuery.
   */
  private val __insertAdapterOfDownloadItemEntity: EntityInsertAdapter<DownloadItemEntity>
  /**
   * Used by deleteMany. It matches rows by pk alone, so the other fields of a passed entity play
   * no part in which row is removed.
   */
  private val __deleteAdapterOfDownloadItemEntity: EntityDeleteOrUpdateAdapter<DownloadItemEntity>
  /**
   * Used by update. It rewrites all twelve columns of the row whose pk matches the entity's pk.
   */
  private val __updateAdapterOfDownloadItemEntity: EntityDeleteOrUpdateAdapter<DownloadItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadItemEntity = object : EntityInsertAdapter<DownloadItemEntity>() {
      // nullif(?, 0) turns a pk of 0 into NULL, and an INTEGER PRIMARY KEY column fills a NULL
      // with a new rowid. Any other pk is inserted as given. OR ABORT makes a constraint conflict,
      // such as a duplicate pk, fail the statement with an error instead of replacing the existing
      // row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `DownloadItemEntity` (`pk`,`id`,`from_url`,`to_url`,`display_path`,`status`,`task_id`,`auth_key`,`file_size`,`downloaded_size`,`failedReason`,`allows_cellular_access`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and follow the column order in createQuery: pk is 1, id is
      // 2, and so on up to allows_cellular_access at 12.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadItemEntity) {
        // The Int key is widened to Long for binding. Example: pk 0 binds as 0, and nullif in the
        // SQL then stores it as NULL.
        statement.bindLong(1, entity.pk.toLong())
        // The UUID is stored as a blob. findById binds its argument through the same conversion,
        // so an equal UUID produces equal bytes and the lookup matches.
        statement.bindBlob(2, convertUUIDToByte(entity.id))
        statement.bindText(3, entity.fromUri)
        statement.bindText(4, entity.toUri)
        statement.bindText(5, entity.displayPath)
        statement.bindText(6, entity.status)
        // Each nullable field binds SQL NULL explicitly when absent, so the column reads back as
        // null in the query methods instead of keeping a value from an earlier binding.
        val _tmpTaskId: Long? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTaskId)
        }
        val _tmpAuthKey: String? = entity.authKey
        if (_tmpAuthKey == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAuthKey)
        }
        val _tmpFileSize: Long? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpFileSize)
        }
        val _tmpDownloadedSize: Long? = entity.downloadedSize
        if (_tmpDownloadedSize == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDownloadedSize)
        }
        // failedReason is an Int in the entity but is bound as a Long. Reading it back narrows it
        // to Int again.
        val _tmpFailedReason: Int? = entity.failedReason
        if (_tmpFailedReason == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpFailedReason.toLong())
        }
        val _tmpAllowsCellularAccess: Boolean? = entity.allowsCellularAccess
        // A nullable Boolean maps to an integer or NULL: true binds 1, false binds 0, and null
        // binds NULL. The readers reverse this with it != 0.
        val _tmp: Int? = if (_tmpAllowsCellularAccess == null) null else if (_tmpAllowsCellularAccess) 1 else 0
        if (_tmp == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp.toLong())
        }
      }
    }
    this.__deleteAdapterOfDownloadItemEntity = object :
        EntityDeleteOrUpdateAdapter<DownloadItemEntity>() {
      // Only the pk placeholder is bound. A pk that is not in the table deletes nothing and raises
      // no error.
      protected override fun createQuery(): String = "DELETE FROM `DownloadItemEntity` WHERE `pk` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadItemEntity) {
        statement.bindLong(1, entity.pk.toLong())
      }
    }
    this.__updateAdapterOfDownloadItemEntity = object :
        EntityDeleteOrUpdateAdapter<DownloadItemEntity>() {
      // Thirteen placeholders: 1 to 12 fill the SET list in the same order as the insert, and 13
      // is the pk in the WHERE clause.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `DownloadItemEntity` SET `pk` = ?,`id` = ?,`from_url` = ?,`to_url` = ?,`display_path` = ?,`status` = ?,`task_id` = ?,`auth_key` = ?,`file_size` = ?,`downloaded_size` = ?,`failedReason` = ?,`allows_cellular_access` = ? WHERE `pk` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadItemEntity) {
        // pk is also written in SET. It gets the same value as placeholder 13, so the row keeps
        // its key.
        statement.bindLong(1, entity.pk.toLong())
        statement.bindBlob(2, convertUUIDToByte(entity.id))
        statement.bindText(3, entity.fromUri)
        statement.bindText(4, entity.toUri)
        statement.bindText(5, entity.displayPath)
        statement.bindText(6, entity.status)
        val _tmpTaskId: Long? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTaskId)
        }
        val _tmpAuthKey: String? = entity.authKey
        if (_tmpAuthKey == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAuthKey)
        }
        val _tmpFileSize: Long? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpFileSize)
        }
        val _tmpDownloadedSize: Long? = entity.downloadedSize
        if (_tmpDownloadedSize == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDownloadedSize)
        }
        val _tmpFailedReason: Int? = entity.failedReason
        if (_tmpFailedReason == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpFailedReason.toLong())
        }
        val _tmpAllowsCellularAccess: Boolean? = entity.allowsCellularAccess
        val _tmp: Int? = if (_tmpAllowsCellularAccess == null) null else if (_tmpAllowsCellularAccess) 1 else 0
        if (_tmp == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp.toLong())
        }
        // This binding selects the row to change. If no row has this pk, the update changes
        // nothing.
        statement.bindLong(13, entity.pk.toLong())
      }
    }
  }

  /**
   * The insert runs on a writable connection inside a transaction. An OR ABORT conflict surfaces
   * here as an exception to the caller.
   */
  public override fun insert(entity: DownloadItemEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfDownloadItemEntity.insert(_connection, entity)
  }

  /**
   * handleMultiple runs the delete statement once per entity inside one transaction, so all the
   * deletes commit together. An empty vararg deletes nothing.
   */
  public override fun deleteMany(vararg users: DownloadItemEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __deleteAdapterOfDownloadItemEntity.handleMultiple(_connection, users)
  }

  /**
   * handle binds this one entity and runs the UPDATE by its pk inside a write transaction.
   */
  public override fun update(entity: DownloadItemEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __updateAdapterOfDownloadItemEntity.handle(_connection, entity)
  }

  /**
   * Returns every stored row in the order SQLite yields them. An empty table gives an empty list,
   * not null.
   */
  public override fun getAll(): List<DownloadItemEntity> {
    val _sql: String = "SELECT * FROM DownloadItemEntity"
    // The read runs read-only and without a transaction. The value of the last expression in the
    // block becomes the method's return value.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Because the query uses SELECT *, columns are looked up by name once before the loop. A
        // renamed or missing column throws here rather than returning misread data.
        val _columnIndexOfPk: Int = getColumnIndexOrThrow(_stmt, "pk")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromUri: Int = getColumnIndexOrThrow(_stmt, "from_url")
        val _columnIndexOfToUri: Int = getColumnIndexOrThrow(_stmt, "to_url")
        val _columnIndexOfDisplayPath: Int = getColumnIndexOrThrow(_stmt, "display_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfAuthKey: Int = getColumnIndexOrThrow(_stmt, "auth_key")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "file_size")
        val _columnIndexOfDownloadedSize: Int = getColumnIndexOrThrow(_stmt, "downloaded_size")
        val _columnIndexOfFailedReason: Int = getColumnIndexOrThrow(_stmt, "failedReason")
        val _columnIndexOfAllowsCellularAccess: Int = getColumnIndexOrThrow(_stmt, "allows_cellular_access")
        // Collects one entity per row. The list stays empty when step never returns true.
        val _result: MutableList<DownloadItemEntity> = mutableListOf()
        // step advances one row per call and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: DownloadItemEntity
          val _tmpPk: Int
          // The key is read as Long and narrowed to Int. A stored value outside the Int range
          // would wrap when narrowed.
          _tmpPk = _stmt.getLong(_columnIndexOfPk).toInt()
          val _tmpId: UUID
          val _tmp: ByteArray
          // Reads the id blob and converts it back to a UUID, reversing the conversion used when
          // binding.
          _tmp = _stmt.getBlob(_columnIndexOfId)
          _tmpId = convertByteToUUID(_tmp)
          val _tmpFromUri: String
          _tmpFromUri = _stmt.getText(_columnIndexOfFromUri)
          val _tmpToUri: String
          _tmpToUri = _stmt.getText(_columnIndexOfToUri)
          val _tmpDisplayPath: String
          _tmpDisplayPath = _stmt.getText(_columnIndexOfDisplayPath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Every nullable column is tested with isNull first. Without the check, getLong would
          // give 0 for NULL and the entity could not tell a missing task id from task id 0.
          val _tmpTaskId: Long?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
          }
          val _tmpAuthKey: String?
          if (_stmt.isNull(_columnIndexOfAuthKey)) {
            _tmpAuthKey = null
          } else {
            _tmpAuthKey = _stmt.getText(_columnIndexOfAuthKey)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpDownloadedSize: Long?
          if (_stmt.isNull(_columnIndexOfDownloadedSize)) {
            _tmpDownloadedSize = null
          } else {
            _tmpDownloadedSize = _stmt.getLong(_columnIndexOfDownloadedSize)
          }
          val _tmpFailedReason: Int?
          if (_stmt.isNull(_columnIndexOfFailedReason)) {
            _tmpFailedReason = null
          } else {
            // Stored as a 64-bit integer and narrowed back to the entity's Int.
            _tmpFailedReason = _stmt.getLong(_columnIndexOfFailedReason).toInt()
          }
          val _tmpAllowsCellularAccess: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfAllowsCellularAccess)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfAllowsCellularAccess).toInt()
          }
          // Any nonzero stored integer reads as true. Example: 1 gives true, 0 gives false, and
          // NULL gives null.
          _tmpAllowsCellularAccess = _tmp_1?.let { it != 0 }
          // Arguments are positional and must follow DownloadItemEntity's constructor order, which
          // matches the column order used in the bindings.
          _item = DownloadItemEntity(_tmpPk,_tmpId,_tmpFromUri,_tmpToUri,_tmpDisplayPath,_tmpStatus,_tmpTaskId,_tmpAuthKey,_tmpFileSize,_tmpDownloadedSize,_tmpFailedReason,_tmpAllowsCellularAccess)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all rows whose status text equals the argument exactly. No match gives an empty list.
   */
  public override fun getAllByStatus(status: String): List<DownloadItemEntity> {
    val _sql: String = "SELECT * FROM DownloadItemEntity WHERE status = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound before the column lookups and before the first step,
        // which is the order the query needs.
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfPk: Int = getColumnIndexOrThrow(_stmt, "pk")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromUri: Int = getColumnIndexOrThrow(_stmt, "from_url")
        val _columnIndexOfToUri: Int = getColumnIndexOrThrow(_stmt, "to_url")
        val _columnIndexOfDisplayPath: Int = getColumnIndexOrThrow(_stmt, "display_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfAuthKey: Int = getColumnIndexOrThrow(_stmt, "auth_key")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "file_size")
        val _columnIndexOfDownloadedSize: Int = getColumnIndexOrThrow(_stmt, "downloaded_size")
        val _columnIndexOfFailedReason: Int = getColumnIndexOrThrow(_stmt, "failedReason")
        val _columnIndexOfAllowsCellularAccess: Int = getColumnIndexOrThrow(_stmt, "allows_cellular_access")
        // Rows are mapped exactly as in getAll. A change to the entity's columns must be made in
        // each reader.
        val _result: MutableList<DownloadItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadItemEntity
          val _tmpPk: Int
          _tmpPk = _stmt.getLong(_columnIndexOfPk).toInt()
          val _tmpId: UUID
          val _tmp: ByteArray
          _tmp = _stmt.getBlob(_columnIndexOfId)
          _tmpId = convertByteToUUID(_tmp)
          val _tmpFromUri: String
          _tmpFromUri = _stmt.getText(_columnIndexOfFromUri)
          val _tmpToUri: String
          _tmpToUri = _stmt.getText(_columnIndexOfToUri)
          val _tmpDisplayPath: String
          _tmpDisplayPath = _stmt.getText(_columnIndexOfDisplayPath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTaskId: Long?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
          }
          val _tmpAuthKey: String?
          if (_stmt.isNull(_columnIndexOfAuthKey)) {
            _tmpAuthKey = null
          } else {
            _tmpAuthKey = _stmt.getText(_columnIndexOfAuthKey)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpDownloadedSize: Long?
          if (_stmt.isNull(_columnIndexOfDownloadedSize)) {
            _tmpDownloadedSize = null
          } else {
            _tmpDownloadedSize = _stmt.getLong(_columnIndexOfDownloadedSize)
          }
          val _tmpFailedReason: Int?
          if (_stmt.isNull(_columnIndexOfFailedReason)) {
            _tmpFailedReason = null
          } else {
            _tmpFailedReason = _stmt.getLong(_columnIndexOfFailedReason).toInt()
          }
          val _tmpAllowsCellularAccess: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfAllowsCellularAccess)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfAllowsCellularAccess).toInt()
          }
          _tmpAllowsCellularAccess = _tmp_1?.let { it != 0 }
          _item = DownloadItemEntity(_tmpPk,_tmpId,_tmpFromUri,_tmpToUri,_tmpDisplayPath,_tmpStatus,_tmpTaskId,_tmpAuthKey,_tmpFileSize,_tmpDownloadedSize,_tmpFailedReason,_tmpAllowsCellularAccess)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose id blob equals the converted UUID, or null when none matches.
   */
  public override fun findById(id: UUID): DownloadItemEntity? {
    val _sql: String = "SELECT * FROM DownloadItemEntity WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Conversion is needed because ids are stored as blobs. Comparing against a text form of
        // the UUID would never match.
        _stmt.bindBlob(_argIndex, convertUUIDToByte(id))
        val _columnIndexOfPk: Int = getColumnIndexOrThrow(_stmt, "pk")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromUri: Int = getColumnIndexOrThrow(_stmt, "from_url")
        val _columnIndexOfToUri: Int = getColumnIndexOrThrow(_stmt, "to_url")
        val _columnIndexOfDisplayPath: Int = getColumnIndexOrThrow(_stmt, "display_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfAuthKey: Int = getColumnIndexOrThrow(_stmt, "auth_key")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "file_size")
        val _columnIndexOfDownloadedSize: Int = getColumnIndexOrThrow(_stmt, "downloaded_size")
        val _columnIndexOfFailedReason: Int = getColumnIndexOrThrow(_stmt, "failedReason")
        val _columnIndexOfAllowsCellularAccess: Int = getColumnIndexOrThrow(_stmt, "allows_cellular_access")
        // Only the first result row is read. If several rows shared an id, the rest would be
        // ignored, and an empty result yields null.
        val _result: DownloadItemEntity?
        if (_stmt.step()) {
          val _tmpPk: Int
          _tmpPk = _stmt.getLong(_columnIndexOfPk).toInt()
          val _tmpId: UUID
          val _tmp: ByteArray
          _tmp = _stmt.getBlob(_columnIndexOfId)
          _tmpId = convertByteToUUID(_tmp)
          val _tmpFromUri: String
          _tmpFromUri = _stmt.getText(_columnIndexOfFromUri)
          val _tmpToUri: String
          _tmpToUri = _stmt.getText(_columnIndexOfToUri)
          val _tmpDisplayPath: String
          _tmpDisplayPath = _stmt.getText(_columnIndexOfDisplayPath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTaskId: Long?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
          }
          val _tmpAuthKey: String?
          if (_stmt.isNull(_columnIndexOfAuthKey)) {
            _tmpAuthKey = null
          } else {
            _tmpAuthKey = _stmt.getText(_columnIndexOfAuthKey)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpDownloadedSize: Long?
          if (_stmt.isNull(_columnIndexOfDownloadedSize)) {
            _tmpDownloadedSize = null
          } else {
            _tmpDownloadedSize = _stmt.getLong(_columnIndexOfDownloadedSize)
          }
          val _tmpFailedReason: Int?
          if (_stmt.isNull(_columnIndexOfFailedReason)) {
            _tmpFailedReason = null
          } else {
            _tmpFailedReason = _stmt.getLong(_columnIndexOfFailedReason).toInt()
          }
          val _tmpAllowsCellularAccess: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfAllowsCellularAccess)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfAllowsCellularAccess).toInt()
          }
          _tmpAllowsCellularAccess = _tmp_1?.let { it != 0 }
          _result = DownloadItemEntity(_tmpPk,_tmpId,_tmpFromUri,_tmpToUri,_tmpDisplayPath,_tmpStatus,_tmpTaskId,_tmpAuthKey,_tmpFileSize,_tmpDownloadedSize,_tmpFailedReason,_tmpAllowsCellularAccess)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches task_id by value. Rows whose task_id is NULL are never returned, because NULL = ? is
   * not true in SQL.
   */
  public override fun findByTaskId(taskId: Long): DownloadItemEntity? {
    val _sql: String = "SELECT * FROM DownloadItemEntity WHERE task_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Long task id binds directly, with no conversion, to the single placeholder.
        _stmt.bindLong(_argIndex, taskId)
        val _columnIndexOfPk: Int = getColumnIndexOrThrow(_stmt, "pk")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromUri: Int = getColumnIndexOrThrow(_stmt, "from_url")
        val _columnIndexOfToUri: Int = getColumnIndexOrThrow(_stmt, "to_url")
        val _columnIndexOfDisplayPath: Int = getColumnIndexOrThrow(_stmt, "display_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfAuthKey: Int = getColumnIndexOrThrow(_stmt, "auth_key")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "file_size")
        val _columnIndexOfDownloadedSize: Int = getColumnIndexOrThrow(_stmt, "downloaded_size")
        val _columnIndexOfFailedReason: Int = getColumnIndexOrThrow(_stmt, "failedReason")
        val _columnIndexOfAllowsCellularAccess: Int = getColumnIndexOrThrow(_stmt, "allows_cellular_access")
        // As in findById, step is called once: the first match becomes the result and no match
        // gives null.
        val _result: DownloadItemEntity?
        if (_stmt.step()) {
          val _tmpPk: Int
          _tmpPk = _stmt.getLong(_columnIndexOfPk).toInt()
          val _tmpId: UUID
          val _tmp: ByteArray
          _tmp = _stmt.getBlob(_columnIndexOfId)
          _tmpId = convertByteToUUID(_tmp)
          val _tmpFromUri: String
          _tmpFromUri = _stmt.getText(_columnIndexOfFromUri)
          val _tmpToUri: String
          _tmpToUri = _stmt.getText(_columnIndexOfToUri)
          val _tmpDisplayPath: String
          _tmpDisplayPath = _stmt.getText(_columnIndexOfDisplayPath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTaskId: Long?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
          }
          val _tmpAuthKey: String?
          if (_stmt.isNull(_columnIndexOfAuthKey)) {
            _tmpAuthKey = null
          } else {
            _tmpAuthKey = _stmt.getText(_columnIndexOfAuthKey)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpDownloadedSize: Long?
          if (_stmt.isNull(_columnIndexOfDownloadedSize)) {
            _tmpDownloadedSize = null
          } else {
            _tmpDownloadedSize = _stmt.getLong(_columnIndexOfDownloadedSize)
          }
          val _tmpFailedReason: Int?
          if (_stmt.isNull(_columnIndexOfFailedReason)) {
            _tmpFailedReason = null
          } else {
            _tmpFailedReason = _stmt.getLong(_columnIndexOfFailedReason).toInt()
          }
          val _tmpAllowsCellularAccess: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfAllowsCellularAccess)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfAllowsCellularAccess).toInt()
          }
          _tmpAllowsCellularAccess = _tmp_1?.let { it != 0 }
          _result = DownloadItemEntity(_tmpPk,_tmpId,_tmpFromUri,_tmpToUri,_tmpDisplayPath,_tmpStatus,_tmpTaskId,_tmpAuthKey,_tmpFileSize,_tmpDownloadedSize,_tmpFailedReason,_tmpAllowsCellularAccess)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * WHERE 1 is true for every row, so this empties the table. It runs on a writable connection
   * inside a transaction.
   */
  public override fun deleteAll() {
    val _sql: String = "DELETE FROM DownloadItemEntity WHERE 1"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the DELETE. It yields no rows, so the result of step is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because no separate type converters are used.
   * UUIDs and Booleans are converted inline in the bind and read code above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
