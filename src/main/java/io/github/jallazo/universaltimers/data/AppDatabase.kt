/*
 * Stores timer bundles in a Room database and saves each bundle's block list as one JSON column
 * through the converter. Callers get the shared database from getInstance and take its DAO. The
 * repository forwards every call to that DAO unchanged.
 */
package io.github.jallazo.universaltimers.data

import android.content.Context
import androidx.room.*
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

class BlocksConverter {
    @TypeConverter fun toJson(blocks: List<TimerBlock>) = Json.encodeToString(blocks)
    @TypeConverter fun fromJson(json: String) = Json.decodeFromString<List<TimerBlock>>(json)
}

@Dao
interface BundleDao {
    @Query("SELECT * FROM TimerBundle ORDER BY name") fun observeAll(): Flow<List<TimerBundle>>
    /**
     * With REPLACE, saving a bundle whose primary key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(bundle: TimerBundle)
    @Delete suspend fun delete(bundle: TimerBundle)
}

class BundleRepository(dao: BundleDao) : BundleDao by dao

@Database(entities = [TimerBundle::class], version = 1, exportSchema = false)
@TypeConverters(BlocksConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bundleDao(): BundleDao

    companion object {
        // Internal for tests, as Robolectric keeps statics.
        internal var instance: AppDatabase? = null

        /**
         * Builds the database on first use and caches it. The application context keeps the
         * instance from holding on to an activity.
         */
        fun getInstance(context: Context) = instance
            ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "timers.db").build().also { instance = it }
    }
}
