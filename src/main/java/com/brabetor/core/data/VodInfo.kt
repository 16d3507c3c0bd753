package com.brabetor.core.data

import java.io.Serializable

/** An episode's "info". */
class VodInfo : Serializable
