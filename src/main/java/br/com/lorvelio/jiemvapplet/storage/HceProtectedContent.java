package br.com.lorvelio.jiemvapplet.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class HceProtectedContent {
    private String cellPhone;

    private byte[] otpKey;
    private List<Product> productsList; // This should contain all products
    private Product defaultProduct;

    private String filler;
    private String userID;

    /**
     * filler is always "FILLER" whatever is passed, and mtvUID is not kept. otpKey and
     * listProducts are stored by reference, so later changes by the caller show here.
     */
    public HceProtectedContent(String cellPhone, String userID,
                               String filler, byte[] otpKey, String mtvUID, List<Product> listProducts,
                               Product defaultProduct) {
        this.cellPhone = cellPhone;
        this.userID = userID;

        this.otpKey=otpKey;

        this.productsList = listProducts;
        this.defaultProduct = defaultProduct;
        this.filler = "FILLER";
    }


    public void addProduct(Product prod) {
        // The list is created on the first add when none was given.
        if (productsList == null)
            productsList = new ArrayList<>();
        productsList.add(prod);
    }


    /**
     * Looks for a product with the matching product ID.
     *
     * @param productID ID of the product to find.
     * @return product if found, null of not found
     */
    public Product findProduct(String productID) {
        if (getProductsList() == null)
            return null;

        // Returns the first match in list order.
        ListIterator<Product> it = getProductsList().listIterator();
        while(it.hasNext()) {
            Product c = it.next();
            if (c.getProductID().equals(productID)) {
                return c;
            }
        }
        return null;
    }


    /**
     * Looks for a tokenized card with the matching PAN.
     *
     * @param vPAN PAN to search for
     * @return card object if found, null of not found
     */
    public Product findProductByVPan(String vPAN) {
        if (getProductsList() == null)
            return null;

        ListIterator<Product> it = getProductsList().listIterator();
        while(it.hasNext()) {
            Product c = it.next();
            // The stored vPAN is compared by its String.valueOf text.
            if (String.valueOf(c.getvPAN()).equals(vPAN)) {
                return c;
            }
        }
        return null;
    }


    public String getCellPhone() {
        return cellPhone;
    }

    public Product getDefaultProduct() {
        return defaultProduct;
    }

    public byte[] getOtpKey() {
        return otpKey;
    }


    public List<Product> getProductsList() {
        return productsList;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Removes the first product with the given product ID.
     */
    public boolean removeProduct(String productID) {
        // Only the first match is removed, and true is returned even when nothing matched.
        if (productsList == null) {
            // No product, consider as OK
            return true;
        }
        try {
            ListIterator<Product> it = productsList.listIterator();
            while (it.hasNext()) {
                Product p = it.next();
                if (p.getProductID().equals(productID)) {
                    it.remove();
                    break;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Something went terribly wrong
            return  false;
        }

    }


    /**
     * Removes all products whose product ID is in the given list.
     *
     * @param productIDs List of product IDs to delete.
     * @return false if the removal failed
     */
    public boolean removeProductList(List<String> productIDs) {

        if (productsList == null) {
            // No product, consider as OK
            return true;
        }
        try {
            // Removes every product whose ID is in productIDs. Matches removed before an exception
            // stay removed, and the method then returns false.
            ListIterator<Product> it = productsList.listIterator();
            while (it.hasNext()) {
                Product p = it.next();
                if (productIDs.contains(p.getProductID()))
                    it.remove();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Something went terribly wrong
            return  false;
        }

    }


    public void setDefaultProduct(Product defaultProduct) {
        this.defaultProduct = defaultProduct;
    }


    public void setProductsList(List<Product> productsList) {
        this.productsList = productsList;
    }

    /**
     * Updates stored product with this one.
     * @param updatedProduct If you alter anything on product you must update it
     *                       on this cardholder
     */
    public void updateProduct(Product updatedProduct) {
        Product oldProd;
        // productsList must be non-null here. Only the first product with the same ID is replaced,
        // and nothing happens when none matches.
        for (int i=0; i<productsList.size(); i++) {
            oldProd = productsList.get(i);
            if (oldProd.getProductID().equals(updatedProduct.getProductID())) {
                productsList.set(i, updatedProduct);
                break;
            }
        }
    }

}
