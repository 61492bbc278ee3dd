package br.com.lorvelio.mtv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the products and the generated tokens of a token vault.
 */
final class TokenVaultContents {

    // Token vault Id
    private String tokenVaultID;

    // Token vault reference identifier o CustomerID, identifying the owner of the products and tokens.
    private String mtvUID ;

    // Token vault Content Key
    private byte[] vaultKey ;

    // # Tokens resources on the store;
    private List<TokenInfo> tokens ;

    // List of products on the store
    private List< Product> products ;

    /**
     * Instantiates a new mobile token vault contents.
     *
     * @param mtvUID represents the customer Id
     * @param tokenVaultID represents the tokenVaultId
     * @param deviceId represents the device id
     * @param vaultKey contains the vault content key
     * @param vaultSeeds represents the seeds contained in the product vaults in the store.
     * @param products represents the future contents of the products.
     */
    public TokenVaultContents(String mtvUID, String tokenVaultID, String deviceId,  byte[] vaultKey, String vaultSeeds, List< Product> products) {
        this.mtvUID = mtvUID ;
        this.tokenVaultID = tokenVaultID;
        this.vaultKey = vaultKey;
        // Keeps the caller's list itself, so addProduct and the remove methods change that list.
        this.products = products;
    }

    /**
     * Adds the product. Adds a new product vault to the store.
     *
     * @param product represents a product to be inserted in the store.
     */
    // Adds a new product to the list
    public void addProduct( Product product) {
        // Check if there is a product list and creates one if necessary
        if (this.products == null) this.products = new ArrayList<>() ;
        // Insert new product to list
        this.products.add(product) ;
    }

    /**
     * Compares the PAN as text, so the caller must pass digits only, with no formatting. A product
     * with a null PAN matches only "null".
     */
    public  Product findProductByPan( final String productPAN) {
        if (this.getProducts()==null) return null ;

        Iterator i = this.getProducts().listIterator() ;
        while (i.hasNext()) {
            Product p = ((Product)i.next()) ;
            if ( (String.valueOf(p.getvProductPAN())).equals(productPAN) ) return p;
        }
        return null ;
    }





    /**
     * Throws NullPointerException if a stored product has a null id; the argument itself may be
     * null.
     */
    public Product findProductById( final String productID) {
        if (this.getProducts()==null) return null ;
        Iterator i = this.getProducts().listIterator() ;
        while (i.hasNext()) {
            Product p = ((Product)i.next()) ;
            if (p.getProductID().equals(productID)) return p;
        }
        return null ;
    }

    /**
     * Replaces only the first product with the same id; if none matches, nothing is added. Needs a
     * non-null product list.
     */
    public void replaceProduct( Product product ) {
        for (int i = 0;i<this.products.size();i++)
            if (this.products.get(i).getProductID().equals(product.getProductID() ))  {
                // substitui e para o loop
                this.products.set(i,product);
                break;
            }
    }

    public String getMtvUID() {
        return this.mtvUID;
    }

    public byte[] getVaultKey() {
        return this.vaultKey;
    }

    /**
     * Never returns null; the list returned is the live one.
     */
    public List<TokenInfo> getTokens() {
        // Creates a list if it is null
        if (this.tokens==null) this.tokens = new ArrayList<>();
        // Returns the token infos
        return this.tokens;
    }

    // Adds token to the internal memory
    public boolean addToken( final TokenInfo token ) {
        if (this.tokens==null) this.tokens = new ArrayList<>();
        tokens.add(token) ;
        return true ;
    }

    // Removes all tokens of a product
    public boolean removeTokensById( final String productId ) {
        if (this.tokens==null) return false;
        boolean updated = false;
        try {
            Iterator i = this.tokens.listIterator() ;
            while (i.hasNext()) {
                TokenInfo t = (TokenInfo)i.next();
                if ( t.getProductID().equals( productId ) ) { i.remove(); updated = true; }
            }
            return updated ;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return updated ;
        }
    }

    // Removes the tokens matching a product id and ATC
    public boolean removeTokenByIdAndAtc( final String productId, final Integer productAtc ) {
        if (this.tokens==null) return false;
        boolean updated = false;
        try {
            if (productId==null) return false;
            if (productAtc==null) return false;

            Iterator i = this.tokens.listIterator() ;
            while (i.hasNext()) {
                TokenInfo t = (TokenInfo)i.next();
                if (t.getProductID().equals( productId ) && t.getProductATC() == productAtc.intValue() ) { i.remove(); updated = true; }
            }
            return updated ;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return updated ;
        }
    }

