/*
 * Parses a JSON string with Gson into a wrapper holding the value under the top-level key
 * mtvProductResponse, which callers read through the getter.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

final class ProductResponseEnvelope
{
    public static ProductResponseEnvelope fromJson(final String s) {
        return new Gson().fromJson(s, ProductResponseEnvelope.class);
    }
    
    public ProductResponseMtv getMtvProductResponse() {
        return this.mtvProductResponse;
    }
    
    @SerializedName("mtvProductResponse")
    private ProductResponseMtv mtvProductResponse;
}
