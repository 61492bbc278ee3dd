/*
 * Same shape as the add-product result: code and message, each null when absent.
 */
package br.com.soldetro.lorvelio_hce.model

import com.google.gson.annotations.SerializedName

data class ProvisionResponseCode (
    @SerializedName("code")
    val code: String?,

    @SerializedName("message")
    val message: String?
)
