package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import unnamed.FeedDao
import unnamed.IndexDao
import unnamed.ItemListUpdater
import unnamed.ItemStore
import unnamed.KeyValueDao
import unnamed.SaveInfoRepository
import unnamed.SaveItemsDao

/**
 * Room generates the body of this class; each abstract getter hands out one DAO for the same
 * underlying database.
 */
abstract class DataBase : RoomDatabase() {

    abstract fun getCacheDao(): SaveItemsDao

    abstract fun getPageDao(): ItemListUpdater

    abstract fun getStatsDao(): SaveInfoRepository

    abstract fun getSectionDao(): KeyValueDao

    abstract fun getIndexDao() : IndexDao

    abstract fun getKeyDao() : FeedDao

    abstract fun getMetaDao() : ItemStore
}
