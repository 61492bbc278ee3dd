package br.com.lorvelio.mtv;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is responsible to store and manage token vaults created on the device. Internally it
 * uses {@link TokenVault} to store an object representing tokenVault.
 */
final class TokenVaultStore {

    // Filename pattern to store a token vault on the device storage layer:
    // TokenVaultFilename: "lorveLio/mtv." + MD5 hash of TokenVaultId + ".tokenvault"

    // Context: used to resolve the app's files directory
    private final Context context;

    /**
     * <p>
     *     Instantiates a new MobileTokenVault store with an Android context. The instantiated
     *     store class always tries to create a "lorveLio/" directory if it does not exist to store
     *     the token vaults. It does not fail in case it already exists.
     * </p>
     *
     * @param context the Android context whose files directory holds the token vaults.
     */
    public TokenVaultStore(Context context) {
        this.context = context;
        // Creates a directory to store mobile token vault catalog and their products.
        if ( new File(context.getFilesDir(), "lorveLio/").mkdirs() ) {
            Log.d("br.com.lorvelio.mtv","Created lorveLio/ directory.");
        }

    }


    // Writes JSON to specific filename with the TokenVault as obj
    private boolean writeTokenVault( String tokenVaultId, TokenVault vault ) {
        boolean result = false ;

        System.out.println("A - 1");
        // Open the selected token vault file and overrides it's contents
        try (FileWriter writer = new FileWriter( vaultFile(tokenVaultId) )) {
            System.out.println("A");

            Gson gson = new GsonBuilder().create();

            gson.toJson( vault, TokenVault.class, writer );
            System.out.println("B");

            writer.flush();
            System.out.println("C");

            result = true;
        } catch( Exception e ) {
            System.out.println("D");

            Log.e("br.com.lorvelio.mtv","Failed to save token vault file " + vaultFileName(tokenVaultId), e );
        }
        return result;
    }

    // Generates a hash from a clear text phrase to get a tokenvault file identifier
    private String hashTokenVaultId( final String tokenVaultId ) {
        try
        {
            // Hashes vault Id into an hex output to generate vaultId
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte messageDigest[] = md.digest( tokenVaultId.getBytes("UTF-8") );

            // Create Hex String of the hash
            BigInteger bi = new BigInteger(messageDigest);
            return bi.abs().toString(16) ;
        } catch (Exception e) {
            Log.e("br.com.lorvelio.mtv","Failed to generate hash from tokenVaultID", e );
            throw new NullPointerException( "Failed to generate hash from tokenVaultID");
        }
    }


    /**
     * Lists the TokenVault file IDs in the device’s file system.
     *
     * @return the collection
     */
    public synchronized Collection<String> listTokenVaultIds() {
        List<String> vaults = new ArrayList<String>();

        File[] files = new File(context.getFilesDir(), "lorveLio/")
                .listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.endsWith(".tokenvault");
                    }
                });

        // listFiles returns null when the directory is missing or unreadable; the result is then
        // an empty list.
        if ( files != null) {
            // Reads file and generates a tokenvault object; then appends it to the result set
            for (File file: files) {
                TokenVault vault = readTokenVault(file);
                if ( vault != null ) vaults.add(vault.getTokenVaultID());
            }
        }

        return vaults;
    }

    /**
     * Func: Checks whether a TokenVault with a specific ID exists in the device’s file system.
     */
    public boolean hasTokenVault(final String tokenVaultId ) {
        // Only checks that the file exists; the contents are not parsed.
        return vaultFile( tokenVaultId ).exists();
    }

    /**
     * Deletes the specified TokenVault.
     */
    public boolean deleteTokenVault( final String tokenVaultId ) {
        // Returns false when no file exists for this id.
        return vaultFile(tokenVaultId).delete();
    }

    /**
     * Loads the provided TokenVault
     */
    public TokenVault loadTokenVault( final String tokenVaultId ) {
        // Returns null when the file is missing or cannot be parsed.
        return readTokenVault(vaultFile(tokenVaultId ) );
    }

    /**
     * Writes to products.json in the files directory root, not under lorveLio/. Each call adds one
     * line, and IO errors propagate to the caller.
     */
    public boolean appendProductsJson(String productsJson) throws IOException {
        File file = new File(context.getFilesDir(), "products.json");

        // Appends to the file if it exists, otherwise creates it, writing one JSON entry per line
        PrintWriter printWriter =
                (
                (file.exists() && !file.isDirectory())
                ?
                new PrintWriter( new FileOutputStream(new File(context.getFilesDir(), "products.json"), true) )
                :
                new PrintWriter(file)
                ) ;

        printWriter.append(productsJson + "\n");
        printWriter.close();
        // PrintWriter keeps its IO errors to itself
        if (printWriter.checkError()) {
            throw new IOException("Failed to write products.json");
        }

        return true;
    }


    /**
     * The lines appendProductsJson wrote, oldest first; none when the file does not exist.
     */
    public List<String> loadProductsJson() throws IOException {
        File file = new File(context.getFilesDir(), "products.json");
        return file.exists() ? java.nio.file.Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }


    // Define tokenvault file name from Id
    private String vaultFileName ( String tokenVaultId) {
        return "lorveLio/mtv."+hashTokenVaultId(tokenVaultId)+".tokenvault";
    }

    // Retornar a referência do arquivo do tokenvault
    private File vaultFile(String tokenVaultId) {
        return new File(context.getFilesDir(), vaultFileName(tokenVaultId));
    }



    // Lê um TokenVault do disco
    private TokenVault readTokenVault( final File file ) {
        try (FileReader fileReader = new FileReader(file)) {
            return new Gson().fromJson(new JsonReader(fileReader), TokenVault.class);
        } catch ( Exception e) {
                Log.e("br.com.lorvelio.mtv", "Failed to load token vault file "+file.getName(), e);
                return null;
        }
    }



    // Writes a token vault from the internal memory to file
    // @param tokenVaultId is the name where the tokenvault content has to be stored
    // @param vault is the internal tokenvault object
    public boolean saveTokenVaultAs( String tokenVaultId, TokenVault vault ) {
        return writeTokenVault( tokenVaultId, vault );
    }


    /**
     * Stores the vault under its own id, so the file name follows getTokenVaultID(). The write
     * result is discarded.
     */
    public void saveTokenVault (final TokenVault vault) {
        writeTokenVault( vault.getTokenVaultID() , vault );
    }


}
