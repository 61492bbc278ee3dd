/*
 * Wraps the provisioning reply's single string, read from JSON key prov_response.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class ProvisionMTVData (
    @SerializedName("prov_response")
    val provisionData: String,
)
