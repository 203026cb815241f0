package com.valtenix.tv.ui

/**
 * With only two constants, an exhaustive when needs just these two branches.
 */
enum class TsCol { Dates, Progs }
