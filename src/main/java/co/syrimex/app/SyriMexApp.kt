/*
 * Defines an Application subclass whose onCreate only runs the superclass setup.
 */
package co.syrimex.app

import android.app.Application

class SyriMexApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
