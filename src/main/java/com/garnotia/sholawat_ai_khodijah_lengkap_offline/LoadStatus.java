/*
 * Lists the load, expand and save stages of a playlist, each with its running, success, error or
 * cancelled value.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * The stages a playlist manager goes through; the last one is kept in its preferences.
 */
enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
