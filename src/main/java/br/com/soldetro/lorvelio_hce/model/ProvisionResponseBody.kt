/*
 * Nested provisioning reply: JSON key response fills metadata, mtv holds the provisioning string.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class ProvisionResponseBody (
    @SerializedName("response")
    val metadata: ProvisionResponseCode,

    @SerializedName("mtv")
    val mtv: ProvisionMTVData,

    @SerializedName("message")
    val message: String
)
