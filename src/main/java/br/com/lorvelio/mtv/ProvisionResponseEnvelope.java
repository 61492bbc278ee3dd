/*
 * Parses a JSON string with Gson into a wrapper holding the value under the top-level key
 * mtvProvisionResponse, exposed through the getter.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

final class ProvisionResponseEnvelope
{
    public static ProvisionResponseEnvelope fromJson(final String s) {
        return new Gson().fromJson(s, ProvisionResponseEnvelope.class);
    }
    
    public ProvisionResponseMtv getMtvProvisionResponse() {
        return this.mtvProvisionResponse;
    }
    
    @SerializedName("mtvProvisionResponse")
    private ProvisionResponseMtv mtvProvisionResponse;
}
