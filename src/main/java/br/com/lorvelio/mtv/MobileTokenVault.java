/*
 * Keeps at most one token vault open at a time. provision gets a vault from the issuer through an
 * IssuerTSPMessage and stores it with its OTP seed encrypted under a key derived from the
 * passphrase, device ID and issuer timestamp. open derives that key again, decrypts the seed and
 * rebuilds the vault's products from the stored JSON lines. addProduct and the payment calls need
 * an open vault and the HceInterface created by init. provision, open, addProduct, payWithNfc and
 * leaveNfcPayment report their outcome only as a local broadcast, and failures on worker threads
 * arrive the same way.
 */
package br.com.lorvelio.mtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lorvelio.jiemvapplet.HceInterface;
import br.com.lorvelio.mtv.services.PushNotificationService;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The mobile token vault: provisions vaults at the issuer, opens them with their passphrase, adds
 * the issuer's products and installs them in the emulated card. Each result is sent as a local
 * broadcast on its action, with the result code (0 = success) and a message.
 */
public class MobileTokenVault {

    public static final String ACTION_PROVISION = "lorvelio.mtv.action.provision";
    public static final String ACTION_OPEN = "lorvelio.mtv.action.open";
    public static final String ACTION_ADD_PRODUCT = "lorvelio.mtv.action.addproduct";
    public static final String ACTION_PAY_WITH_NFC = "lorvelio.mtv.action.paywithnfc";
    public static final String ACTION_LEAVE_NFC_PAYMENT = "lorvelio.mtv.action.leavenfcpayment";
    /**
     * Every result broadcast carries these two extras: the int code and a text message.
     */
    public static final String PARAM_RESULT_CODE = "lorvelio.mtv.param.resultCode";
    public static final String PARAM_MESSAGE = "lorvelio.mtv.param.message";
    /**
     * These are the vault's own codes. payWithNfc and leaveNfcPayment may broadcast HceInterface
     * codes instead, and payWithNfc reports a start only when that code equals 0.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = -1;

    /**
     * The PBKDF2 round count and the GCM IV size are part of the stored seed format; changing
     * either makes seeds sealed earlier unreadable.
     */
    private static final int KEY_ITERATIONS = 10000;
    private static final int IV_LENGTH = 12;

    private final Context mContext;
    private final boolean mFlag;
    private final TokenVaultStore store;
    /**
     * Stays null until init, and every card operation goes through it.
     */
    private HceInterface hce;

    /**
     * open sets vault and contents together and close clears them together; a non-null contents is
     * what isOpened and the other methods treat as open.
     */
    private TokenVault vault;
    private TokenVaultContents contents;

    public MobileTokenVault(Context context, boolean flag) {
        this.mContext = context;
        this.mFlag = flag;
        this.store = new TokenVaultStore(context);
    }

    /**
     * Creates the card side once; later calls hand it the new activity.
     */
    public void init(Activity activity) {
        // After the first call hce keeps the context passed to the constructor, and only its
        // activity is replaced.
        if (hce == null) {
            hce = new HceInterface(mContext, activity);
        } else {
            hce.updateActivity(activity);
        }
    }

    public boolean isProvisioned(String vaultId) {
        return store.hasTokenVault(vaultId);
    }

    /**
     * Asks the issuer for a new vault on a worker thread and saves it, its seed sealed under the
     * passphrase.
     */
    public void provision(final String vaultId, final String phoneNumber, final String userId,
                          final String passphrase, final String email, final IssuerTSPMessage tsp) {
        new Thread(() -> {
            try {
                // The ANDROID_ID is sent to the issuer, mixed into the key and saved in the vault.
                // open uses the saved copy, so the key does not depend on the current ID.
                String deviceId = deviceId();
                ProvisionRequestEnvelope envelope = new ProvisionRequestEnvelope();
                ProvisionRequestBody body = envelope.getMtvProvisionRequest();
                body.setTimestamp(System.currentTimeMillis());
                body.setEmail(email);
                body.setDeviceID(deviceId);
                body.setUserID(userId);
                body.setCellPhone(phoneNumber);

                ProvisionResponse response = tsp.provision(new ProvisionRequest(envelope.toJsonString()));
                ProvisionResponseEnvelope answer = ProvisionResponseEnvelope.fromJson(response.getProvisionResponseMessage());
                // A reply without a body is reported as an error, and nothing is saved.
                if (answer == null || answer.getMtvProvisionResponse() == null) {
                    sendSuccessMessage(ACTION_PROVISION, RESULT_ERROR, "Invalid provision response", null, null);
                    return;
                }
                ProvisionResponseMtv mtv = answer.getMtvProvisionResponse();
                // The timestamp and device ID are stored with the vault, so the passphrase is the
                // only input open needs again; the derived key itself is never saved.
                byte[] key = deriveKey(passphrase, deviceId, mtv.getTimestamp());
                TokenVault newVault = new TokenVault(vaultId, mtv.getInstance(), seal(mtv.getOtpKey(), key), 0,
                        mtv.getTimestamp(), deviceId, mtv.getAllowedDrift());
                if (store.saveTokenVaultAs(vaultId, newVault)) {
                    sendSuccessMessage(ACTION_PROVISION, RESULT_SUCCESS, "Token vault provisioned", null, null);
                } else {
                    sendSuccessMessage(ACTION_PROVISION, RESULT_ERROR, "Failed to save the token vault", null, null);
                }
            } catch (Exception e) {
                // Any failure, issuer transport included, becomes an error broadcast;
                // String.valueOf turns a null message into "null".
                sendSuccessMessage(ACTION_PROVISION, RESULT_ERROR, String.valueOf(e.getMessage()), null, null);
            }
        }).start();
    }

