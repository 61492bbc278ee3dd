/*
 * Wraps a ProvisionRequestBody under the key mtvProvisionRequest and serializes the whole wrapper
 * with Gson; the body is created with the envelope, so the getter does not return null.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

final class ProvisionRequestEnvelope
{
    public ProvisionRequestEnvelope() {
        this.mtvProvisionRequest = new ProvisionRequestBody();
    }
    
    public ProvisionRequestBody getMtvProvisionRequest() {
        return this.mtvProvisionRequest;
    }
    
    public String toJsonString() {
        return new Gson().toJson(this);
    }
    
    @SerializedName("mtvProvisionRequest")
    private ProvisionRequestBody mtvProvisionRequest;
}
