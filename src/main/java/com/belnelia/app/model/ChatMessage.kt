/*
 * Holds one chat message and builds it from JSON, giving it a random UUID when the id is missing,
 * empty or the text "null".
 */
package com.belnelia.app.model

import java.util.UUID

import org.json.JSONObject

data class ChatMessage(
    val id: String,
    val user: String?,
    val text: String?,
    val color: String?,
    val platform: String?,
    val t: Double?,
    /** UID of the sender. */
    val uid: String? = null,
) {
    /**
     * A missing platform counts as Kick, so only a non-null platform other than "kick" gives
     * false.
     */
    val isKick: Boolean get() = (platform ?: "kick") == "kick"

    companion object {
        /**
         * The uid is filtered like the id but stays null instead of getting a generated value.
         */
        fun parse(o: JSONObject): ChatMessage = ChatMessage(
            id = o.opt("id")?.toString()?.takeIf { it.isNotEmpty() && it != "null" }
                ?: UUID.randomUUID().toString(),
            user = o.optStringOrNull("user"),
            text = o.optStringOrNull("text"),
            color = o.optStringOrNull("color"),
            platform = o.optStringOrNull("platform"),
            t = o.optDoubleOrNull("t"),
            uid = o.opt("uid")?.toString()?.takeIf { it.isNotEmpty() && it != "null" },
        )
    }
}
