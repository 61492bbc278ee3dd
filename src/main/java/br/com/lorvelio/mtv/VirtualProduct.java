/*
 * Each field is bound to an explicit JSON key, so the Java names can change without touching the
 * wire format. The PAN is read from a JSON number into a Long, while CVV and expiry date stay
 * text, as MessageFormatsTest checks.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of the virtual card the issuer sends with a product.
 */
public class VirtualProduct {

    @SerializedName("vProductPAN")
    private Long vProductPAN;

    @SerializedName("vProductCVV")
    private String vProductCVV;

    @SerializedName("vProductExpDate")
    private String vProductExpDate;

    public Long getvProductPAN() {
        return vProductPAN;
    }

    public String getvProductCVV() {
        return vProductCVV;
    }

    public String getvProductExpDate() {
        return vProductExpDate;
    }

    public void print() {
        System.out.println("vProductPAN: " + vProductPAN + ", vProductCVV: " + vProductCVV
                + ", vProductExpDate: " + vProductExpDate);
    }
}
