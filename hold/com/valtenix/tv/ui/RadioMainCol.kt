package com.valtenix.tv.ui

/**
 * Private to this file; only Cats and Ch are handled, so adding a column means updating every
 * exhaustive when over it.
 */
private enum class RadioMainCol { Cats, Ch }
