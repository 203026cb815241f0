package com.valtenix.tv.ui

/**
 * How much forward EPG is fetched.
 * [LiveBrowse] — include the forward programme window.
 * [CurrentOnly] — current programmes only.
 */
enum class ForwardEpgFetchMode {
    CurrentOnly,
    LiveBrowse,
}
