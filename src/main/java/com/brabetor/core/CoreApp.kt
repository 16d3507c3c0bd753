/*
 * Sets up app-wide services when the process starts: the default Realm configuration at schema
 * version 3 with CoreMigration for older files, then Utils, the job manager and a global RxJava
 * error handler.
 */
package com.brabetor.core

import android.app.Application

import com.brabetor.MyJobCreator
import com.brabetor.core.common.Utils
import com.evernote.android.job.JobManager

import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.realm.RealmConfiguration

class CoreApp : Application() {

    override fun onCreate() {

        super.onCreate()

        // Realm.init has to run before the default configuration is set or any instance is opened.
        Realm.init(this)

        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(3)
                .migration(CoreMigration())
                .build()
        )
        Utils.init(this)
        JobManager.create(this).addJobCreator(MyJobCreator())

        // Errors that RxJava cannot deliver to a subscriber are printed here instead of being
        // rethrown.
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
    }

    override fun onTerminate() {

        Realm.getDefaultInstance().close()

        super.onTerminate()
    }

}
