/*
 * Top-level provisioning reply: a boolean status beside a nested body read from JSON key body.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class ProvisionResponse (
    @SerializedName("status")
    val status: Boolean,

    @SerializedName("body")
    val responseBody: ProvisionResponseBody
)
