/*
 * Keeps a list of countries in a single SQLite table and tracks which one is enabled. Rows are
 * added once per id through addIfNotExist, and the enabled flag is later changed through
 * updateCountry. getCountries and getSelectedCountry read the rows back into Country objects. Both
 * read columns by position, so they depend on the column order id, name, asset, enabled fixed in
 * onCreate.
 */
package com.valtavo.vpngate.Utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valtavo.vpngate.Models.Country

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "vpn_gate", null, 1) {
    private val DB_VERSION = 1
    private val COUNTRIES_TABLE = "countries"
    private val KEY_ID = "id"
    private val KEY_NAME = "name"
    private val KEY_ASSET = "asset"
    private val KEY_ENABLED = "enabled"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $COUNTRIES_TABLE ($KEY_ID INTEGER PRIMARY KEY, " +
                "$KEY_NAME TEXT, $KEY_ASSET TEXT, $KEY_ENABLED INTEGER)")
    }

    /**
     * Any version change drops the table, discarding stored rows and enabled flags, then recreates
     * it empty.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $COUNTRIES_TABLE")
        onCreate(db)
    }

    fun getCountries(): ArrayList<Country> {
        val countries: ArrayList<Country> = ArrayList()
        var selectQuery: String = "SELECT * FROM $COUNTRIES_TABLE"
        var cursor: Cursor = readableDatabase.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                // A stored enabled value counts as true only when it equals 1.
                countries.add(Country().setData(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3) == 1))
            } while (cursor.moveToNext())
        }
        cursor.close()

        return countries
    }

    fun updateCountry(country: Country) {
        var values: ContentValues = ContentValues()
        // Only the enabled column changes; if no row has this id, nothing is updated.
        values.put(KEY_ENABLED, country.enabled)
        writableDatabase.update(COUNTRIES_TABLE, values, "$KEY_ID=${country.id}", null)
    }

    fun addIfNotExist(country: Country) {
        var query: String = "SELECT * FROM $COUNTRIES_TABLE WHERE id = ${country.id}"
        var cursor: Cursor = readableDatabase.rawQuery(query, null)
        // An existing row with the same id is left untouched, so its name and asset are never
        // refreshed here.
        if (cursor.count == 0) {
            cursor.close()
            var values: ContentValues = ContentValues()
            values.put(KEY_ID, country.id)
            values.put(KEY_NAME, country.name)
            values.put(KEY_ASSET, country.assetName)
            values.put(KEY_ENABLED, country.enabled)

            writableDatabase.insert(COUNTRIES_TABLE, null, values)
        } else {
            cursor.close()
        }
    }

    fun getSelectedCountry(): Country? {
        var country: Country? = null
        var query: String = "SELECT * FROM $COUNTRIES_TABLE WHERE $KEY_ENABLED = 1"
        var cursor: Cursor = readableDatabase.rawQuery(query, null)

        // Only the first enabled row is returned; if no row is enabled, the result is null.
        if (cursor.moveToFirst()) {
            country = Country().setData(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getInt(3) == 1)
        }

        cursor.close()

        return country
    }
}
