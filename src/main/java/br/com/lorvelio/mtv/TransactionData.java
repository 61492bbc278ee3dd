/*
 * Holds one transaction's outcome as seven string fields, amount and balance included, so nothing
 * here parses or formats a number. No field has a SerializedName annotation, so Gson reads and
 * writes each one under its Java name, and renaming a field changes its JSON key. Values pass
 * through unchecked, and a field absent from the message stays null.
 */
package br.com.lorvelio.mtv;

/**
 * Gson mapping of a transaction's result, as a push message carries it and as it is handed on.
 */
public class TransactionData {

    private String psResponseCode;

    private String psResponseMessage;

    private String amount;

    private String accountBalance;

    private String timestamp;

    private String txIssuerName;

    private String txProductType;

    public String getPsResponseCode() {
        return psResponseCode;
    }

    public void setPsResponseCode(String psResponseCode) {
        this.psResponseCode = psResponseCode;
    }

    public void setPsResponseMessage(String psResponseMessage) {
        this.psResponseMessage = psResponseMessage;
    }

    public String getAmount() {
        return amount;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTxIssuerName(String txIssuerName) {
        this.txIssuerName = txIssuerName;
    }

    public void setTxProductType(String txProductType) {
        this.txProductType = txProductType;
    }
}
