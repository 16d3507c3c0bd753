package com.brabetor.utils

import android.os.Environment

object Constants {
        val BASE_PATH = "${Environment.getExternalStorageDirectory().path}/LTRecordings/"

        val ti = "3940256099942544/1033173712"
        val tb = "3940256099942544/6300978111"
        val i1 = "YOUR_PUBLISHER_ID"
        val i2 = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        val b1 = "YOUR_PUBLISHER_ID"
        val b2 = "YOUR_BANNER_AD_UNIT_ID"
}
