package com.belvetec.ang.handler

/**
 * Pure logic for Empire subscription de-duplication (no Android dependencies).
 */
object EmpireSubDedup {
    const val EMPIRE_REMARKS = "Empire Proxy"

    data class SubInfo(val guid: String, val url: String, val remarks: String)

    fun normalizeSubUrl(url: String): String {
        var u = url.trim().trimEnd('/')
        if (u.startsWith("http://")) u = "https://" + u.removePrefix("http://")
        return u
    }

    fun sameSubUrl(a: String, b: String): Boolean {
        // A blank URL never matches anything, not even another blank one.
        if (a.isBlank() || b.isBlank()) return false
        return normalizeSubUrl(a) == normalizeSubUrl(b)
    }

    /** Subs with [EMPIRE_REMARKS] are duplicates — keep one, delete the rest. */
    fun collapsePlan(subs: List<SubInfo>): Pair<SubInfo?, List<SubInfo>> {
        // Matches remarks exactly, case-sensitively.
        val empireSubs = subs.filter { it.remarks == EMPIRE_REMARKS }
        // No Empire sub yields a null keeper, and one yields a keeper with nothing to delete.
        if (empireSubs.size <= 1) return Pair(empireSubs.firstOrNull(), emptyList())
        // Prefers a raw URL starting with https, then any non-blank URL; ties keep the earliest in
        // list order.
        val keep = empireSubs.minWithOrNull(
            compareBy<SubInfo>(
                { r -> if (r.url.startsWith("https://")) 0 else 1 },
                { r -> if (r.url.isNotBlank()) 0 else 1 },
            )
        ) ?: empireSubs.first()
        // Compares by guid, so entries sharing the keeper's guid survive.
        val delete = empireSubs.filter { it.guid != keep.guid }
        return Pair(keep, delete)
    }

    /** Same physical node regardless of name. */
    fun contentFingerprint(
        configType: String?,
        server: String?,
        serverPort: String?,
        password: String?,
        flow: String?,
        network: String?,
        sni: String?,
    ): String {
        // A null network counts as "tcp", while other null fields are dropped rather than left
        // empty.
        val parts = listOf(
            configType,
            server?.trim()?.lowercase(),
            serverPort?.trim(),
            password?.trim(),
            flow?.trim(),
            network?.trim() ?: "tcp",
            sni?.trim()?.lowercase(),
        ).filterNotNull()
        return parts.joinToString("|")
    }
}
