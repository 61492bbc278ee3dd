/*
 * Holds the provisioning reply's mtv payload, read as one string from JSON key product_response.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class AddProductMTVData (
    @SerializedName("product_response")
    val productData: String,
)
