/*
 * Nested add-product reply: JSON key response fills metadata, mtv holds the product string.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class AddProductResponseBody (
    @SerializedName("response")
    val metadata: AddProductResponseCode,

    @SerializedName("mtv")
    val mtv: AddProductMTVData,

    @SerializedName("message")
    val message: String
)
