/*
 * Sort choices for listings: panel order, or by name either way.
 */
package com.brabetor.core.api

enum class SortOrder { DEFAULT, A_TO_Z, Z_TO_A }
