package ru.zenronor.desk

import android.content.Context
import java.security.SecureRandom

object Identity {
    private const val ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789"

    fun load(ctx: Context): Pair<String, String> {
        val p = ctx.getSharedPreferences("afuadesk", Context.MODE_PRIVATE)
        var id = p.getString("id", null)
        var key = p.getString("key", null)
        // If either value is missing, both are regenerated, replacing any stored id.
        if (id == null || key == null) {
            val rng = SecureRandom()
            // nine-digit numeric id and a 32-byte hex key, generated once and persisted
            id = (100_000_000 + rng.nextInt(900_000_000)).toString()
            val kb = ByteArray(32).also { rng.nextBytes(it) }
            // Each byte prints as two lowercase hex digits, giving 64 characters.
            key = kb.joinToString("") { "%02x".format(it) }
            p.edit().putString("id", id).putString("key", key).apply()
        }
        return id to key
    }

    fun randomString(n: Int): String {
        val rng = SecureRandom()
        // Each character is drawn uniformly from 36; n of zero yields an empty string.
        return CharArray(n) { ALNUM[rng.nextInt(ALNUM.length)] }.concatToString()
    }
}
