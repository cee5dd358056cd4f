package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class CallHistoryDao_Impl(
  __db: RoomDatabase,
) : CallHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCallHistoryEntity: EntityInsertAdapter<CallHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCallHistoryEntity = object : EntityInsertAdapter<CallHistoryEntity>() {
      // nullif turns an id of 0 into NULL so SQLite generates a new key. Any other id that already
      // exists has its row replaced instead of the insert failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `call_history` (`id`,`remoteCallId`,`callerId`,`callerName`,`callerUsername`,`callerAvatar`,`callType`,`timestamp`,`durationSeconds`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallHistoryEntity) {
        statement.bindLong(1, entity.id)
        val _tmpRemoteCallId: String? = entity.remoteCallId
        if (_tmpRemoteCallId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRemoteCallId)
        }
        statement.bindText(3, entity.callerId)
        statement.bindText(4, entity.callerName)
        statement.bindText(5, entity.callerUsername)
        statement.bindText(6, entity.callerAvatar)
        statement.bindText(7, entity.callType)
        statement.bindLong(8, entity.timestamp)
        // Stored as a 64-bit integer. Written only from an Int, so the toInt() on read gets the
        // same value back.
        statement.bindLong(9, entity.durationSeconds.toLong())
        statement.bindText(10, entity.status)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so a failed insert leaves the table unchanged.
   */
  public override suspend fun insertCallLog(call: CallHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallHistoryEntity.insert(_connection, call)
  }

  public override fun getAllCallHistory(): Flow<List<CallHistoryEntity>> {
    // Newest first. Rows with equal timestamps come back in no fixed order.
    val _sql: String = "SELECT * FROM call_history ORDER BY timestamp DESC"
    // The flow runs the query again after each write to call_history through this database and
    // emits the whole list each time.
    return createFlow(__db, false, arrayOf("call_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because of SELECT *. A missing column throws rather than
        // reading a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteCallId: Int = getColumnIndexOrThrow(_stmt, "remoteCallId")
        val _columnIndexOfCallerId: Int = getColumnIndexOrThrow(_stmt, "callerId")
        val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
        val _columnIndexOfCallerUsername: Int = getColumnIndexOrThrow(_stmt, "callerUsername")
        val _columnIndexOfCallerAvatar: Int = getColumnIndexOrThrow(_stmt, "callerAvatar")
        val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<CallHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRemoteCallId: String?
          if (_stmt.isNull(_columnIndexOfRemoteCallId)) {
            _tmpRemoteCallId = null
          } else {
            _tmpRemoteCallId = _stmt.getText(_columnIndexOfRemoteCallId)
          }
          val _tmpCallerId: String
          _tmpCallerId = _stmt.getText(_columnIndexOfCallerId)
          val _tmpCallerName: String
          _tmpCallerName = _stmt.getText(_columnIndexOfCallerName)
          val _tmpCallerUsername: String
          _tmpCallerUsername = _stmt.getText(_columnIndexOfCallerUsername)
          val _tmpCallerAvatar: String
          _tmpCallerAvatar = _stmt.getText(_columnIndexOfCallerAvatar)
          val _tmpCallType: String
          _tmpCallType = _stmt.getText(_columnIndexOfCallType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationSeconds: Int
          // toInt() keeps only the low 32 bits. A stored value outside Int range would come back
          // wrapped.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              CallHistoryEntity(_tmpId,_tmpRemoteCallId,_tmpCallerId,_tmpCallerName,_tmpCallerUsername,_tmpCallerAvatar,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCallLog(callId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM call_history WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, callId)
      // An id with no matching row deletes nothing and does not throw.
      _stmt.step()
    }
  }

  public override suspend fun deleteCallLogByLocalOrRemoteId(callId: Long, remoteCallId: String?):
      Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM call_history WHERE id = ? OR remoteCallId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, callId)
      _argIndex = 2
      if (remoteCallId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, remoteCallId)
      }
      _stmt.step()
    }
  }

  /**
   * Observers of getAllCallHistory then receive an empty list.
   */
  public override suspend fun clearCallHistory(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM call_history"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is a Long, an Int or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
