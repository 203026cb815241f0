/*
 * Two size choices, Large and Medium, for a wordmark.
 */
package com.valtenix.common.ui

enum class BodleWordmarkSize {
    Large,
    Medium,
}
