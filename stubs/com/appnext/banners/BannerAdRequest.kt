// Stands in for Appnext's banner request, carried inside an ad request's extras.
package com.appnext.banners

import java.io.Serializable

class BannerAdRequest : Serializable {
    var postback: String? = null
}
