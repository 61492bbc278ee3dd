/*
 * Saves and loads Java-serialized objects in the app's private internal storage, and deletes the
 * four fixed files the module uses. Nothing here throws: save failures are only logged at debug
 * level, and a load returns null on any failure, so callers cannot tell a missing file from a
 * corrupt one.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class PersistentModule {

    public final static String FS_SFI_MAP_FILE_NAME = "lorveLioHCEFS_SFIMAP.ser";
    public final static String FS_PIN_FILE_NAME = "lorveLioHCEFS_PIN.ser";
    public final static String FS_STATIC_DATA = "lorveLioHCEFS_StaticData.ser";
    public static final String FS_TX_DATA = "lorveLioHCE_tx_data.ser";

    /**
     * The results of deleteFile are ignored, so files that do not exist are simply skipped.
     */
    public static void clearPersistentData(Context context) {
        context.deleteFile(FS_SFI_MAP_FILE_NAME);
        context.deleteFile(FS_PIN_FILE_NAME);
        context.deleteFile(FS_STATIC_DATA);
        context.deleteFile(FS_TX_DATA);
    }

    public static void serializeAndSaveToFile(Context context, String fileName, Object object) {
        // MODE_PRIVATE truncates any existing file, so a save replaces it. If writeObject then
        // fails, for example on a non-Serializable object, the file is left truncated.
        try (FileOutputStream fos = context. openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(object);
        } catch (IOException e1) {
            Log.d("lorveLioHCE", "serializeAndSaveToFile IOException for " + fileName);
        }
    }

    public static Object unserializeAndBringToLife(Context context, String name){
        Object objectRead = null;
        try (FileInputStream fis = context.openFileInput(name);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // The caller must cast the result back to the type that was saved.
            objectRead = ois.readObject();
        } catch (FileNotFoundException e) {
            Log.d("lorveLioHCE", "unserializeAndBringToLife FileNotFoundException for " + name);
        } catch (StreamCorruptedException e) {
            // StreamCorruptedException is an IOException subclass, so this catch has to come
            // before the generic IOException one.
            Log.d("lorveLioHCE", "unserializeAndBringToLife StreamCorruptedException for " + name);
        } catch (IOException e) {
            // a failure while closing also discards what was read
            objectRead = null;
            Log.d("lorveLioHCE", "unserializeAndBringToLife IOException for " + name);
        } catch (ClassNotFoundException e) {
            Log.d("lorveLioHCE", "unserializeAndBringToLife ClassNotFoundException for " + name);
        }

        return objectRead;
    }
}
