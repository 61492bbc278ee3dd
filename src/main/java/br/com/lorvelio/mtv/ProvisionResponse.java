/*
 * Holds the text of a provision response, serialized by Gson under the key
 * provisionResponseMessage; the constructor routes the value through the setter.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

public class ProvisionResponse {

    @SerializedName ( "provisionResponseMessage" )
    private String provisionResponseMessage ;


    public ProvisionResponse(String provisionResponseMessage) {
        setProvisionResponseMessage(provisionResponseMessage);
    }


    public String getProvisionResponseMessage() {
        return provisionResponseMessage;
    }

    public void setProvisionResponseMessage(String provisionResponseMessage) {
        this.provisionResponseMessage = provisionResponseMessage;
    }
}
