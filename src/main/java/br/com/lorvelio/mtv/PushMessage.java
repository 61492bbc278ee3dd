/*
 * Gson fills these fields by their own names from a push message's JSON. tokenATC is boxed, so a
 * missing key leaves it null rather than 0.
 */
package br.com.lorvelio.mtv;

/**
 * Gson mapping of a push message body: the token it answers and the transaction's data.
 */
public class PushMessage {

    private String productID;

    private Integer tokenATC;

    private TransactionData transactionData;

    public String getProductID() {
        return productID;
    }

    public Integer getTokenATC() {
        return tokenATC;
    }

    public TransactionData getTransactionData() {
        return transactionData;
    }
}
