/*
 * Describes a transport key message with key, type, cipher mode and IV strings, annotated for both
 * Jackson and Gson under the same JSON names. toJson serializes it with Jackson, which picks up
 * the private fields through their JsonProperty annotations since there are no getters.
 */
package br.com.lorvelio.mtv;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.annotations.SerializedName;

public class TransportKeyMessageJson  {

    @JsonProperty("key")
    @SerializedName("key")
    private String key ;

    @JsonProperty("type")
    @SerializedName("type")
    private String type ;

    @JsonProperty("cipherMode")
    @SerializedName("cipherMode")
    private String cipherMode ;

    @JsonProperty("iv")
    @SerializedName("iv")
    private String iv ;

    public TransportKeyMessageJson(String key, String type, String cipherMode, String iv) {
        this.key = key;
        this.type = type;
        this.cipherMode = cipherMode;
        this.iv = iv;
    }

    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch ( JsonProcessingException e) {
            e.printStackTrace();
            // On a Jackson error the stack trace is printed and the caller receives an empty JSON
            // object instead of an exception.
            return "{}" ; // json returned to the caller method
        }
    }
}
