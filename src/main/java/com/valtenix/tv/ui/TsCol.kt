package com.valtenix.tv.ui

/** Columns of the live timeshift panel: archive dates, then that day's programmes. */
enum class TsCol { Dates, Progs }
