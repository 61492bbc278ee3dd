/*
 * Request body for adding a product, sent as JSON whose snake_case keys are fixed by the
 * annotations rather than the property names.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

/**
 * The annotations pin the JSON keys, so renaming a property here leaves the wire format unchanged.
 */
data class AddProductRequest (
    @SerializedName("id")
    val id: String,

    @SerializedName("token")
    val token: String,

    @SerializedName("token2")
    val token2: String,

    @SerializedName("app_version")
    val appVersion: String,

    @SerializedName("issuer_device_id")
    val issuerDeviceId: String,

    @SerializedName("product_data")
    val productData: String
)
