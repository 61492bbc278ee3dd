/*
 * Holds the provision JSON that MobileTokenVault.provision builds from its envelope and passes to
 * IssuerTSPMessage.provision; only the constructor sets it.
 */
package br.com.lorvelio.mtv;

/**
 * Single-message wrapper handed between the vault and the app's IssuerTSPMessage.
 */
public class ProvisionRequest {

    private String provisionRequestMessage;

    public ProvisionRequest(String provisionRequestMessage) {
        this.provisionRequestMessage = provisionRequestMessage;
    }

    public String getProvisionRequestMessage() {
        return provisionRequestMessage;
    }
}
