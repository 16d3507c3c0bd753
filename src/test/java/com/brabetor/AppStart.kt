package com.brabetor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start (README): `mvn -q test -Dtest=AppStart` prints the screen the app ends on. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = println(Launcher.describe(Launcher.start()))
}
