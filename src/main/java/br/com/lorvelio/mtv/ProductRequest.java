/*
 * Carries a product request message and a token vault id together with either one product id or a
 * list of them, depending on which constructor is used; the other of the two stays null. All
 * fields stay writable through setters, so a caller can switch between the single and list forms.
 */
package br.com.lorvelio.mtv;

import java.util.List;

public class ProductRequest {
    
    private String productRequestMessage;

    /** The token vault id. */
    private String tokenVaultID;

    private String productID;


    private List<String> productIDList;


    public ProductRequest(String productID, String productRequestMessage, String tokenVaultID) {
        this.productRequestMessage = productRequestMessage;
        this.tokenVaultID = tokenVaultID;
        this.productID = productID ;
    }


    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }


    /**
     * The list is stored as given, not copied, so later changes made by the caller show up here.
     */
    public ProductRequest(List<String> productIDList, String productRequestMessage, String tokenVaultID) {
        this.productRequestMessage = productRequestMessage;
        this.tokenVaultID = tokenVaultID;
        this.productIDList = productIDList;
    }


    public List<String> getProductIDList() {
        return productIDList;
    }

    public void setProductIDList(List<String> productIDList) {
        this.productIDList = productIDList;
    }

    public String getProductRequestMessage() {
        return productRequestMessage;
    }

    public void setProductRequestMessage(String productRequestMessage) {
        this.productRequestMessage = productRequestMessage;
    }

    public String getTokenVaultID() {
        return tokenVaultID;
    }

    public void setTokenVaultID(String tokenVaultID) {
        this.tokenVaultID = tokenVaultID;
    }
}