    public boolean isOpened() {
        return contents != null;
    }

    /**
     * Opens the vault when the passphrase unseals its seed, with the products kept for it.
     */
    public void open(String vaultId, String passphrase) {
        TokenVault stored = store.loadTokenVault(vaultId);
        if (stored == null) {
            sendSuccessMessage(ACTION_OPEN, RESULT_ERROR, "No such token vault", null, null);
            return;
        }
        try {
            byte[] key = deriveKey(passphrase, stored.getDeviceId(), stored.getTimestamp());
            // A wrong passphrase makes GCM tag checking throw. This happens before vault and
            // contents are assigned, so a failed open leaves any vault already open as it was.
            String seed = unseal(stored.getOtpSeed(), key);
            List<Product> products = new ArrayList<>();
            Gson gson = new Gson();
            // Every stored line is parsed, and a line Gson cannot parse fails the whole open. Only
            // lines with this vault's mtvUID are kept.
            for (String line : store.loadProductsJson()) {
                ProductResponseMtv kept = gson.fromJson(line, ProductResponseMtv.class);
                if (stored.getMtvUID().equals(kept.getMtvUID())) {
                    Product product = new Product(kept);
                    // Later lines replace earlier ones with the same ID and move to the end: lines
                    // P1, P2, P1 give P2, then the last P1.
                    products.removeIf(p -> p.getProductID().equals(product.getProductID()));
                    products.add(product);
                }
            }
            vault = stored;
            // While the vault is open, contents holds both the derived key and the plain seed in
            // memory.
            contents = new TokenVaultContents(stored.getMtvUID(), vaultId, stored.getDeviceId(), key, seed, products);
            sendSuccessMessage(ACTION_OPEN, RESULT_SUCCESS, "Token vault opened", null, null);
        } catch (Exception e) {
            sendSuccessMessage(ACTION_OPEN, RESULT_ERROR, "Failed to open the token vault", null, null);
        }
    }

    public List<String> getProductIDList() {
        // The list is empty while no vault is open.
        List<String> ids = new ArrayList<>();
        if (contents != null && contents.getProducts() != null) {
            for (Product product : contents.getProducts()) {
                ids.add(product.getProductID());
            }
        }
        return ids;
    }

    /**
     * Asks the issuer for the product on a worker thread, keeps it in the open vault and installs
     * it in the card.
     */
    public void addProduct(final String productId, final IssuerTSPMessage tsp) {
        // Both fields are read once, so the worker uses the vault that was open at call time even
        // if close or open runs before it finishes.
        final TokenVault opened = vault;
        final TokenVaultContents openedContents = contents;
        if (openedContents == null) {
            sendSuccessMessage(ACTION_ADD_PRODUCT, RESULT_ERROR, "Token vault is not open", null, null);
            return;
        }
        new Thread(() -> {
            try {
                ProductRequestEnvelope envelope = new ProductRequestEnvelope();
                ProductRequestBody body = envelope.getMtvProductRequest();
                body.setTimestamp(System.currentTimeMillis());
                body.setDeviceID(opened.getDeviceId());
                body.setMtvUID(openedContents.getMtvUID());
                body.setProductID(productId);

                ProductResponse response = tsp.addProduct(
                        new ProductRequest(productId, envelope.toJsonString(), openedContents.getTokenVaultID()));
                ProductResponseEnvelope answer = ProductResponseEnvelope.fromJson(response.getProductResponseMessage());
                if (answer == null || answer.getMtvProductResponse() == null) {
                    sendSuccessMessage(ACTION_ADD_PRODUCT, RESULT_ERROR, "Invalid product response", null, null);
                    return;
                }
                ProductResponseMtv mtv = answer.getMtvProductResponse();
                Product product = new Product(mtv);
                // The issuer name fills the label, issuer and preferred-name slots, and the bank
                // code is null. The card install comes first, so if it throws, the store and
                // contents stay unchanged.
                hce.addProduct(mtv.getProductId(), mtv.getIssuerName(), mtv.getProductAID(), mtv.getIssuerName(),
                        mtv.getIssuerName(), String.valueOf(product.getvProductPAN()), product.getvProductCVV(),
                        product.getvProductExpDate(), null, mtv.getProductType(), mtv.getProductKey());
                // Lines appended here are what open reads back later, where a repeated product ID
                // is settled by the last line.
                store.appendProductsJson(new Gson().toJson(mtv));
                // Removal and addition happen together under the contents lock, so the product ID
                // ends up once in the list.
                synchronized (openedContents) {
                    openedContents.removeProductById(product.getProductID());
                    openedContents.addProduct(product);
                }
                sendSuccessMessage(ACTION_ADD_PRODUCT, RESULT_SUCCESS, "Product added", null, null);
            } catch (Exception e) {
                sendSuccessMessage(ACTION_ADD_PRODUCT, RESULT_ERROR, String.valueOf(e.getMessage()), null, null);
            }
        }).start();
    }

