/*
 * Keeps a process-wide, two-level cache of web service results: in-memory maps backed by
 * Java-serialized files under the app's files directory in a "WebServiceCache" root folder.
 * Responses are keyed by command name and written to a subfolder named after the current login
 * identity; commands naming serverinfo or shopinfo use the shared root. Generic objects, including
 * JSON text from putJson, are written directly in the root. putResponse filters by RequestTimeouts
 * and strips JSON fields, then writes memory before disk. getResponse and getObject check memory
 * first, then read the file; deletions run rm as a separate process through runShell.
 */
package app.api;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.model.UserProfile;
import app.security.RequestTimeouts;

@SuppressWarnings("WeakerAccess")
public class WebServiceCache {

    /**
     * Created on the first getInstance call and reused afterwards; that method is not
     * synchronized.
     */
    private static WebServiceCache instance;
    /**
     * Responses keyed by command name, with consumerset stored as consumerget; these mirror the
     * files in the folder chosen by getFolderFor.
     */
    private HashMap<String, ApiResponse> responses;
    /**
     * Objects keyed by command name, mirroring the files that putObject writes in the root cache
     * folder.
     */
    private HashMap<String, Object> objects;

    private WebServiceCache() {
        responses = new HashMap<>();
        objects = new HashMap<>();
    }

    private void setLocked(boolean locked) {
    }

    /**
     * RequestTimeouts decides cacheability: a command qualifies only if it has a timeout there.
     * consumerset is looked up as consumerget because putResponse stores it under that name.
     */
    private boolean isCacheable(String command) {
        return RequestTimeouts.getInstance().hasTimeout((command.equals("consumerset") ? "consumerget" : command ));
    }

    /**
     * Empties only the responses map; the objects map and all files stay untouched.
     */
    private synchronized void clearMemory() {
        if (responses != null) {
            responses.clear();
        }
    }

    /**
     * Keeps serverinfo and shopinfo because getFolderFor stores them in the shared root rather
     * than a user folder, and deleteAllDirs leaves root files in place. Example: {serverinfo,
     * consumerget, shopinfo} becomes {serverinfo, shopinfo}.
     */
    private synchronized void clearKeepInfo() {
        ApiResponse serverInfo = responses.get("serverinfo");
        ApiResponse shopInfo = responses.get("shopinfo");

        responses.clear();
        if (serverInfo != null) {
            responses.put("serverinfo", serverInfo);
        }
        if (shopInfo != null) {
            responses.put("shopinfo", shopInfo);
        }

    }

    /**
     * Returns o typed as T, or null when o is not an instance of clazz; a null o comes back as
     * null, since Class.cast passes null through.
     */
    public static
    <T>
    T safeCast(Object o, Class<T> clazz) {
        try {
            return clazz.cast(o);
        } catch (ClassCastException e) {
            return null;
        }
    }
    /* Cache file interface */

    private boolean createDir(File dir) {
        // The result is true when dir already exists, when mkdirs succeeds, or when dir is null
        // (the else branch). A failed mkdirs or an exception yields false.
        boolean exists = false;
        try {
            if (dir != null && !dir.exists()) {
                exists = dir.mkdirs();
                if (!exists) {
                    Log.e("Cache", "Cannot create dir " + dir);
                }
            } else {
                exists = true;
            }
        } catch (Exception ex) {
            Log.e("Cache", "createDir exception", ex);
        }
        return exists;
    }

