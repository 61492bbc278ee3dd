/*
 * Keeps an encrypted vault of payment products on the device and switches the app in and out of
 * foreground NFC payment mode. The constructor creates the vault on first run, unlocks it and
 * registers itself with the PPSEAggregator singleton, which HceOperation later uses to reach the
 * decrypted content. Product changes are made to the in-memory protectedContent and written back
 * by saveProtectedContent. That method derives the key again from the stored timestamp, the
 * password kept by unlockVault and the stored device id, so changes persist only after a
 * successful unlock. startPayMode and setDefaultNFCPaymentApp each choose a product and rebuild
 * the PPSE answer the aggregator returns to readers.
 */
package br.com.lorvelio.jiemvapplet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import br.com.lorvelio.jiemvapplet.storage.HceContent;
import br.com.lorvelio.jiemvapplet.storage.HceProtectedContent;
import br.com.lorvelio.jiemvapplet.storage.Product;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * This class can be used by any driver that represents an Activity.
 * It is the very basic class for using a HCE standalone card.
 * Any driver should keep a reference on this class in order to respond to HCE events.
 */
public class HceInterface {
    /**
     * Decrypted vault content, null until unlockVault succeeds; addProduct throws and
     * removeProduct returns false while it is null.
     */
    private HceProtectedContent protectedContent;

    private Activity activity;
    private Context context;
    /**
     * Set only after a successful unlock; saveProtectedContent reuses it so the key it derives
     * matches the one that opened the vault.
     */
    private String password;
    /**
     * Stored vault record holding the timestamp, device id, try counter and Base64 ciphertext that
     * key derivation and decryption read.
     */
    private HceContent hceContent;

    /**
     * True after startPayMode succeeds and false after stopPayMode; while true,
     * setDefaultNFCPaymentApp records the default but leaves the aggregator's current product
     * alone.
     */
    private boolean payModeActive = false;

    /**
     * Intent extra keys used by HceOperation's local broadcasts for the result code and text.
     */
    public static final String PARAM_RESULT_CODE =
            "lorvelio.hce.param.resultCode";
    public static final String PARAM_MESSAGE =
            "lorvelio.hce.param.message";
    // When returned, preferred service has been set and HCE is ready to answer APDUs
    public static final int RESULT_SUCCESS = 0;
    /**
     * Result codes returned as Integer by startPayMode and setDefaultNFCPaymentApp.
     */
    public static final int RESULT_HCE_NOT_SUPPORTED = 1;
    public static final int RESULT_NOT_INITIALIZED = 2;
    public static final int RESULT_CANT_FOREGROUND = 3;
    public static final int RESULT_ILLEGAL_ACTIVITY_STATE = 4;
    public static final int RESULT_HCE_PRODUCT_NOT_FOUND = 5;
    public static final int RESULT_ANDROID_CANT_ACTIVATE_HCE = 6;
    public static final int RESULT_HCE_GENERIC_ERROR = 7;
    /**
     * Broadcast by HceOperation when an APDU flagged as the last operation gets a 9000 answer;
     * ACTION_HCE_LOG is sent for every log line.
     */
    public static final String ACTION_HCE_FINISHED =
            "lorvelio.hce.action.finished";
    public static final String ACTION_HCE_LOG =
            "lorvelio.hce.action.log";

    public HceInterface(Context context, Activity activityIn) {
        this.activity = activityIn;
        this.context = context;

        // A vault is provisioned only when none is active, with empty profile fields and a
        // two-byte bar code, under the same password literal that unlockVault is given below.
        if(!HceContent.isActive(context)) {
            System.out.println("CREATING HCE VAULT");
            HceContent hceContent = provisionContent("", "", "", "", "asenha", new byte[]{0x00,0x01}, "");
            HceContent.createHceVault(hceContent, this.context);
        }

        // The result is ignored, so on failure protectedContent stays null and the product methods
        // fall back to their locked-vault behaviour.
        unlockVault("asenha");

        // Each new instance replaces the aggregator's handler, so the latest HceInterface owns the
        // vault that PPSE and ATC updates use.
        PPSEAggregator.getInstance().setCurrentHandler(this);
    }