    public void payWithNfc(String productId) {
        // When the vault is closed or the product is unknown, hce is never called and the code is
        // RESULT_HCE_PRODUCT_NOT_FOUND.
        int code = contents == null || contents.findProductById(productId) == null
                ? HceInterface.RESULT_HCE_PRODUCT_NOT_FOUND
                : hce.startPayMode(productId);
        sendSuccessMessage(ACTION_PAY_WITH_NFC, code, code == RESULT_SUCCESS ? "NFC payment started" : "NFC payment not started", null, null);
    }

    public void leaveNfcPayment() {
        boolean stopped = hce.stopPayMode();
        // A stop that returns false is reported with HceInterface.RESULT_HCE_GENERIC_ERROR.
        sendSuccessMessage(ACTION_LEAVE_NFC_PAYMENT, stopped ? RESULT_SUCCESS : HceInterface.RESULT_HCE_GENERIC_ERROR,
                stopped ? "NFC payment left" : "Failed to leave NFC payment", null, null);
    }

    /**
     * Deletes the vault and, when it is the open one, its products in the card.
     */
    public boolean decommission(String vaultId) {
        if (contents != null && contents.getTokenVaultID().equals(vaultId) && hce != null) {
            for (String productId : getProductIDList()) {
                hce.removeProduct(productId);
            }
        }
        // close runs whether or not the delete succeeded and whichever vault was named, so any
        // open vault ends closed.
        boolean deleted = store.deleteTokenVault(vaultId);
        close();
        return deleted;
    }

    public void close() {
        contents = null;
        vault = null;
    }

    public Context getMContext() {
        return mContext;
    }

    public String getMTokenVaultID() {
        // The getters and push methods below need an open vault, because they dereference contents
        // directly.
        return contents.getTokenVaultID();
    }

    public String getMTokenVaultUUID() {
        return contents.getMtvUID();
    }

    public List<TokenInfo> getPendingPushes() {
        return contents.getTokens();
    }

    public boolean cleanExpiredPendingPushes(Long timeoutMs, TokenInfo latestOtp, TokenInfo latestQrCode) {
        return contents.consumeExpiredTokens(timeoutMs, latestOtp, latestQrCode);
    }

    public boolean removePendingPush(String productId, Integer productAtc) {
        return contents.removeTokenByIdAndAtc(productId, productAtc);
    }

    public boolean checkForOtpPushes() {
        return contents.hasOtpToken();
    }

    public boolean checkForQrCodePushes() {
        return contents.hasQrCodeToken();
    }

    /**
     * Broadcasts a result on the action; each key gets the value at its place as a string extra.
     */
    public void sendSuccessMessage(String action, int code, String message, List<String> keys, List<String> values) {
        // Failures are sent through this method too, and only the code tells them apart. values
        // must have at least as many entries as keys.
        Intent intent = new Intent(action)
                .putExtra(PARAM_RESULT_CODE, code)
                .putExtra(PARAM_MESSAGE, message);
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                intent.putExtra(keys.get(i), values.get(i));
            }
        }
        // LocalBroadcastManager delivers the intent only to receivers registered in this app's
        // process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void unbindPushService() {
        PushNotificationService.safeRemoveTokenVault(this);
    }

    private String deviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static byte[] deriveKey(String passphrase, String deviceId, long timestamp) throws Exception {
        // The salt is 64 bytes: the timestamp as 8 big-endian bytes, followed by 56 zero bytes.
        byte[] salt = ByteBuffer.allocate(64).putLong(timestamp).array();
        // The password is the device ID followed by the passphrase ("abc" and "secret" give
        // "abcsecret"). The 256-bit output becomes an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec((deviceId + passphrase).toCharArray(), salt, KEY_ITERATIONS, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /**
     * AES-GCM with the IV in front, Base64: a wrong key cannot unseal it.
     */
    private static String seal(String text, byte[] key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call means the same seed sealed twice gives different text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // GCM appends its 16-byte tag, so a 20-byte seed becomes 12 + 20 + 16 = 48 bytes and then
        // 64 Base64 characters.
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] combined = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, combined, IV_LENGTH, sealed.length);
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    private static String unseal(String sealed, byte[] key) throws Exception {
        byte[] combined = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, combined, 0, IV_LENGTH));
        byte[] text = cipher.doFinal(combined, IV_LENGTH, combined.length - IV_LENGTH);
        return new String(text, StandardCharsets.UTF_8);
    }
}
