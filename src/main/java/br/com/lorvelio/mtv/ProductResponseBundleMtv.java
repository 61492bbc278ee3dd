/*
 * Top-level Gson shape for a product response that carries a list under mtvProductResponseList;
 * the getter returns null if the JSON omits that key.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductResponseBundleMtv {

    @SerializedName("mtvProductResponseList")
    private List<ProductResponseMtv> mtvProductResponseList ;

    public List<ProductResponseMtv> getMtvProductResponseList() {
        return mtvProductResponseList;
    }

    public void setMtvProductResponseList(List<ProductResponseMtv> mtvProductResponseList) {
        this.mtvProductResponseList = mtvProductResponseList;
    }
}
