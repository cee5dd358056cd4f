/*
 * Defines the Room database for users, call history and messages at schema version 6, and hands
 * out one process-wide instance that is built lazily. The migrations step from version 1 to 6 one
 * version at a time, each altering or creating tables so older on-device databases upgrade in
 * place. getInstance registers all of them before building.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version needs a matching Migration registered in getInstance, otherwise the
 * destructive fallback recreates the database and its data is lost.
 */
@Database(entities = [UserEntity::class, CallHistoryEntity::class, MessageEntity::class], version = 6, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
    abstract fun callHistoryDao(): CallHistoryDao
    abstract fun messageDao(): MessageDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to threads that read outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // A NOT NULL column needs a DEFAULT so that existing rows receive 0.
                database.execSQL("ALTER TABLE users ADD COLUMN isPrivate INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS messages (
                        id INTEGER NOT NULL PRIMARY KEY,
                        conversationId INTEGER NOT NULL,
                        conversationKey TEXT NOT NULL,
                        clientMessageId TEXT,
                        senderId TEXT NOT NULL,
                        receiverId TEXT NOT NULL,
                        messageType TEXT NOT NULL,
                        encryptedPayload TEXT,
                        mediaUrl TEXT,
                        mediaMime TEXT,
                        mediaSize INTEGER,
                        encryptionVersion TEXT,
                        nonce TEXT,
                        status TEXT,
                        replyToMessageId INTEGER,
                        createdAt TEXT,
                        deliveredAt TEXT,
                        readAt TEXT,
                        localMediaPath TEXT
                    )
                    """.trimIndent()
                )
                // These indexes serve lookups by conversation key ordered by id, and lookups by
                // sender and receiver pair.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_messages_conversationKey_id ON messages(conversationKey, id)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_messages_senderId_receiverId ON messages(senderId, receiverId)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE messages ADD COLUMN mediaDownloadedAt TEXT")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE call_history ADD COLUMN remoteCallId TEXT")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE users ADD COLUMN birthDate TEXT NOT NULL DEFAULT ''")
            }
        }

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checking again inside the lock means two threads that both passed the first
                // check build only one database.
                INSTANCE?.let { return it }
                // The application context is used so the singleton holds no reference to an
                // activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "primegran_call_db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .fallbackToDestructiveMigration()
                    .build()
                // The field is assigned only after build returns, so other threads never see a
                // half-built instance.
                INSTANCE = instance
                instance
            }
        }
    }
}
