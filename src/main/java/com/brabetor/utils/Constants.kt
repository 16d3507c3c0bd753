/*
 * Shared values: the recordings folder on external storage, which ends in a slash so file names
 * can be appended directly, plus test and placeholder ad unit strings.
 */
package com.brabetor.utils

import android.os.Environment

object Constants {
        val BASE_PATH = "${Environment.getExternalStorageDirectory().path}/LTRecordings/"

        val TEST_INTERSTITIAL_AD_UNIT = "3940256099942544/1033173712"
        val TEST_BANNER_AD_UNIT = "3940256099942544/6300978111"
        val INTERSTITIAL_PUBLISHER_ID = "YOUR_PUBLISHER_ID"
        val INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        val BANNER_PUBLISHER_ID = "YOUR_PUBLISHER_ID"
        val BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID"
}
