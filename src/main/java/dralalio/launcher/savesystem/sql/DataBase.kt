/*
 * Room base class for the database: Room supplies the implementation, and each of the seven
 * abstract properties returns one accessor object through which callers reach the stored tables.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import unnamed.FeedDao
import unnamed.ItemListUpdater
import unnamed.ItemStore
import unnamed.KeyValueDao
import unnamed.SaveInfoRepository
import unnamed.SaveItemsDao
import unnamed.UsageDao

abstract class DataBase : RoomDatabase() {

    abstract val appDao: SaveItemsDao

    abstract val pageDao: ItemListUpdater

    abstract val statsDao: SaveInfoRepository

    abstract val sectionDao: KeyValueDao

    abstract val shortcutDao: UsageDao

    abstract val postDao: FeedDao

    abstract val widgetDao: ItemStore
}
