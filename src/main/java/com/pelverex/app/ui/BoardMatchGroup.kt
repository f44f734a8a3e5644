/*
 * Holds one pool's id and name together with its list of matches.
 */
package com.pelverex.app.ui

import com.pelverex.app.data.model.Match

internal data class BoardMatchGroup(
    val poolId: String,
    val poolName: String,
    val matches: List<Match>
)
