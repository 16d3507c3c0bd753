package com.brabetor.gmediaplayer

class GMedia {
    var uri: String? = null
    var isLooping = false
    var bufferSize = 0L
    var dropFrames = false
    var retryInterval = 0L
    var useMediaCodec = false
    var retryOnError = false
    var userAgent: String? = null
}
