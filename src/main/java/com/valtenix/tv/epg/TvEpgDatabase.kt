/*
 * Creates a SQLite database with EPG programmes stored per portal_fp and stream_id, plus one
 * epg_meta row per portal_fp that records bulk_imported_at and programme_count. The helper keeps
 * only the application context, so it does not hold on to an Activity.
 */
package com.valtenix.tv.epg

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TvEpgDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The primary key allows one programme per portal_fp, stream_id and start_ts, so inserting
        // a second row with the same start conflicts.
        db.execSQL(
            """
            CREATE TABLE epg_programme (
                portal_fp TEXT NOT NULL,
                stream_id INTEGER NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL,
                start_ts INTEGER NOT NULL,
                stop_ts INTEGER NOT NULL,
                PRIMARY KEY (portal_fp, stream_id, start_ts)
            )
            """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX idx_epg_stream ON epg_programme(portal_fp, stream_id, start_ts)"
        )
        db.execSQL(
            """
            CREATE TABLE epg_meta (
                portal_fp TEXT PRIMARY KEY,
                bulk_imported_at INTEGER NOT NULL,
                programme_count INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Any version change drops both tables, so all stored programmes and import metadata are lost
     * and must be fetched again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS epg_programme")
        db.execSQL("DROP TABLE IF EXISTS epg_meta")
        onCreate(db)
    }

    companion object {
        private const val DB_NAME = "tv_epg.db"
        private const val DB_VERSION = 1
    }
}
