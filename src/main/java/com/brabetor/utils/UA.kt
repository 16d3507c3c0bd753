package com.brabetor.utils

import io.reactivex.Single

val UA: Single<String> = getUA()
