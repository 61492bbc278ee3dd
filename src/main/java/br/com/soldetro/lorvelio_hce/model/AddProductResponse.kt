/*
 * Top-level add-product reply: a boolean status beside a nested body read from JSON key body.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class AddProductResponse (
    @SerializedName("status")
    val status: Boolean,

    @SerializedName("body")
    val responseBody: AddProductResponseBody
)