    /**
     * Drops tokens older than timeoutMs and copies the newest expired OTP and QR code into the two
     * holders passed in. Example: a token made at 1_000 with a timeout of 500 is expired at 1_501
     * or later. Both holders must have a non-null timestamp. Otherwise the exception is caught
     * after earlier tokens were already removed, and the partial result is returned.
     */
    public boolean consumeExpiredTokens ( Long timeoutMs, TokenInfo latestOtp, TokenInfo latestQrCode ) {

        if (this.tokens==null) return false;

        boolean updated = false ;

        Long now = System.currentTimeMillis() ;

        try {
            Iterator i = tokens.listIterator() ;
            while (i.hasNext()) {
                TokenInfo t = (TokenInfo)i.next();

                // Strictly greater, so a token at exactly the timeout is kept.
                if (  now > (t.getGenerationTimestamp()+timeoutMs)  ) {

                    // Acha o último token consumido deste tipo.
                    if ( (t.getTokenType() == TokenInfo.TokenType.OTP) && (t.getGenerationTimestamp() > latestOtp.getGenerationTimestamp() ) ) {
                        latestOtp.setGenerationTimestamp( t.getGenerationTimestamp() );
                        latestOtp.setProductATC(t.getProductATC());
                        latestOtp.setTokenType( t.getTokenType() );
                        latestOtp.setProductID(t.getProductID());
                        latestOtp.setProductIssuerName( t.getProductIssuerName() );
                        latestOtp.setProductType( t.getProductType() );
                    }

                    if ( (t.getTokenType() == TokenInfo.TokenType.QRCODE) && (t.getGenerationTimestamp() > latestQrCode.getGenerationTimestamp()) ) {
                        latestQrCode.setGenerationTimestamp( t.getGenerationTimestamp() );
                        latestQrCode.setProductATC(t.getProductATC());
                        latestQrCode.setTokenType( t.getTokenType() );
                        latestQrCode.setProductID(t.getProductID());
                        latestQrCode.setProductIssuerName( t.getProductIssuerName() );
                        latestQrCode.setProductType( t.getProductType() );
                    }

                    // Remove o token
                    i.remove();
                    updated = true ;
                }
            }
            return updated ;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return updated ;
        }
    }

    // Tem algum token não consumido do tipo qrcode do produto em seu catálogo? Retorna true se houver.

    public boolean hasQrCodeToken () {
        if (this.tokens==null) return false;

        try {
            Iterator i = tokens.listIterator();

            while (i.hasNext()) {
                TokenInfo t = (TokenInfo) i.next() ;
                if (t.getTokenType() == TokenInfo.TokenType.QRCODE) return true ;
            }
            return false;
        } catch ( Exception ex) {return false ;}
    }
    // Tem algum token não consumido do tipo otp do produto em seu catálogo? Retorna true se houver.

    public boolean hasOtpToken () {
        if (this.tokens==null) return false;

        try {
            Iterator i = tokens.listIterator();

            while (i.hasNext()) {
                TokenInfo t = (TokenInfo) i.next() ;
                if (t.getTokenType() == TokenInfo.TokenType.OTP) return true ;
            }
            return false;
        } catch ( Exception ex) { return false; }
    }


    /**
     * Removes the tokens of the given products.
     *
     * @param productIDs the product ids
     * @return true, if any token was removed
     */
    public boolean removeTokensByIds( final List<String> productIDs ) {
        // A null productIDs list throws inside the try and returns false.
        if (this.tokens==null) return false;
        boolean updated = false;
        try {
            Iterator i = this.tokens.listIterator() ;
            while (i.hasNext()) {
                TokenInfo t = (TokenInfo)i.next();
                if ( productIDs.contains(t.getProductID()) ) { i.remove(); updated = true; }
            }
            return updated ;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return updated ;
        }
    }

    /**
     * Gets the all tokenizedProducts in the store.
     *
     * @return the products
     */
    public List< Product> getProducts() {
        return this.products;
    }

    /**
     * Gets the token vault id.
     *
     * @return the token vault id
     */
    public String getTokenVaultID() {
        return this.tokenVaultID;
    }


    /**
     * Removes the given products from the store.
     *
     * @param productIDs represents the product ids to be removed from the store.
     * @return  true,  returns true if the products are removed correctly and false in case of failure.
     */
    public boolean removeProductsByIds( final List<String> productIDs ) {

        if (this.products==null) return true;

        try {
            Iterator i = this.products.listIterator() ;
            while (i.hasNext()) {
                Product t = (Product)i.next();
                if ( productIDs.contains( t.getProductID() ) ) { i.remove(); }
            }
            return true ;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return false ;
        }
    }

    /**
     * Remove a single product from the store. Returns true if the product is removed succesfully.
     *
     * @param productID represents the product id to be removed from the store.
     * @return true, if successful
     */
    public boolean removeProductById( final String productID ) {
        // Removes only the first match, and returns true even when no product had this id.
        if (this.products==null) return true;
        try {
            Iterator i = this.products.listIterator() ;
            while (i.hasNext()) {
                Product t = (Product)i.next();
                if ( t.getProductID().equals( productID ) ) { i.remove(); return true;}
            }
            return true ;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return false ;
        }
    }
}
