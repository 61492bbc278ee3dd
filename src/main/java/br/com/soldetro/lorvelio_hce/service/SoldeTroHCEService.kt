/*
 * Defines a Retrofit HTTP interface with two POST endpoints; each serializes its request body and
 * returns a Call that runs only when executed or enqueued.
 */
package br.com.soldetro.lorvelio_hce.service

import br.com.soldetro.lorvelio_hce.model.AddProductRequest
import br.com.soldetro.lorvelio_hce.model.AddProductResponse
import br.com.soldetro.lorvelio_hce.model.ProvisionRequest
import br.com.soldetro.lorvelio_hce.model.ProvisionResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SoldeTroHCEService {
    /**
     * The relative path resolves against the base URL configured on the Retrofit instance.
     */
    @POST("users/nfc")
    fun addProduct(@Body request: AddProductRequest): Call<AddProductResponse>

    @POST("users/nfc/provision")
    fun provision(@Body request: ProvisionRequest): Call<ProvisionResponse>
}
