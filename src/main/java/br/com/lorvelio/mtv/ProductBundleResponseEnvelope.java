/*
 * Parses a JSON string with Gson into a wrapper whose only field comes from the top-level key
 * mtvProductResponseBundle, which callers then unwrap through the getter.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

final class ProductBundleResponseEnvelope
{
    public static ProductBundleResponseEnvelope fromJson(final String s) {
        return new Gson().fromJson(s, ProductBundleResponseEnvelope.class);
    }
    
    public ProductResponseBundleMtv getMtvProductResponseBundle() {
        return this.mtvProductResponseBundle;
    }
    
    @SerializedName("mtvProductResponseBundle")
    private ProductResponseBundleMtv mtvProductResponseBundle;
}
