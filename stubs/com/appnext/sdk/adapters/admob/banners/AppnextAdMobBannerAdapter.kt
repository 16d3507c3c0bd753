// Stands in for Appnext's AdMob banner adapter, named only as the key of custom-event extras.
package com.appnext.sdk.adapters.admob.banners

class AppnextAdMobBannerAdapter
