package com.valtenix.tv.ui

/**
 * Only Cats and Ch are handled, so adding a column means updating every exhaustive when over it.
 */
internal enum class RadioMainCol { Cats, Ch }
