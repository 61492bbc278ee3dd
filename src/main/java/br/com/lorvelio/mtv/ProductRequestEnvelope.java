/*
 * Wraps a ProductRequestBody under the key mtvProductRequest and turns it into JSON with Gson;
 * callers fill the body obtained from the getter before calling toJsonString.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

final class ProductRequestEnvelope
{
    public ProductRequestEnvelope() {
        this.mtvProductRequest = new ProductRequestBody();
    }
    
    public ProductRequestBody getMtvProductRequest() {
        return this.mtvProductRequest;
    }
    
    public String toJsonString() {
        return new Gson().toJson(this);
    }
    
    @SerializedName("mtvProductRequest")
    private ProductRequestBody mtvProductRequest;
}
