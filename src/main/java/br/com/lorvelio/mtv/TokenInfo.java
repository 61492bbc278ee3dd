/*
 * Records one generated token: which product it came from, that product's ATC, when it was
 * generated, and whether it is a QR code, OTP or link token. TokenVaultContents keeps these in its
 * token list and removes them by product id, by id and ATC, or once expired. Its
 * consumeExpiredTokens also overwrites two caller-supplied instances with the newest expired OTP
 * and QR code.
 */
package br.com.lorvelio.mtv;

public final class TokenInfo
{
    private String productID;
    private int productATC;
    /**
     * Boxed; consumeExpiredTokens unboxes it for the stored tokens and the holders passed in, so a
     * null here makes it throw, which that method catches.
     */
    private Long generationTimestamp;
    private TokenType tokenType;
    private String productIssuerName;
    private String productType;

    public static enum TokenType { QRCODE, OTP, LINK };

    public TokenInfo()
    {
    }

    TokenInfo( String productID, int productATC, Long generationTimestamp, TokenType tokenType, String productIssuerName, String productType )
    {
        this.productID = productID;
        this.productATC = productATC;
        this.generationTimestamp = generationTimestamp;
        this.tokenType = tokenType;
        this.productIssuerName = productIssuerName;
        this.productType = productType;
    }

    public Long getGenerationTimestamp()
    {
        return generationTimestamp;
    }

    public int getProductATC()
    {
        return productATC;
    }

    public String getProductID()
    {
        return productID;
    }

    public String getProductIssuerName()
    {
        return productIssuerName;
    }

    public String getProductType()
    {
        return productType;
    }

    public TokenType getTokenType()
    {
        return tokenType;
    }

    public void setGenerationTimestamp( Long generationTimestamp )
    {
        this.generationTimestamp = generationTimestamp;
    }

    public void setProductATC( int productATC )
    {
        this.productATC = productATC;
    }

    public void setProductID( String productID )
    {
        this.productID = productID;
    }

    public void setProductIssuerName( String productIssuerName )
    {
        this.productIssuerName = productIssuerName;
    }

    public void setProductType( String productType )
    {
        this.productType = productType;
    }

    public void setTokenType( TokenType tokenType )
    {
        this.tokenType = tokenType;
    }
}
