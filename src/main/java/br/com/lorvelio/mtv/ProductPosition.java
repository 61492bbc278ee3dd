/*
 * Latitude and longitude pair that Gson writes under the short keys a and b inside product and
 * QR-code token requests.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

final class ProductPosition
{
    public ProductPosition(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    @SerializedName("a")
    double latitude;
    @SerializedName("b")
    double longitude;
}
