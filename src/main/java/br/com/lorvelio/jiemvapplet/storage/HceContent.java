package br.com.lorvelio.jiemvapplet.storage;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Storage used to keep basic stuff on device when HCE begins its execution.
 * This class is used for saving and retrieving the user credentials and tries left.
 */
public class HceContent {

    @Expose
    private long timestamp;

    @Expose
    private String mtvUID;

    @Expose
    private String protectedData;

    @Expose
    private String androidID;

    @Expose
    private int passwordTryCounter;

    @Expose
    private int passwordTryLimit;

    /**
     * Creates a new Hce Content.
     *
     * @param ctx
     * @param mtvUID       User identifier
     * @param androidId
     * @param retries      Password tries allowed
     * @param timestamp    Record creation timestamp
     * @param protectedData Sensitive content
     */
    public HceContent(final Context ctx,  final String mtvUID, final String androidId,
                      final int retries, final long timestamp, final String protectedData) {
        // The counter starts at the limit. The limit is fixed here and only
        // resetPasswordTryCounter reads it.
        super();
        this.mtvUID = mtvUID;
        this.protectedData = protectedData;
        this.androidID = androidId;
        this.passwordTryCounter = retries;
        this.passwordTryLimit = retries; // Limit for resetting the value
        this.timestamp = timestamp;
    }

    /**
     * Returns the Hce Content file, named after the device serial number.
     */
    private static File storageFile(final Context ctx) {
        // The name includes a "lorveLio" subdirectory, which writeContent creates when missing.
        return new File(ctx.getFilesDir(), storageFileName());
    }

    /**
     * Describes the stored data.
     */
    private String describe() {
        return "mtvUID: " + mtvUID + ", protectedData: " + protectedData
                + ", androidID: " + androidID + ", passwordTryCounter: "
                + passwordTryCounter + ", passwordTryLimit: " + passwordTryLimit
                + ", timestamp: " + timestamp;
    }

    /**
     * Create the vault with fresh sensitive data at HCE creation to be used in further transactions.
     *
     * @param content Content to be stored in vault.
     * @param ctx Context from where this class is called.
     * @return True if the vault was created successfully.
     */
    public static boolean createHceVault(final HceContent content, final Context ctx) {
        return writeContent(content, ctx);
    }


    /**
     * Return whether the vault exists or not
     */
    public static Boolean isActive(final Context context) {
        return storageFile(context).exists();
    }

    /**
     * Removes the existing user account from the HCE-Storage.
     */
    public static boolean remove(final Context ctx) {
        // Returns false when no file exists, as well as when deletion fails.
        return storageFile(ctx).delete();
    }

    /**
     * Retrieves the data from vault
     *
     * @param ctx Context from where this class is called.
     * @return The stored content or null on error.
     */
    public static HceContent retrieveHceContent(final Context ctx) {
        // Null covers a missing file, unreadable JSON and any other read error. Fields absent from
        // the JSON come back as 0 or null.
        return HceContent.readContent(storageFile(ctx));
    }

    /**
     * Save current content on device again.
     */
    public static void saveHceContent(final HceContent content, final Context ctx) {
        // The result of writeContent is dropped here, so failures only show in the log. Use
        // createHceVault to get the result.
        writeContent(content, ctx);
    }

    /**
     * Reduces the password retry counter by 1 but not below zero.
     */
    public void decrementPasswordTryCounter() {
        // Changes only the in-memory object; call saveHceContent to persist it. A counter at zero
        // stays at zero.
        final int curr = this.passwordTryCounter;

        if (curr > 0) {
            this.passwordTryCounter = curr - 1;
        }

    }

    public String getAndroidID() {
        return this.androidID;
    }

    public String getMtvUID() {
        return this.mtvUID;
    }

    public int getPasswordTryCounter() {
        return this.passwordTryCounter;
    }

    /**
     * @return Returns the protected data by password.
     */
    public String getProtectedData() {
        return protectedData;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Reset the password retry counter back to its limit.
     */
    public void resetPasswordTryCounter() {
        this.passwordTryCounter = this.passwordTryLimit;
    }

    public void setAndroidID(final String androidId) {
        this.androidID = androidId;
    }

    /**
     * Set the new protected data to be stored in vault.
     *
     * @param protectedData New protected data.
     */
    public void setProtectedData(final String protectedData) {
        this.protectedData = protectedData;
    }

    /**
     * @return Returns a file-name based on device serial.
     */
    private static String storageFileName() {
        return "lorveLio/hce-storage." + serialHash() + ".hce";
    }

    /**
     * Open the Hce file and deserialize to object.
     *
     * @param storageFile
     * @return The de-serialized object or null to signal error.
     */
    private static HceContent readContent(final File storageFile) {
        HceContent ret = null;

        try (JsonReader reader = new JsonReader(new FileReader(storageFile))) {
            final Gson gson = new Gson();
            ret = gson.fromJson(reader, HceContent.class);
        } catch (final Exception error) {
            Log.e("br.com.lorvelio.hce",
                    "Failed to load Hce file " + storageFile.getName(), error);
        }

        return ret;
    }

    /**
     * Generates the hash used to access the HCE-Storage.
     *
     * @return Returns the hex MD5 of the device serial, or a fallback name on error.
     */
    private static String serialHash() {
        // This fixed name is kept when SERIAL cannot be read, so every device in that case maps to
        // the same file.
        String secureId = "genericHceStorage";
        try {
            final Field serialField = Build.class.getField("SERIAL");
            secureId = serialField.get(null).toString();
            // If hashing fails after SERIAL was read, the raw serial becomes the name.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // The signed BigInteger is made positive before printing, and leading zero digits are
            // dropped, so the name can be shorter than 32 hex digits.
            secureId = (new BigInteger(digest.digest(secureId.getBytes("UTF-8")))).abs()
                    .toString(16);
        } catch (final Exception e) {
            Log.e("br.com.lorvelio.hce",
                    "Failed to generate hash from AndroidID", e);
        }

        return secureId;
    }

    /**
     * Write the object data to filesystem.
     *
     * @param content
     * @param ctx
     * @return True if the write operation succeed.
     */
    private static boolean writeContent(final HceContent content,
                                        final Context ctx) {
        boolean ret = false;

        storageFile(ctx).getParentFile().mkdirs();
        // Opening the writer truncates any existing file before the new JSON is written.
        try (FileWriter writer = new FileWriter(storageFile(ctx))) {
            content.describe();
            new GsonBuilder().create().toJson(content, HceContent.class, writer);
            writer.flush();
            ret = true;
        } catch (final Exception e) {
            Log.e("br.com.lorvelio.hce",
                    "Failed to save Hce file " + storageFileName(), e);
        }

        return ret;
    }

}
