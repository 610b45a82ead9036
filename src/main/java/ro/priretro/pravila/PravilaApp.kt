package ro.priretro.pravila

import android.app.Application
import ro.priretro.pravila.data.AppDatabase
import ro.priretro.pravila.data.PsalmRepository

class PravilaApp : Application() {
    /**
     * Each call builds a new repository over the database from AppDatabase.get.
     */
    fun createRepository(): PsalmRepository {
        return PsalmRepository(AppDatabase.get(this))
    }
}
