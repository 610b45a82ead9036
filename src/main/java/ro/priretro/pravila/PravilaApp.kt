/*
 * Application class that initialises AppLogger at startup and builds a new PsalmRepository over
 * the cached AppDatabase instance on each request.
 */
package ro.priretro.pravila

import android.app.Application
import ro.priretro.pravila.data.AppDatabase
import ro.priretro.pravila.data.PsalmRepository
import ro.priretro.pravila.ui.AppLogger

class PravilaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLogger.initialize(this)
    }

    fun createRepository(): PsalmRepository {
        return PsalmRepository(AppDatabase.get(this))
    }
}
