package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * The auth service's session answer; every field defaults to null so error bodies decode too.
 */
@Serializable
data class AuthResponse(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val error_description: String? = null,
    val user: AuthUser? = null
)

@Serializable
data class AuthUser(
    val id: String? = null,
    val email: String? = null
)