    /**
     * This will show a dialog to the user redirecting them to the system's "Tap & Pay"
     * settings screen.
     */
    private void showNfcSettingsDialog() {
        // The dialog is built on the activity and shown through runOnUiThread, so callers on any
        // thread can use it; activity must be non-null.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
        dialogBuilder.setMessage("Parece que seu Android está configurado para não utilizar outras aplicações de pagamento além da padrão.\n\n" +
                "Você pode alterar isso no menu \"Se o aplicativo aberta suporta...\", escolhendo a opção \"Usar o aplicativo aberto no lugar de...\"\n\n" +
                "Não se preocupe, nós só gerenciaremos seu cartão quando nosso aplicativo estiver aberto!");
        dialogBuilder.setPositiveButton("Ok, leve-me para a tela", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    // Opens the system Tap & Pay settings; FLAG_ACTIVITY_NEW_TASK is needed
                    // because the intent is started from a Context that need not be an Activity.
                    intent.setAction(Settings.ACTION_NFC_PAYMENT_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    final AlertDialog.Builder abuilder = new AlertDialog.Builder(activity);
                    abuilder.setMessage("Não é possível abrir a tela de configurações - nome diferente do padrão");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            abuilder.setPositiveButton("OK", null);
                            abuilder.show();
                        }
                    });
                }
            }
        });
        // Cancel only dismisses the dialog.
        dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialogBuilder.show();
            }
        });
    }

    public synchronized void addProduct(String productID, String label, String AID, String issuer, String preferredName, String cardNumber, String cvv, String expiryDate, String bankCode, String productType, String nfcKey) {
        System.out.println("ADD PRODUCT HCE AID: " + AID + " " + preferredName);
        // Products can only be added to an unlocked vault.
        if (protectedContent == null) {
            throw new IllegalStateException("HCE vault is not open");
        }
        Product prod = new Product(productID , label, AID, issuer, preferredName, cardNumber, cvv, expiryDate, bankCode, productType, nfcKey);

        // Removing by productID first makes adding an existing id a replacement rather than a
        // duplicate; the save result is not reported.
        protectedContent.removeProduct(productID);
        protectedContent.addProduct(prod);

        saveProtectedContent();
    }

    public synchronized Boolean clearAllProducts() {
        // The next save writes the vault again, so the products kept in memory go too
        if (protectedContent != null) {
            // Clearing the default as well keeps getCurrentProductTryHard from loading a removed
            // product.
            protectedContent.setProductsList(null);
            protectedContent.setDefaultProduct(null);
        }
        return HceContent.remove(context);
    }

    /**
     * Serialises and encrypts all of protectedContent under a key derived from the vault's
     * original timestamp and device id, the same inputs unlockVault uses, so the next unlock can
     * read it. Each save gets a fresh IV from encryptContent. Any failure is logged and returns
     * false. It is package-private so PPSEAggregator can persist ATC changes.
     */
    boolean saveProtectedContent() {
        try {
            SecretKey decriptKey;
            long timestamp = hceContent.getTimestamp();
            decriptKey = deriveKey(timestamp, this.password, hceContent.getAndroidID());
            byte[] protectedData = encryptContent(protectedContent, decriptKey);
            // NO_WRAP keeps the Base64 on one line, matching the flag decryptContent decodes with.
            hceContent.setProtectedData(Base64.encodeToString(protectedData, Base64.NO_WRAP));
            HceContent.saveHceContent(hceContent, context);
            return true;
        } catch (Exception e) {
            Log.e("br.com.lorvelio.hce", "Failed to save protected content", e);
            return false;
        }
    }

    /**
     * It removes a product from the available products list that can be used in PPSE
     * @param productID - product to be removed
     */
    public synchronized Boolean removeProduct(String productID) {
        // A locked vault returns false; otherwise the result is whether the save succeeded.
        if (protectedContent == null) {
            return false;
        }
        protectedContent.removeProduct(productID);

        return saveProtectedContent();
   }

    public synchronized Integer setDefaultNFCPaymentApp(String productID){
        try {
            // Asks the system to make HceOperation the default payment service and records
            // productID as the vault's default. RESULT_SUCCESS means the request was sent and the
            // product stored, not that the user accepted.
            if (this.context == null) {
                return RESULT_NOT_INITIALIZED;
            }

            if (!context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return RESULT_HCE_GENERIC_ERROR;
            }

            // Opens the screen for choosing the default payment service
            Intent intent = new Intent();
            // These literals are the values of CardEmulation's ACTION_CHANGE_DEFAULT,
            // EXTRA_SERVICE_COMPONENT and EXTRA_CATEGORY.
            intent.setAction("android.nfc.cardemulation.action.ACTION_CHANGE_DEFAULT");
            intent.putExtra("component", new ComponentName(this.context, HceOperation.class));
            intent.putExtra("category", "payment");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.context.startActivity(intent);
                    // The lookup runs after the screen is launched, so an unknown id still shows
                    // the system screen before RESULT_HCE_PRODUCT_NOT_FOUND; a locked vault throws
                    // here and yields RESULT_HCE_GENERIC_ERROR.
                    Product prodToAdd = protectedContent.findProduct(productID);
                    if (prodToAdd != null) {
                        protectedContent.setDefaultProduct(prodToAdd);
                        saveProtectedContent();
                        // During pay mode the product chosen by startPayMode keeps answering; the
                        // new default takes effect after stopPayMode reloads it.
                        if(payModeActive == false) {
                            // Replaces the current product that will be used
                            PPSEAggregator.getInstance().setCurrentProduct(prodToAdd);
                            // Regenerates build APDU to answer PPSE
                            PPSEAggregator.getInstance().setPpseRetAPDU(PPSEAggregator.getInstance().buildPpseResponse(prodToAdd.getAid(), prodToAdd.getLabel(), prodToAdd.getPreferredName()));
                        }
                    }
                    else {
                        System.out.println("PRODUTO NAO ENCONTRADO HCE: " + productID);
                        return RESULT_HCE_PRODUCT_NOT_FOUND;
                    }

                    return RESULT_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return RESULT_HCE_GENERIC_ERROR;
        }
    }

    /**
     * Sets this application as the preferred payment service so that we can receive APDUs
     * from the NFC card reader.
     */
    public synchronized Integer startPayMode(String productID) {
        try {
            // Both references are needed: setPreferredService binds the preference to the
            // activity, and the settings dialog is shown on it.
            if (this.context != null && this.activity != null) {

                // The product is checked before HCE support, so an unknown id is reported even on
                // devices without HCE; a locked vault throws and ends as a generic error.
                Product prodToAdd = protectedContent.findProduct(productID);
                if (prodToAdd == null) {
                    System.out.println("PRODUTO NAO ENCONTRADO HCE: " + productID);
                    return RESULT_HCE_PRODUCT_NOT_FOUND;
                }

                if (!context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                    System.out.println("NOT SUPP");
                    return RESULT_HCE_NOT_SUPPORTED;
                }

                ComponentName componentName = new ComponentName(this.context, HceOperation.class);
                CardEmulation cardManager = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(this.context));

                boolean foreground = false;

                // Only when the payment category accepts a foreground preference is one requested;
                // otherwise foreground stays false and the user is sent to the settings dialog.
                if (cardManager.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_PAYMENT)) {
                    try {
                        foreground = cardManager.setPreferredService(this.activity,
                                componentName);
                        if(foreground == false) {
                            System.out.println("PREFERRED");
                            return RESULT_ANDROID_CANT_ACTIVATE_HCE;
                        }
                        foreground = true;
                    } catch (IllegalStateException e) {
                        return RESULT_ILLEGAL_ACTIVITY_STATE;
                    }
                }

                if (!foreground) {
                    // Show dialog pointing the user to the right settings screen
                    if (this.activity != null) {
                        showNfcSettingsDialog();
                    }
                    return RESULT_CANT_FOREGROUND;
                } else {
                    // Replaces the current product that will be used
                    PPSEAggregator.getInstance().setCurrentProduct(prodToAdd);
                    // Regenerates build APDU to answer PPSE
                    PPSEAggregator.getInstance().setPpseRetAPDU(PPSEAggregator.getInstance().buildPpseResponse(prodToAdd.getAid(), prodToAdd.getLabel(), prodToAdd.getPreferredName()));
                }

                // Set only on success; setDefaultNFCPaymentApp reads it to avoid replacing the
                // product chosen here.
                payModeActive = true;
                return RESULT_SUCCESS;
            }else {
                return RESULT_NOT_INITIALIZED;
            }
        }catch (IllegalStateException e){
            return RESULT_ILLEGAL_ACTIVITY_STATE;
        }catch (Exception e) {
            e.printStackTrace();
            return RESULT_HCE_GENERIC_ERROR;
        }

    }


    /*
     *  This will stop the HCE operation if it was started before.
     */
    public synchronized Boolean stopPayMode() {
        // payModeActive is cleared first, even when unsetPreferredService fails and false is
        // returned. Any exception, including a null context, also returns false.
        try {
            payModeActive = false;
            if (this.context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                CardEmulation cardManager = CardEmulation.getInstance(NfcAdapter
                        .getDefaultAdapter(this.context));
                if(cardManager.unsetPreferredService(this.activity) == false) {
                    return false;
                }
            }
            // The product is nulled first so getCurrentProductTryHard reloads the vault's default
            // and rebuilds the PPSE answer for it.
            PPSEAggregator.getInstance().setCurrentProduct(null);
            PPSEAggregator.getInstance().getCurrentProductTryHard(context); // Restaura produto default da maquina

        } catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Replaces the activity after it is recreated; startPayMode and the settings dialog use this
     * reference.
     */
    public void updateActivity(Activity activity) {this.activity = activity; }


    private String buildDeviceId() {
        // Builds the device identity that is stored in the vault and prefixed to the password
        // during key derivation, from Build fields, the serial and ANDROID_ID. unlockVault opens
        // the vault only when this string equals the stored one, so a change in any part makes the
        // vault unreadable.
        String m_szDevIDShort = "35" + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;

        String serial = "serial";
        try {
            // The serial is read by reflection; if that fails the literal "serial" is used and the
            // string stays stable as long as the failure repeats.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception exception) {
            Log.e("br.com.lorvelio.hce", "Could not get phone SERIAL");
        }
        m_szDevIDShort += serial + "||";

        String androidID = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        m_szDevIDShort += androidID + "tmDeviceIdtmDeviceId";

        return "android-"+m_szDevIDShort;
    }

    /**
     * Returns the live object, not a copy; changes made through it persist only when
     * saveProtectedContent runs.
     */
    HceProtectedContent getProtectedContent() { return this.protectedContent;}

    private byte[] encryptContent(HceProtectedContent protectedContent, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Gson gson = new Gson();
        // Encrypts the Gson JSON with AES/CBC/PKCS5Padding and returns IV followed by ciphertext.
        // For example, 40 bytes of JSON pad to 48, giving 16 + 48 = 64 bytes.
        String inputString = gson.toJson(protectedContent);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // No IV is passed to init, so the cipher generates one; it is read back so it can be
        // stored in front of the ciphertext.
        AlgorithmParameters params = cipher.getParameters();
        byte[] ivBytes = params.getParameterSpec(IvParameterSpec.class).getIV();
        byte[] cipherText = cipher.doFinal(inputString.getBytes("UTF-8"));
        byte[] combinedIV_encryptedData = new byte[ivBytes.length + cipherText.length];
        System.arraycopy(ivBytes, 0, combinedIV_encryptedData, 0, ivBytes.length);
        System.arraycopy(cipherText, 0, combinedIV_encryptedData, ivBytes.length, cipherText.length);

        return combinedIV_encryptedData;
    }

    private void decryptContent(SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // Reverses encryptContent: the first 16 bytes are taken as the AES IV and the rest is
        // decrypted and parsed into protectedContent.
        byte[] combinedIV_encryptedData = Base64.decode(hceContent.getProtectedData(), Base64.NO_WRAP);

        // Extract IV.
        byte[] iv = Arrays.copyOfRange(combinedIV_encryptedData, 0, 16);

        // Extract encrypted part.
        byte[] encryptedData = Arrays.copyOfRange(combinedIV_encryptedData, iv.length, combinedIV_encryptedData.length);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

        // A wrong key usually fails here with BadPaddingException, which unlockVault counts as a
        // failed attempt.
        byte[] recoveredPlainText = cipher.doFinal(encryptedData);
        Gson gson = new Gson();
        // protectedContent is replaced only after decryption succeeds, so a failed attempt leaves
        // the earlier content in place.
        this.protectedContent = gson.fromJson(new String(recoveredPlainText), HceProtectedContent.class);
    }

    private SecretKey deriveKey(long timestamp, String password, String androidID) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The salt is a 64-byte buffer with the timestamp big-endian in its first 8 bytes and
        // zeros after. The same timestamp, password and device id always give the same key, which
        // is why saving reuses the stored timestamp.
        byte[] salt = ByteBuffer.allocate(64).putLong(timestamp).array();
        // For example, a timestamp of 1000000 gives 1000000 % 12345 = 55 iterations; a remainder
        // of 0 becomes 1.
        int iterationCount = (int) Math.max(1, timestamp % 12345);
        // 256 bits unless the installed policy allows less for AES; a limit of 128 yields the
        // algorithm name PBEwithSHA256and128BITAES-CBC-BC.
        int keyLength = Math.min(Cipher.getMaxAllowedKeyLength("AES"), 256);

        String passwordDerived = androidID+password;

        String derivationAlgorithm = "PBEwithSHA256and"+keyLength+"BITAES-CBC-BC";
        SecretKey derivedKey = SecretKeyFactory.getInstance(derivationAlgorithm).generateSecret(new PBEKeySpec(passwordDerived.toCharArray(), salt, iterationCount, keyLength));
        // The derived bytes are wrapped as a plain AES key so the AES/CBC/PKCS5Padding cipher
        // accepts them.
        SecretKey decriptKey = new SecretKeySpec(derivedKey.getEncoded(), "AES");

        return decriptKey;
    }

    private HceContent provisionContent(String cellphone, String cpf, String FDV, String userID, String password, byte[] userBarCode, String issuerUrl) {
        // Builds a new vault record: the profile is encrypted under a key derived from the current
        // time and this device's id, and both are stored in the record so later unlocks can derive
        // the same key. Returns null if any step fails.
        HceProtectedContent hceProtectedContent = new HceProtectedContent(cpf, FDV, userID, userBarCode, password, null, null);

        try {
            long timestamp = System.currentTimeMillis();
            String androidID = buildDeviceId();

            SecretKey decriptKey = deriveKey(timestamp, password, androidID);

            byte[] protectedData = encryptContent(hceProtectedContent, decriptKey);
            HceContent newContent = new HceContent(this.context, issuerUrl,androidID, 10, timestamp, Base64.encodeToString(protectedData, Base64.NO_WRAP));

            return newContent;

        } catch (Exception e) {
            Log.e("br.com.lorvelio.hce", "Failed to provision - internal error", e);
        }

        return null;
    }

    private boolean unlockVault(String password) {
        // this.hceContent is replaced even when the unlock then fails, so later saves use this
        // record.
        HceContent hceContent = HceContent.retrieveHceContent(context);
        this.hceContent = hceContent;
        String selfAndroidID = buildDeviceId();
        System.out.println("ANDROID_ID: " + selfAndroidID);
        // A missing vault or a device-id mismatch returns false without touching the try counter.
        if (this.hceContent != null && selfAndroidID.equals(this.hceContent.getAndroidID())) {
            // At zero or below, decryption is not attempted, so a used-up counter keeps the vault
            // closed.
            if (this.hceContent.getPasswordTryCounter() <= 0) {
                // Vault must be locked
                return false;
            }

            try {
                SecretKey decriptKey;
                long timestamp = this.hceContent.getTimestamp();

                decriptKey = deriveKey(timestamp, password, selfAndroidID);
                decryptContent(decriptKey);
            } catch (Exception e) {
                Log.e("br.com.lorvelio.hce", "Failed to open hce file.", e);
                // Each failed decryption costs one try and is saved right away, so the count
                // survives restarts.
                hceContent.decrementPasswordTryCounter();
                HceContent.saveHceContent(hceContent, context);
                return false;
            }
            // Success restores the counter and keeps the password for saveProtectedContent.
            hceContent.resetPasswordTryCounter();
            this.password = password;
            HceContent.saveHceContent(hceContent, context);
            return true;

        } else {
            return false;
        }

    }
}