    /**
     * A plain file or a missing path gives false. For a directory, the result is whatever runShell
     * returns, which only tells whether rm was started.
     */
    private boolean deleteDir(File dir) {
        boolean result = false;
        try {
            if (dir.exists()) {
                File dirtoDelete = getCacheFolder();

                // Check the given file is directory or file.
                if (dir.isDirectory()) {
                    String logStr = dir.getName().equals(dirtoDelete.getName())
                            ? "Delete cache directory " + dir.getAbsolutePath()
                            : "Delete directory " + dir.getAbsolutePath();
                    // Deletes the whole tree recursively; exec does not wait, so the directory can
                    // still exist right after this returns.
                    result = runShell("rm", "-Rf", dir.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "deleteDir exception", ex);
        }

        return result;
    }

    /**
     * Clears responses except server and shop info, then removes every subdirectory of the root,
     * such as the per-user folders. Files lying directly in the root stay: the putObject objects
     * and the serverinfo and shopinfo responses.
     */
    private void deleteAllDirs() {
        clearKeepInfo();
        try {
            // delete only subfolders with user cached files!
            File cacheFolder = getCacheFolder();
            // listFiles returns null when the root is missing or unreadable; that case skips the
            // loop.
            File files[] = cacheFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        String logStr = "delete " + file.getAbsolutePath();
                        runShell("rm", "-Rf", file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "deleteDirsInCacheFolder exception", ex);
        }
    }

    /**
     * Removes the WebServiceCacheEmpty folder, which getFolderFor hands out for an empty login
     * identity. getInstance calls it once, when the singleton is created.
     */
    private boolean deleteEmptyFolder() {
        boolean result = false;
        File dir = getEmptyFolder();
        try {
            if (dir.exists()) {

                // Check the given file is directory or file.
                if (dir.isDirectory()) {
                    if (dir.getName().equals(dir.getName()))
                        result = runShell("rm", "-Rf", dir.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "deleteEmpty exception", ex);
        }
        return result;
    }

    /**
     * Only regular files are removed; null, missing or directory arguments return false.
     */
    private boolean deleteFile(File file) {
        boolean result = false;
        try {
            if (file != null && file.exists()) {
                // Check the given file is directory or file.
                if (file.isFile()) {
                    String logStr = "Delete " + file.getAbsolutePath();
                    result = runShell("rm", "-f", file.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "deleteFile exception", ex);
        }
        return result;
    }



    /**
     * Edits object in place, dropping the otp, hash and random keys. The two consumer keys are
     * dropped only when fileName is exactly "consumerget.json".
     */
    private void stripSensitive(String fileName, JSONObject object) {
        if (object.has("otp")) {
            object.remove("otp");
        }
        if (object.has("hash")) {
            object.remove("hash");
        }
        if (object.has("random")) {
            object.remove("random");
        }
        if (fileName.equals("consumerget.json")) {
            if (object.has("consumer_str_ssn")) {
                object.remove("consumer_str_ssn");
            }
            if (object.has("consumer_list_externalid")) {
                object.remove("consumer_list_externalid");
            }
        }
    }

    /**
     * Runs before the response reaches memory or disk, so both copies get the changes. For
     * consumerget, the profile from getTypedData gets a null country; this runs outside
     * putResponse's try, so an exception here leaves the response uncached.
     */
    private void prepareForStore(String command, ApiResponse response) {
        if (command.equals("consumerget")) {
            UserProfile profile = response.getTypedData(UserProfile.class);
            if (profile.getCountry() != null && !profile.getCountry().isEmpty()) {
                profile.setCountry(null);
            }
        }
        stripSensitive(command, response.getJson());
    }

    // Runs the command with separate arguments, so paths are never split or reinterpreted.
    private boolean runShell(String... cmd) {
        // Returns true once exec has started the process; exit status is never read, so true does
        // not mean the files are gone. An IOException, such as a missing binary, returns false.
        Runtime runtime = Runtime.getRuntime();
        boolean success = false;
        try {
            runtime.exec(cmd);
            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Example with identity "u1": consumerget maps to WebServiceCache/u1. serverinfo maps to
     * WebServiceCache. A null identity also maps to the root, and an empty identity maps to
     * WebServiceCacheEmpty.
     */
    private File getFolderFor(String command) {
        String userID = null;

        if (command.contains("serverinfo") || command.contains("shopinfo")) {
            userID = null;
        }
        else {
            userID = WalletSdk.getInstance().getLoginIdentity(); // can be null
            if (userID != null && userID.isEmpty()) {
                // getEmptyFolder only builds the path; it does not create the directory.
                return getEmptyFolder();
            }
        }
        return getUserFolder(userID);
    }

    /**
     * Returns <filesDir>/WebServiceCacheEmpty without creating it on disk.
     */
    private File getEmptyFolder() {
        File cacheFolder = null;
        File dataFolder = WalletSdk.getInstance().getFilesDir();
        try {
            cacheFolder = new File(dataFolder, "WebServiceCacheEmpty");
        } catch (Exception ex) {
            Log.e("Cache", "getCacheFoldeEmpty exception", ex);
        }
        return cacheFolder;
    }

    /**
     * The leftover empty-identity folder is removed only when the singleton is first built.
     */
    public static WebServiceCache getInstance() {
        if (instance == null) {
            instance = new WebServiceCache();
            instance.deleteEmptyFolder();
        }
        return instance;
    }

    /**
     * Returns true when the command is in memory or its file is non-empty. File.length is 0 for a
     * missing file, so a missing file counts as no entry. The file's contents are not checked to
     * see whether they deserialize.
     */
    public synchronized boolean hasEntry(String command) {

        boolean isPeeked = false;
        ApiResponse response = null;
        try {
            setLocked(true);
            setLocked(false);

            /* Find a cached response corresponding to the request. */
            response = responses.get(command);
            if (response != null) {
                isPeeked = true;
            }
            else {
                // read from file
                File storeDir = getFolderFor(command);

                // The file name is the bare command name, with no extension.
                File storeFile = new File(storeDir, command);
                String logStr = "peek " + storeDir + "/" + storeFile.getName();

                long fileLength = storeFile.length();
                if (fileLength > 0) {
                    isPeeked = true;
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "error in peeking", ex);
        }
        return isPeeked;
    }

    /**
     * Stores only when command is non-null and cacheable, and the response is accepted or pending.
     * The memory copy is put in before the file write, so it stays even if serialization or the
     * write fails. An existing file for the command is overwritten.
     */
    public synchronized void putResponse(String command, ApiResponse response) {
        FileOutputStream fileOutputStream = null;
        if (command == null || !isCacheable(command)) {
            return;
        }
        if (response != null && (response.isAccepted() || response.isPendingStatus())) {

            String validCommand = command;

            // A consumerset reply replaces the cached consumerget entry, so later reads of
            // consumerget see the profile as last set.
            if (validCommand.equals("consumerset")) {
                validCommand = "consumerget";
            }

            prepareForStore(validCommand, response);

            // getFolderFor may create the user folder here; it returns null when createDir fails,
            // and then only the memory copy is kept.
            File storeDir = getFolderFor(validCommand);

            // store in memory!
            responses.put(validCommand, response);

            if (storeDir == null) {
                Log.e("Cache", "cannot create / open folder");

            }
            else {
                /* Serialize and store the response. */
                ByteArrayOutputStream byteArrayOutputStream = null;
                ObjectOutput out = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    out = new ObjectOutputStream(byteArrayOutputStream);
                    out.writeObject(response);
                    // The whole response is serialized into memory first and written in one call.
                    // A non-serializable ApiResponse makes writeObject throw, which the catch
                    // below logs.
                    byte[] responseArray = byteArrayOutputStream.toByteArray();

                    File storeFile = new File(storeDir, validCommand);
                    fileOutputStream = new FileOutputStream(storeFile);
                    fileOutputStream.write(responseArray);
                    fileOutputStream.close();
                    String logStr = "store " + storeDir + "/" + validCommand;
                    fileOutputStream.flush();
                } catch  (Exception ex) {
                    ex.printStackTrace();
                    Log.e("Cache", "Storing " + validCommand + " failed!");

                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ex) {
                        Log.e("Cache", "Storing " + validCommand + " failed!");
                    }
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ex) {
                        Log.e("Cache", "Storing " + validCommand + " failed!");
                    }
                }
            }
        }
    }

    /**
     * Only the file name becomes the key, e.g. new File(dir, "settings.json") is stored as
     * "settings.json"; the parent path plays no part. The JSON is stored as its String form, which
     * getJson parses back.
     */
    public void putJson(File folderName, JSONObject object) {
        if (folderName != null) {
            String logStr = "putJson " + folderName.getAbsolutePath();
            putObject(folderName.getName(), object.toString());
        }
        else {
            Log.e("Cache", "putJson - cannot create / open folder");
        }
    }

    /**
     * Null commands, null objects and non-Serializable objects are silently ignored. Objects
     * always go to the root folder, whatever the login identity.
     */
    public synchronized void putObject(String command, Object objectToPut) {
        if (objectToPut == null) {
            return;
        }
        if (!(objectToPut instanceof Serializable)) {
            return;
        }
        if (command == null) {
            return;
        }

        /* Serialize and store the object. */
        String logStr = "store " + command;

        // getCacheFolder does not create the root. If it is missing, FileOutputStream throws, the
        // catch logs it, and only the memory copy remains.
        File storeDir = getCacheFolder();
        if (storeDir == null) {
            Log.e("Cache", "cannot create / open folder");

        }
        else {
            ByteArrayOutputStream byteArrayOutputStream = null;
            FileOutputStream fileOutputStream = null;
            ObjectOutput out = null;
            try {
                File storeFile = new File(storeDir, command);

                // store in memory!
                objects.put(command, objectToPut);

                byteArrayOutputStream = new ByteArrayOutputStream();
                out = new ObjectOutputStream(byteArrayOutputStream);
                out.writeObject(objectToPut);
                byte[] array = byteArrayOutputStream.toByteArray();

                fileOutputStream = new FileOutputStream(storeFile);
                fileOutputStream.write(array);
                fileOutputStream.close();
                logStr = "store " + storeDir + "/" + command;
                fileOutputStream.flush();

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Cache", "Storing " + command + " failed!");
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    Log.e("Cache", "Storing " + command + " failed!");
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException ex) {
                    Log.e("Cache", "Storing " + command + " failed!");
                }
            }
        }
    }

    /**
     * Deletes the root folder with every user folder and stored object on disk, but only the
     * responses map is emptied, not objects. getUserFolder(null) creates the root first, so
     * deleteDir finds it.
     */
    public synchronized void clearCache() {
        clearMemory();
        File dir = getUserFolder(null);
        deleteDir(dir);
    }

    /**
     * Example: for userName "u1" the deleted path is
     * <filesDir>/WebServiceCache/u1/consumertransaction. A null or empty userName targets the file
     * in the root folder.
     */
    public synchronized void clearTransaction(String userName) {
        responses.remove("consumertransaction");
        File dir = getUserFolder(userName);
        String filePath = dir.getName();
        if (!filePath.isEmpty()) {
            filePath = dir.getAbsolutePath();
            filePath += "/consumertransaction";
        }
        File transaction = null;
        try {
            transaction = new File(filePath);
        } catch (Exception e) {
            Log.e("Cache", e.getMessage());
        }
        this.deleteFile(transaction);
    }

    /**
     * Drops every in-memory response, not only this user's, then deletes the user's folder. A null
     * or empty userName resolves to the root, so this acts like clearCache.
     */
    public synchronized void clearForUser(String userName) {
        clearMemory();

        File dir = getUserFolder(userName);
        deleteDir(dir);
    }

    /**
     * Removes the per-user folders and clears responses except serverinfo and shopinfo.
     */
    public synchronized void purge() {
        deleteAllDirs();
    }

    /**
     * Memory is cleared first; a missing file then makes deleteFile return false without error.
     */
    public synchronized void deleteObject(String command) {
        // first cached object!
        objects.remove(command);

        File deleteFile = null;
        try {
            File storeDir = getCacheFolder();
            deleteFile = new File(storeDir, command);
            String logStr = "deleteObj " + storeDir + "/" + deleteFile.getName();
        } catch (Exception ex) {
            Log.e("Cache", "deleteObj exception", ex);
        }
        deleteFile(deleteFile);
    }

    /**
     * Obtains the cached response for the command from memory or from its
     * cache file and marks it as cached. If there is no cache entry,
     * returns null.
     */
    public synchronized Object getResponse(String command) {
        FileInputStream fileInputStream = null;
        ObjectInput in = null;
        Object apiResponseObject = null;
        try {
            setLocked(true);
            setLocked(false);
            ApiResponse response = null;

            /* Find a cached response corresponding to the request. */
            response = responses.get(command);
            // A memory hit returns the same instance that was stored, with its cached flag set.
            if (response != null) {
                response.setCached(true);
                return response;
            } else {

                WebServiceCache dataCache = this;
                File storeDir = dataCache.getFolderFor(command);
                // The folder depends on the current login identity, so the same command can read a
                // different file after the identity changes.
                File storeFile = new File(storeDir, command);
                String logStr = "get " + storeDir + "/" + storeFile.getName();

                if (!storeFile.exists()) {
                    logStr = "File " + storeFile.getName() + " DOES NOT EXIST!";
                } else {
                    fileInputStream = new FileInputStream(storeFile);
                    // available() serves as the file size, and one read is expected to fill the
                    // buffer. A zero-length file skips deserialization and returns null.
                    int size = fileInputStream.available();
                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        int read = fileInputStream.read(buffer);
                        if (read > 0) {
                            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(buffer);
                            in = new ObjectInputStream(byteInputStream);
                            apiResponseObject = in.readObject();
                            if (apiResponseObject != null) {
                                // The file must hold a serialized ApiResponse. A disk hit is not
                                // put back into responses, so each later miss reads the file
                                // again.
                                response = (ApiResponse) apiResponseObject;
                                response.setCached(true);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "Error reading cache file ", ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("Cache", "");
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Log.e("Cache", "");
            }

        }
        // Null results from a missing file, an empty file, or an exception while reading.
        return apiResponseObject;
    }

    /**
     * Returns the root folder of the web service cache.
     */
    public File getCacheFolder() {
        // The root is <filesDir>/WebServiceCache. It is not created here; getUserFolder creates
        // it.
        File dataFolder = WalletSdk.getInstance().getFilesDir();
        File cacheFolder = null;
        try {
            cacheFolder = new File(dataFolder, "WebServiceCache");
        } catch (Exception ex) {
            Log.e("Cache", "getCacheFolder exception", ex);
        }
        return cacheFolder;
    }

    /**
     * Resolves and creates a folder. A null or empty name gives the root, and an empty name also
     * logs an error; "u1" gives root/u1, created with mkdirs. Returns null when the folder can't
     * be created.
     */
    public File getUserFolder(String userName) {
        File cacheFolder = getCacheFolder();
        if (cacheFolder != null) {

            File userFolder = cacheFolder;
            try {
                if (userName != null && userName.isEmpty()) {
                    Log.e("Cache", "USERNAME IS EMPTY!");
                }
                if (userName != null && !userName.isEmpty()) {
                    userFolder = new File(cacheFolder, userName);
                }
                if (!createDir(userFolder)) {
                    userFolder = null;
                }
                cacheFolder = userFolder;
            } catch (Exception ex) {
                Log.e("Cache", "getCacheFolder exception", ex);
                cacheFolder = null;
            }

        }
        return cacheFolder;
    }

    /**
     * Reads the JSON stored under the name of the given file. If there is no
     * readable entry, returns an empty JSON object.
     */
    public synchronized JSONObject getJson(File jsonFile) {
        // Only the file name is used as the key, so equal names in different folders share one
        // entry. Text that is not JSON makes the constructor throw; the catch returns the empty
        // object.
        JSONObject object = new JSONObject(); // return empty json object
        try {
            String logStr = "getJson " + jsonFile.getAbsolutePath();
            Object temp = getObject(jsonFile.getName());
            if (temp != null) {
                String jsonStr = temp.toString(); // resolve to string
                if (jsonStr != null) {
                    object = new JSONObject(jsonStr);
                }
            }

        } catch (Exception ex) {
            Log.e("Cache", "Error reading cache file ", ex);
        }
        return object;
    }

    /**
     * Obtains the cached object for the command from memory or from its
     * cache file. If the file does not exist, returns null.
     */
    public synchronized Object getObject(String command) {
        Object apiResponseObject = new Object();
        FileInputStream fileInputStream = null;
        ObjectInput in = null;
        try {
            // First check in memory cache, then in disk cache folder
            Object cachedObject = objects.get(command);
            if (cachedObject != null) {
                String logStr = "getObj from cache " + command + cachedObject;
                return cachedObject;
            } else {
                WebServiceCache dataCache = this;
                File storeDir = dataCache.getCacheFolder();
                // Objects are read from the root folder whatever the login identity, matching
                // where putObject writes them.
                File storeFile = new File(storeDir, command);
                String logStr = "getObj " + storeDir + "/" + storeFile.getName();
                if (!storeFile.exists()) {
                    apiResponseObject = null;
                    logStr = "File " + storeFile.getName() + " DOES NOT EXIST!";
                } else {
                    fileInputStream = new FileInputStream(storeFile);
                    int size = fileInputStream.available();
                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        int read = fileInputStream.read(buffer);
                        if (read > 0) {

                            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(buffer);
                            in = new ObjectInputStream(byteInputStream);
                            apiResponseObject = in.readObject();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Cache", "Error reading cache file ", ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("Cache", "");
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Log.e("Cache", "");
            }
        }
        return apiResponseObject;
    }

    /**
     * Builds the path of fileName directly under the root, via the singleton's getCacheFolder; it
     * neither creates nor checks the file.
     */
    public synchronized File getFilePath(String fileName){
        WebServiceCache dataCache = WebServiceCache.getInstance();
        File storeDir = dataCache.getCacheFolder();
        return new File(storeDir.getAbsolutePath() + "/" + fileName);
    }
}
