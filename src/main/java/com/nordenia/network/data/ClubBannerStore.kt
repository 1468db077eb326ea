package com.nordenia.network.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the ids of clubs whose banner is hidden, persisted in SharedPreferences.
 * A hidden club shows no banner.
 */
object ClubBannerStore {
    private var prefs: SharedPreferences? = null
    private val hidden = mutableSetOf<String>()

    fun init(ctx: Context) {
        // Repeat calls return here, so the stored set loads only once.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences("club-banners", Context.MODE_PRIVATE)
        hidden += prefs?.getStringSet("hidden", emptySet()) ?: emptySet()
    }

    fun hide(id: String) { hidden += id; save() }
    fun unhide(id: String) { hidden -= id; save() }

    fun shown(c: Api.Club): String? = if (hidden.contains(c.id)) null else c.bannerUrl

    private fun save() {
        // Writes a copy of the set. Before init, prefs is null and hide or unhide change memory
        // only.
        prefs?.edit()?.putStringSet("hidden", hidden.toSet())?.apply()
    }
}
