/*
 * Holds the text of a product response, serialized by Gson under the key productResponseMessage;
 * the constructor routes the value through the setter.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

public class ProductResponse {



    @SerializedName("productResponseMessage")
    private String productResponseMessage;

    public ProductResponse(String productResponseMessage) {
        setProductResponseMessage(productResponseMessage);
    }

    public String getProductResponseMessage() {
        return productResponseMessage;
    }

    public void setProductResponseMessage(String productResponseMessage) {
        this.productResponseMessage = productResponseMessage;
    }
}
