/*
 * Keeps the device's local SQLite store of clients, fields, orders, samples, feed calculations and
 * reference tables, and reconciles it with a server through row hashes. getDatabase opens a single
 * connection held in a static field that all instances share. It copies a bundled asset when the
 * file is missing, a rebuild is requested, or the stored version differs from DB_VERSION_CODE.
 * Read methods build SQL with optional filters and map rows to DTOs, and the plain client, order
 * and farmer-id lists are memoized in static caches that write paths reset. Sync calls a compare
 * method first, which diffs server keys held in KeyCache, deletes rows the server lacks and
 * returns keys to fetch, and then calls the matching save method, which inserts or updates each
 * downloaded row.
 */
package com.sydedex.hh.handhelddata.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.sydedex.hh.handhelddata.model.DataRow;
import com.sydedex.hh.handhelddata.model.DataTable;
import com.sydedex.hh.handhelddata.model.DataValue;
import com.sydedex.hh.handhelddata.model.dto.BaseDto;
import com.sydedex.hh.handhelddata.model.dto.CityDto;
import com.sydedex.hh.handhelddata.model.dto.ClientDto;
import com.sydedex.hh.handhelddata.model.dto.CountryDto;
import com.sydedex.hh.handhelddata.model.dto.CropClassDto;
import com.sydedex.hh.handhelddata.model.dto.CropDto;
import com.sydedex.hh.handhelddata.model.dto.CropGiftCountDto;
import com.sydedex.hh.handhelddata.model.dto.CropVarietyClassDto;
import com.sydedex.hh.handhelddata.model.dto.CropVarietyDto;
import com.sydedex.hh.handhelddata.model.dto.FeedAverageDto;
import com.sydedex.hh.handhelddata.model.dto.FeedCalculationDto;
import com.sydedex.hh.handhelddata.model.dto.FertilizerDto;
import com.sydedex.hh.handhelddata.model.dto.FieldDto;
import com.sydedex.hh.handhelddata.model.dto.LookupDto;
import com.sydedex.hh.handhelddata.model.dto.OrderDto;
import com.sydedex.hh.handhelddata.model.dto.OrderStatusDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterMapDto;
import com.sydedex.hh.handhelddata.model.dto.RowHashDto;
import com.sydedex.hh.handhelddata.model.dto.SampleDto;
import com.sydedex.hh.handhelddata.model.dto.SolFarmerDto;
import com.sydedex.hh.handhelddata.model.dto.UnitDto;
import com.sydedex.hh.handhelddata.net.JsonDtoConverter;
import com.sydedex.hh.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * The execute*, getCursor, executeInsert and transaction helpers called without a qualifier
 * throughout come from RepositoryBase; this class adds the schema, the queries, the cache handling
 * and the hash-based sync logic on top of them.
 */
public class HandheldRepository extends RepositoryBase {
    public static final String TAG = HandheldRepository.class.getSimpleName();
    /**
     * Log tag used for connection, hash and timing messages about the database, kept apart from
     * TAG, which the query timing and cache messages use.
     */
    public static final String LOG_DATABASE = "LOG_SQLITE";
    /**
     * Compared as text with the single value read by SELECT Version FROM Version. Any other value,
     * or a read that throws, makes getDatabase delete the file and copy the asset again.
     */
    public static final String DB_VERSION_CODE = "709";
    /**
     * These three caches are static, so every repository instance shares the same memoized lists.
     * Null means nothing is cached, and the clear* methods reset a cache simply by nulling it.
     */
    static DataSetCache allClientsDataCache;
    static DataSetCache allReportsDataCache;
    static DataSetCache allSolFarmerIdsDataCache;
    /**
     * Static, so one connection serves all instances: constructing any instance with recreate
     * true, or calling close(), affects every other instance too.
     */
    protected static SQLiteDatabase db;
    /**
     * Set to true when opening or copying the database throws inside getDatabase, and back to
     * false after each successful open.
     */
    public static boolean isDbCorrupted;
    public final static boolean useExternalStorage = true;

    protected String databaseName;
    Context context;
    protected String userId;
    /**
     * Numeric language id passed to getLookupSql and getCropVarietyClassTable to pick translated
     * names; the constructor sets it from the device locale.
     */
    int languageId;
    /**
     * Only getRandomString uses this generator, to build the random names of the test fixtures at
     * the end of the class.
     */
    Random rand = new Random();

    /**
     * Opens the shared database first, rebuilding it when recreate is true, and only then maps the
     * locale language code to a language id. A null userId is only logged with Log.wtf, and
     * construction continues.
     */
    public HandheldRepository(Context context, String databaseName, String userId, boolean recreate) {
        this.databaseName = databaseName;
        this.context = context;
        this.userId = userId;
        // With a null user, the queries later bind String.valueOf(getUserId()), which is the
        // four-letter text "null". They then match no real user instead of failing.
        if (this.userId == null) {
            Log.wtf(HandheldRepository.class.getName(), "HandheldRepository.USER_ID is not set!");
        }
        getDatabase(recreate);

        // 2 is the fallback: a code missing from the switch, such as "de", keeps 2, while "fr"
        // becomes 3 and "vi" becomes 11.
        languageId = 2;
        switch (Locale.getDefault().getLanguage()) {
            case "en":
                languageId = 2;
                break;
            case "fr":
                languageId = 3;
                break;
            case "hu":
                languageId = 9;
                break;
            case "my":
                languageId = 7;
                break;
            case "nl":
                languageId = 1;
                break;
            case "pl":
                languageId = 8;
                break;
            case "pt":
                languageId = 12;
                break;
            case "ru":
                languageId = 5;
                break;
            case "tr":
                languageId = 10;
                break;
            case "uk":
                languageId = 6;
                break;
            case "vi":
                languageId = 11;
                break;
        }
    }

    /**
     * Opens the existing file as it is; the version check in getDatabase can still force a
     * rebuild.
     */
    public HandheldRepository(Context context, String databaseName, String userId) {
        this(context, databaseName, userId, false);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Builds the path under the app's private files directory. databaseName may contain
     * subfolders, so the parent folder is created first, because both the asset copy and
     * openDatabase need it to exist.
     */
    protected String getFileName() {
        String fileName = context.getFilesDir().getAbsolutePath() + File.separator + databaseName;
        File dir = new File(fileName).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return fileName;
    }

    /**
     * Returns the shared connection and opens it only when needed. It deletes and recopies the
     * file when asked to, when the file is missing, or when the Version table does not match
     * DB_VERSION_CODE. It returns null when opening fails.
     */
    @Override
    public SQLiteDatabase getDatabase(boolean recreate) {
        if (recreate) {
            // Only the reference is dropped here, so the block below opens a new connection; the
            // previous object is not closed by this step.
            db = null;
        }
        // Drop a connection that has been closed in the meantime
        if (db != null && !db.isOpen()) {
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            db = null;
        }

        // Everything below runs only when no usable connection exists, so repeated calls on an
        // open database return at once.
        if (db == null) {
            try {
                String fileName = getFileName();
                File file = new File(fileName);

                if (recreate) {
                    // delete the database file and every other Handheld* file next to it (e.g. the journal)
                    try {
                        if (file.exists()) {
                            file.delete();
                        }

                        File dir = file.getParentFile();
                        // listFiles() scans the folder of the database and deletes every regular
                        // file whose name starts with Handheld, which also covers journal files
                        // belonging to a database of that name. Failures are printed and the
                        // rebuild carries on.
                        for (File dirfile : dir.listFiles()) {
                            if (dirfile.isFile() && dirfile.getName().startsWith("Handheld")) {
                                dirfile.delete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // If requested, or the file does not exist, copy the database from the assets
                boolean createDatabase = recreate || !file.exists();

                if (createDatabase || !file.exists()) {
                    // The asset is copied over the path before opening, because the open call
                    // below cannot create a missing file.
                    create();
                }
                // Flags 0 is SQLiteDatabase.OPEN_READWRITE without CREATE_IF_NECESSARY, so the
                // file must already exist; a missing file throws into the outer catch.
                db = SQLiteDatabase.openDatabase(fileName, null, 0);
                isDbCorrupted = false;
                Log.d(LOG_DATABASE, "DB opened at " + fileName);

                // Only a file that was already present gets the version check; a freshly copied
                // asset is not checked, which limits the recursive rebuild below to one level.
                if (!createDatabase) {
                    try {
                        // For example, a stored Version of 708 differs from "709", so the method
                        // calls itself with recreate true, which deletes the file, copies the
                        // asset and returns that new connection.
                        if (!DB_VERSION_CODE.equals(executeScalarAsString("SELECT Version FROM Version"))) {
                            // re-create database
                            return getDatabase(true);
                        }
                    } catch (Exception e) {
                        // A missing Version table, or any other failing read, is treated like a
                        // version mismatch and rebuilds the database.
                        e.printStackTrace();
                        return getDatabase(true);
                    }
                }

            } catch (Exception e) {
                // Any failure while copying or opening ends here: db stays null, isDbCorrupted
                // becomes true, and the null connection is returned to the caller.
                e.printStackTrace();
                Log.d(LOG_DATABASE, e.getMessage());
                isDbCorrupted = true;
            }
        }
        return db;
    }

    /**
     * Closes the connection for every instance. The next getDatabase call finds it closed, drops
     * the reference and opens a new one.
     */
    @Override
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Overwrites the database path with the bundled Handheld.sqlite asset, copied in 1 KB chunks.
     * An IOException is only printed, so a failed copy shows up later, when openDatabase throws in
     * getDatabase and isDbCorrupted is set.
     */
    protected void create() {
        try {
            String destinationFileName = getFileName();
            File dbFile = new File(destinationFileName);
            Log.v(LOG_DATABASE, "Database file " + dbFile.getAbsolutePath() + " exists: " + dbFile.exists());

            Log.d(this.getClass().getName(), "Copying database file from assets.");
            InputStream inputStream = context.getAssets().open("Handheld.sqlite");
            OutputStream outputStream = new FileOutputStream(destinationFileName);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which stops the loop; each pass writes
            // exactly the len bytes just read, so the last partial chunk is copied without
            // padding.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();
            Log.d(this.getClass().getName(), "Copied database file from assets.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the client, field, order and sample tables and the reference tables. Every statement
     * except the one for Parameter uses IF NOT EXISTS, so those leave an existing table and its
     * rows alone. Date columns default to local-time text produced by strftime.
     */
    protected void recreate() {
        // client
        executeNonQuery("CREATE TABLE IF NOT EXISTS HhClient\n" +
                "(\n" +
                "\tUniqueId TEXT NOT NULL ,\n" +
                "\tUserUniqueId TEXT NOT NULL,\n" +
                "\tFirstName TEXT NOT NULL,\n" +
                "\tLastName TEXT NOT NULL,\n" +
                "\tBirthDate TEXT NOT NULL,\n" +
                "\tPhone1 TEXT NULL,\n" +
                "\tPhone2 TEXT NULL,\n" +
                "\tEmail1 TEXT NULL,\n" +
                "\tEmail2 TEXT NULL,\n" +
                "\tAddressText TEXT NOT NULL,\n" +
                "\tCity TEXT NULL,\n" +
                "\tCountry TEXT NULL,\n" +
                "\tLanguageId TEXT NULL,\n" +
                "\tLatitude REAL NOT NULL,\n" +
                "\tLongitude REAL NOT NULL,\n" +
                "\tAltitude REAL NULL,\n" +
                "\tCreationDate TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tUpdateDate TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tCreatedBy TEXT NULL,\n" +
                "\tUpdSeq INTEGER NULL,\n" +
                "\tRowHash INTEGER,\n" +
                "\tPRIMARY KEY (UniqueId, UserUniqueId)\n" +
                ");\n");

        // field
        executeNonQuery("CREATE TABLE IF NOT EXISTS HhField\n" +
                "(\n" +
                "\tUniqueId TEXT NOT NULL PRIMARY KEY,\n" +
                "\tClientUniqueId TEXT NOT NULL,\n" +
                "\tFieldName TEXT NOT NULL,\n" +
                "\tLatitude REAL NOT NULL,\n" +
                "\tLongitude REAL NOT NULL,\n" +
                "\tAltitude REAL NULL,\n" +
                "\tFieldSize REAL NOT NULL,\n" +
                "\tFieldSizeUnit TEXT NOT NULL,\n" +
                "\tIsHomogeneous INTEGER NOT NULL,\n" +
                "\tIsIrrigated INTEGER NOT NULL,\n" +
                "\tCreationDate TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tUpdateDate TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tCreatedBy TEXT NOT NULL,\n" +
                "\tUpdSeq INTEGER NULL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");

        // order
        executeNonQuery("CREATE TABLE IF NOT EXISTS HhOrder\n" +
                "(\n" +
                "\tUniqueId TEXT NOT NULL PRIMARY KEY,\n" +
                "\tOrderTypeId INTEGER NOT NULL,\n" +
                "\tOrderStatusId INTEGER NOT NULL,\n" +
                "\tUserUniqueId TEXT NOT NULL,\n" +
                "\tClientUniqueId TEXT NOT NULL,\n" +
                "\tFieldUniqueId TEXT NULL,\n" +
                "\tCropAdvices TEXT NULL,\n" +
                "\tIsComplete INTEGER NOT NULL DEFAULT 0,\n" +
                "\tIsPaid INTEGER NOT NULL DEFAULT 0,\n" +
                "\tScanText TEXT NULL,\n" +
                "\tStandardScanText TEXT NULL,\n" +
                "\tSampleCount INT NULL,\n" +
                "\tEcValue REAL NULL,\n" +
                "\tSoilTemperature REAL NULL,\n" +
                "\tSoilHumidity REAL NULL,\n" +
                "\tProfile TEXT NULL,\n" +
                "\tMaterialType TEXT NULL,\n" +
                "\tMaterial TEXT NULL,\n" +
                "\tDescription TEXT NULL,\n" +
                "\tLimeQuestionAnswers TEXT NULL,\n" +
                "\tDeviceSerialNumber TEXT NULL,\n" +
                "\tLatitude REAL NOT NULL,\n" +
                "\tLongitude REAL NOT NULL,\n" +
                "\tAdamsResult TEXT NULL,\n" +
                "\tRResult TEXT NULL,\n" +
                "\tReportResult TEXT NULL,\n" +
                "\tCreationDate TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tUpdateDate TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tUpdSeq INTEGER NULL\n" +
                ",\tRowHash INTEGER NULL DEFAULT (0)\n" +
                ");\n");

        // sample
        executeNonQuery("CREATE TABLE IF NOT EXISTS HhSample\n" +
                "(\n" +
                "\tUniqueId TEXT NOT NULL PRIMARY KEY,\n" +
                "\tUserId TEXT NOT NULL,\n" +
                "\tOrderId TEXT NOT NULL,\n" +
                "\tSampleNo INT,\n" +
                "\tSampleScanState TEXT,\n" +
                "\tSampleType TEXT,\n" +
                "\tSensor TEXT,\n" +
                "\tInstrumentId TEXT,\n" +
                "\tScanMaterial TEXT,\n" +
                "\tSampleText TEXT,\n" +
                "\tDateCreated TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')),\n" +
                "\tLongitude REAL NOT NULL,\n" +
                "\tLatitude REAL NOT NULL,\n" +
                "\tAltitude REAL NOT NULL,\n" +
                "\tConductivity REAL,\n" +
                "\tSoilTemperature REAL,\n" +
                "\tSoilHumidity REAL,\n" +
                "\tDateUploaded TEXT\n" +
                ");\n");

        // data lookup tables
        executeNonQuery("CREATE TABLE IF NOT EXISTS City\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tAreaCode TEXT,\n" +
                "\tLatitude REAL,\n" +
                "\tLongitude REAL,\n" +
                "\tAltitude REAL,\n" +
                "\tRegionId INTEGER,\n" +
                "\tRegionName TEXT,\n" +
                "\tCountryId INTEGER,\n" +
                "\tCountryName INTEGER,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");

        // Country rows keep the server's integer Id as primary key; getCountryByCode and
        // getCountryByName look rows up by IsoCode and by Name.
        executeNonQuery("CREATE TABLE IF NOT EXISTS Country\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tIsoCode TEXT,\n" +
                "\tLatitude REAL,\n" +
                "\tLongitude REAL,\n" +
                "\tAltitude REAL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");
        // CropClass ids are referenced by CropVarietyClass.ClassId and by the Lookup rows whose
        // ViewName is 'CropClass'.
        executeNonQuery("CREATE TABLE IF NOT EXISTS CropClass\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");

        // Crop holds base names only; getCrops swaps Name for the translated Lookup value of the
        // device language.
        executeNonQuery("CREATE TABLE IF NOT EXISTS Crop\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tCode TEXT NOT NULL,\n" +
                "\tLatinName TEXT NOT NULL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");
        // Each variety belongs to one crop through CropId, which getCropVarieties filters on.
        executeNonQuery("CREATE TABLE IF NOT EXISTS CropVariety\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tCropId INTEGER NOT NULL,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");
        // Links a variety to a crop class; getCropVarietyClass and getCropVarietyClassTable join
        // it with CropVariety, Crop and CropClass.
        executeNonQuery("CREATE TABLE IF NOT EXISTS CropVarietyClass\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tVarietyId INTEGER NOT NULL,\n" +
                "\tClassId INTEGER NOT NULL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");
        // Unit rows are grouped by Type; getUnits filters on Type and getUnitTypes lists the
        // distinct Type values.
        executeNonQuery("CREATE TABLE IF NOT EXISTS Unit\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tType TEXT NOT NULL,\n" +
                "\tRowHash INTEGER\n" +
                ");\n");
        // Holds translated values keyed by view name, the row's key in that view, and a language
        // id; getLookupSql and getCropVarietyClassTable read it.
        executeNonQuery("CREATE TABLE IF NOT EXISTS Lookup\n" +
                "(\n" +
                "\tId INTEGER NOT NULL PRIMARY KEY,\n" +
                "\tViewName TEXT NOT NULL,\n" +
                "\tPKey INTEGER NOT NULL,\n" +
                "\tLanguageId INTEGER NOT NULL,\n" +
                "\tValue TEXT,\n" +
                "\tRowHash INTEGER\n" +
                ")\n");
        // Scratch table: loadKeysToCache fills it with the server's (Key, RowHash) pairs, and
        // compareRowHashes and compareViewRowHashes diff against it and then empty it again.
        executeNonQuery("CREATE TABLE IF NOT EXISTS KeyCache\n" +
                "(\n" +
                "\tKey TEXT NOT NULL,\n" +
                "\tRowHash INTEGER NOT NULL\n" +
                ");\n");
        // This statement has no IF NOT EXISTS. UNIQUE(Name, PKey) lets the same key appear under
        // several parameter names, but only once per name.
        executeNonQuery("CREATE TABLE Parameter (\n" +
                "\tId INTEGER NOT NULL,\n" +
                "\tName TEXT NOT NULL,\n" +
                "\tPKey\tTEXT NOT NULL,\n" +
                "\tParentKey\tTEXT NOT NULL,\n" +
                "\tValue\tTEXT NOT NULL,\n" +
                "\tRowHash\tINTEGER,\n" +
                "\tUNIQUE(Name, PKey)\n" +
                ");\n");
        // end data lookup tables

    }

    /**
     * Resets all three static caches, so the next plain client, order and farmer-id reads go to
     * the database again.
     */
    public static void clearCaches() {
        clearClientsCache();
        clearReportsCache();
        clearSolFarmerIdsCache();
    }

    /**
     * An empty cached list counts as no cache, so a user with no clients gets a fresh query on
     * every plain getClients call.
     */
    public static boolean haveClientsCache() {
        return allClientsDataCache != null && allClientsDataCache.isValid() && ((List) allClientsDataCache.cache).size() > 0;
    }

    public static void clearClientsCache() {
        allClientsDataCache = null;
    }

    public static void clearReportsCache() {
        allReportsDataCache = null;
    }

    public static void clearSolFarmerIdsCache() {
        allSolFarmerIdsDataCache = null;
    }

    /**
     * True only when HhClient and HhOrder both have no rows; fields, samples and feed tables are
     * not counted.
     */
    public boolean isDbEmpty() {
        return executeScalarAsInt("SELECT (SELECT COUNT(*) FROM HHCLIENT) + (SELECT COUNT(*) FROM HHORDER) ROWCOUNT") == 0;
    }

    /**
     * Counts rows whose RowHash is between -1 and 0 in the five synced tables. These are the rows
     * the unsynced filters of the read methods select, and updateHashes later replaces the value
     * with the server's hash.
     */
    public boolean isDbDirty() {
        return executeScalarAsInt("SELECT   (SELECT COUNT(*) FROM HhClient WHERE RowHash BETWEEN -1 AND 0)  + (SELECT COUNT(*) FROM HhField WHERE RowHash BETWEEN -1 AND 0) + (SELECT COUNT(*) FROM HhOrder WHERE RowHash BETWEEN -1 AND 0) + (SELECT COUNT(*) FROM HhFeedCalculation WHERE RowHash BETWEEN -1 AND 0) + (SELECT COUNT(*) FROM HhFeedAverage WHERE RowHash BETWEEN -1 AND 0) ROWCOUNT") > 0;
    }


    // Clients
    public List<ClientDto> getClients(String clientUniqueId, boolean unsyncedOnly) {
        // Scopes the listing to the repository's own user and leaves the latest and with-orders
        // filters off.
        return getClients(clientUniqueId, getUserId(), unsyncedOnly);
    }

    /**
     * Returns the five most recently created clients of the current user, newest first; the latest
     * filter bypasses the cache.
     */
    public List<ClientDto> getLatestClients() {
        return getClients(null, null, false, true);
    }

    public List<ClientDto> getClients(String clientUniqueId, String userUniqueId, boolean unsyncedOnly) {
        return getClients(clientUniqueId, userUniqueId, unsyncedOnly, false);
    }

    private List<ClientDto> getClients(String clientUniqueId, String userUniqueId, boolean unsyncedOnly, boolean latestOnly) {
        return getClients(clientUniqueId, userUniqueId, unsyncedOnly, latestOnly, false);
    }

    // Use caching for the ordinary case
    private List<ClientDto> getClients(String clientUniqueId, String userUniqueId, boolean unsyncedOnly, boolean latestOnly, boolean withOrdersOnly) {
        // Only the plain listing uses the cache. A specific id, or the unsynced, latest or
        // with-orders filter, goes to the database and leaves the cache alone.
        boolean useClientsDataCache = clientUniqueId == null && !unsyncedOnly && !latestOnly && !withOrdersOnly;
        if (useClientsDataCache && haveClientsCache())
            return (List<ClientDto>) allClientsDataCache.cache;

        // cursorRowToClientDto reads these columns by position, so this SELECT list (0 UniqueId to
        // 16 RowHash) must stay in step with it. The SbFarmId subquery takes the first field of
        // the client whose SbFarmId is not NULL, not empty and not the text 'null'. User ids are
        // lowercased on both sides before they are compared.
        String sql = "SELECT UniqueId, UserUniqueId, FirstName, LastName, BirthDate, Gender, Phone1, Email1, AddressText, Country, LanguageId, FarmerCrop, NutrecoFarmerId, SolFarmerId, (SELECT SbFarmId FROM HhField WHERE HhField.ClientUniqueId=HhClient.UniqueId AND SbFarmId IS NOT NULL AND SbFarmId!='null' AND LENGTH(SbFarmId)>0 LIMIT 1) SbFarmId, CreationDate, RowHash \n" +
                "FROM HhClient WHERE 1=1 " +
                (clientUniqueId == null || "".equals(clientUniqueId) ? "" : " AND LOWER(UniqueId)=LOWER(?) ") +
                " AND LOWER(UserUniqueId)=LOWER(?) " +
                (withOrdersOnly ? " AND EXISTS (SELECT 0 FROM HhOrder WHERE HhOrder.ClientUniqueId=HhClient.UniqueId) " : "") +
                (unsyncedOnly ? " AND RowHash BETWEEN -1 AND 0" : "") + "  " +
                (latestOnly ? " ORDER BY CreationDate DESC LIMIT 5 " : "ORDER BY lower(FirstName), lower(LastName)");
        // Bind values follow the order of the placeholders: the optional client id comes first,
        // then the user id.
        List<String> args = new ArrayList<>();
        if (clientUniqueId != null && !"".equals(clientUniqueId))
            args.add(clientUniqueId);
        // The user filter is always bound to getUserId(); a null user id becomes the text "null"
        // through String.valueOf.
        args.add(String.valueOf(getUserId()));
        long start = System.currentTimeMillis();
        List<ClientDto> result = getClientsFast(sql, args.toArray(new String[0]));
        Log.d(TAG, "getClientsFast() in " + (System.currentTimeMillis() - start) + " ms. for " + result.size() + " rows.");
        if (useClientsDataCache)
            allClientsDataCache = new DataSetCache(result);
        return result;
    }

    private List<ClientDto> getClientsFast(String sql) {
        return getClientsFast(sql, null);
    }

    /**
     * Maps the cursor directly rather than through DataTable; getClients logs how long this takes.
     * The first moveToNext moves onto row 0, and with no rows it moves past the end, so the loop
     * never runs and an empty list comes back.
     */
    private List<ClientDto> getClientsFast(String sql, String[] args) {
        Cursor cursor = getCursor(sql, args);
        cursor.moveToNext();
        // The row count is known in advance, so the list is sized once and never grows.
        List<ClientDto> clients = new ArrayList<>(cursor.getCount());
        while (!cursor.isAfterLast()) {
            clients.add(cursorRowToClientDto(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return clients;
    }

    /**
     * Positional mapping for the SELECT in getClients. Gender, the farmer id at index 13 and
     * SbFarmId are set only when their column is not NULL. SbFarmId is also skipped when it is
     * empty or the text 'null', and in those cases the DTO keeps its own default.
     */
    private ClientDto cursorRowToClientDto(Cursor cursor) {
        ClientDto client = new ClientDto();
        client.setUniqueId(cursor.getString(0));
        client.setUserUniqueId(cursor.getString(1));
        client.setFirstName(cursor.getString(2));
        client.setLastName(cursor.getString(3));
        client.setBirthDate(cursor.getString(4));
        if (!cursor.isNull(5)) client.setGender(cursor.getString(5));
        client.setPhone(cursor.getString(6));
        client.setEmail(cursor.getString(7));
        client.setAddressText(cursor.getString(8));
        client.setCountry(cursor.getString(9));
        client.setLanguageId(cursor.getInt(10));
        client.setFarmerCrop(cursor.getString(11));
        client.setNutrecoFarmerId(cursor.getString(12));
        if (!cursor.isNull(13)) client.setSolFarmerId(cursor.getString(13));
        if (!cursor.isNull(14)) {
            String sbFarmId = cursor.getString(14);
            if (!TextUtils.isEmpty(sbFarmId) && !"null".equals(sbFarmId))
                client.setSbFarmId(sbFarmId);
        }
        // createClient stores CreationDate as epoch milliseconds, which cursorToDate turns back
        // into a Date.
        client.setCreationDate(cursorToDate(cursor, 15));
        client.setRowHash(cursor.getInt(16));
        return client;
    }

    /**
     * Reads the column as epoch milliseconds. A NULL column, or a value that getLong throws on,
     * yields new Date(0), the epoch instant, so callers never get a null date.
     */
    private Date cursorToDate(Cursor cursor, int columnIndex) {
        long dateValue = 0;
        if (!(cursor.isNull(columnIndex)))
            try {
                dateValue = cursor.getLong(columnIndex);
            } catch (Exception e) {
                // ignore
            }
        return new Date(dateValue);
    }

    /**
     * Returns the current user's clients that have at least one order and a non-empty farmer id
     * from column 12. The with-orders flag turns off the cache, so removing entries below changes
     * only a fresh list and never the cached one.
     */
    public List<ClientDto> getNutrioptClientsWithOrder()
    {
        List<ClientDto> clients = getClients(null, null, false, false, true);
        for(int i = 0; i < clients.size(); ++i)
        {
            if(TextUtils.isEmpty(clients.get(i).getNutrecoFarmerId()))
            {
                clients.remove(i);
                // Stepping i back after a removal checks again the element that slid into that
                // slot. For [a, b, c] with a and b empty, i=0 removes a, i returns to 0 and
                // removes b, and then c is checked at index 0.
                --i;
            }
        }
        return clients;
    }

    /**
     * A null id returns null without a query. An empty string skips the id filter in getClients,
     * so the first of the user's clients in name order comes back.
     */
    public ClientDto getClient(String clientUniqueId) {
        if (clientUniqueId == null)
            return null;
        List<ClientDto> clients = getClients(clientUniqueId, false);
        if (clients.size() == 0)
            return null;
        else
            return clients.get(0);
    }

    /**
     * Lists the fields whose client belongs to the current user, optionally narrowed to one field
     * id and/or one client id, ordered by FieldName. Bind order is user, field, client, the same
     * order in which the optional clauses are appended.
     */
    public List<FieldDto> getFields(String fieldUniqueId, String clientUniqueId, boolean unsyncedOnly) {
        String sql = "SELECT UniqueId, ClientUniqueId, FieldName, Latitude, Longitude, Altitude, FieldSize, FieldSizeUnit, "
                + " Crop, PlantingDate, HarvestDate, CropManagementDate, TopDressingDate, CropManagementType, SbFarmId, SbFarmSize, SbProductionArea, SbCoffeeCherry, SbCoffeeGreen, Notes, Barcodes, Polygon, PolygonSize, "
                + " CreationDate, UpdateDate, CreatedBy, UpdSeq, RowHash, SbCoffeeCherryUnit, SbCoffeeGreenUnit, PriorYield, PriorYieldUnit "
                + " FROM HhField WHERE 1=1 "
                + " AND LOWER(ClientUniqueId) in (SELECT LOWER(UniqueId) FROM HhClient WHERE LOWER(UserUniqueId)=LOWER(?)) "
                + (fieldUniqueId == null || "".equals(fieldUniqueId) ? "" : " AND LOWER(UniqueId)=LOWER(?) ")
                + (clientUniqueId == null || "".equals(clientUniqueId) ? "" : " AND LOWER(ClientUniqueId)=LOWER(?) ")
                + (unsyncedOnly ? "AND RowHash BETWEEN -1 AND 0" : "")
                + " ORDER BY FieldName";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(getUserId()));
        if (fieldUniqueId != null && !"".equals(fieldUniqueId))
            args.add(fieldUniqueId);
        if (clientUniqueId != null && !"".equals(clientUniqueId))
            args.add(clientUniqueId);
        long t = System.currentTimeMillis();
        DataTable table = executeQuery(sql, args.toArray(new String[0]));
        Log.v(TAG, "getFields() in " + (System.currentTimeMillis() - t) + " ms.");

        // Columns are read by name through DataRow, so the order of the SELECT list does not
        // matter here, unlike the positional client mapping.
        List<FieldDto> result = new ArrayList<FieldDto>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);
            FieldDto field = new FieldDto();
            field.setUniqueId(row.getValue("UniqueId").asString());
            field.setClientUniqueId(row.getValue("ClientUniqueId").asString());
            field.setFieldName(row.getValue("FieldName").asString());
            field.setLatitude(row.getValue("Latitude").asDouble());
            field.setLongitude(row.getValue("Longitude").asDouble());
            field.setAltitude(row.getValue("Altitude").asDouble());
            field.setFieldSize(row.getValue("FieldSize").asDouble());
            field.setFieldSizeUnit(row.getValue("FieldSizeUnit").asString());
            field.setSbFarmId(row.getValue("SbFarmId").asString());
            field.setSbFarmSize(row.getValue("SbFarmSize").asString());
            field.setSbProductionArea(row.getValue("SbProductionArea").asDouble());
            field.setSbCoffeeCherry(row.getValue("SbCoffeeCherry").asDouble());
            field.setSbCoffeeGreen(row.getValue("SbCoffeeGreen").asDouble());
            field.setCrop(row.getValue("Crop").asString());
            field.setPlantingDate(row.getValue("PlantingDate").asString());
            field.setHarvestDate(row.getValue("HarvestDate").asString());
            field.setCropManagementDate(row.getValue("CropManagementDate").asString());
            field.setTopDressingDate(row.getValue("TopDressingDate").asString());
            field.setCropManagementType(row.getValue("CropManagementType").asString());
            field.setNotes(row.getValue("Notes").asString());
            field.setBarcodes(row.getValue("Barcodes").asString());
            field.setPolygon(row.getValue("Polygon").asString());
            field.setPolygonSize(row.getValue("PolygonSize").asDouble());
            field.setCreationDate(row.getValue("CreationDate").asDate());
            field.setUpdateDate(row.getValue("UpdateDate").asDate());
            field.setCreatedBy(row.getValue("CreatedBy").asString());
            field.setUpdSeq(row.getValue("UpdSeq").asInteger());
            field.setRowHash(row.getValue("RowHash").asInteger());
            field.setSbCoffeeCherryUnit(row.getValue("SbCoffeeCherryUnit").asString());
            field.setSbCoffeeGreenUnit(row.getValue("SbCoffeeGreenUnit").asString());
            field.setPriorYield(row.getValue("PriorYield").asDouble());
            field.setPriorYieldUnit(row.getValue("PriorYieldUnit").asString());
            result.add(field);
        }
        return result;
    }

    /**
     * A null id returns null. Like getClient, an empty id removes the field filter, and the first
     * field by name is returned.
     */
    public FieldDto getField(String fieldUniqueId) {
        if (fieldUniqueId == null)
            return null;
        List<FieldDto> fields = getFields(fieldUniqueId, null, false);
        if (fields.size() == 0)
            return null;
        else
            return fields.get(0);
    }

    // Orders
    public List<OrderDto> getIncompleteOrders() {
        // Returns the incomplete orders of every client, without scan text, payload results, or
        // client and field details.
        return getOrders(null, null, null, false, false, true, false, false);
    }

    public List<OrderDto> getLatestOrders() {
        // Returns the five newest orders with scan text and client and field summaries. The result
        // texts come back empty because no order id is given.
        return getOrders(null, null, null, false, false, false, true, true);
    }

    public List<OrderDto> getOrders(String clientUniqueId, String fieldUniqueId, String orderUniqueId, boolean unsyncedCompleteOnly, boolean pendingOnly, boolean incompleteOnly, boolean setData) {
        // Same query without the five-row limit; the latest filter stays off.
        return getOrders(clientUniqueId, fieldUniqueId, orderUniqueId, unsyncedCompleteOnly, pendingOnly, incompleteOnly, setData, false);
    }

    // Use caching for the ordinary case
    private List<OrderDto> getOrders(String clientUniqueId, String fieldUniqueId, String orderUniqueId, boolean unsyncedCompleteOnly, boolean pendingOnly, boolean incompleteOnly, boolean setData, boolean latestOnly) {

        // The result texts are only read for a single order
        final boolean setPayloadDataOnly = orderUniqueId != null;
        // Client and field summaries are joined only when data is wanted and the call is not the
        // query for unsynced complete orders.
        final boolean addClientInfo = setData && !unsyncedCompleteOnly;
        final boolean addFieldName = setData && !unsyncedCompleteOnly;

        // The cache applies only when all id filters are null and every boolean filter is off; any
        // other combination is queried fresh and does not replace the cache.
        boolean useReportsDataCache = clientUniqueId == null && fieldUniqueId == null && orderUniqueId == null && !unsyncedCompleteOnly && !pendingOnly && !incompleteOnly && !latestOnly;
        if (useReportsDataCache && allReportsDataCache != null && allReportsDataCache.isValid())
            return (List<OrderDto>) allReportsDataCache.cache;

        // A column that is turned off comes back as an empty literal under the same alias, so the
        // mapping below can read ScanText and the result columns by name either way. The client
        // join is inner, so with addClientInfo an order without a client row is left out, while
        // the field join is outer. pendingOnly keeps rows whose RowHash is not 0 and whose status
        // is neither 5 nor 18.
        String sql = "SELECT HhOrder.UniqueId, HhOrder.Id, OrderTypeId, OrderStatusId, HhOrder.UserUniqueId, HhOrder.ClientUniqueId, HhOrder.FieldUniqueId, CropAdvices, IsComplete, IsPaid, SampleCount, EcValue, SoilTemperature, SoilHumidity, DeviceSerialNumber, ReportLink, HhOrder.Latitude, HhOrder.Longitude, Barcode, ProductKeyId, "
                + (setData ? "ScanText, " : "'' ScanText, ")
                + (setPayloadDataOnly ? "AdamsResult, RResult, ReportResult, " : "'' AdamsResult, '' RResult, '' ReportResult, ")
                + (addClientInfo ? "HhClient.FirstName, HhClient.LastName, HhClient.City, HhClient.Country, " : "")
                + (addFieldName ? "HhField.FieldName, HhField.FieldSize, HhField.FieldSizeUnit, " : "")
                + "Profile, p1.Value ProfileText, MaterialType, Material, p2.Value MaterialText, Description, LimeQuestionAnswers, HhOrder.CreationDate, HhOrder.UpdateDate, HhOrder.UpdSeq, HhOrder.RowHash "
                + " FROM HhOrder "
                + (addClientInfo ? "JOIN HhClient on HhClient.UniqueId=HhOrder.ClientUniqueId " : "")
                + (addFieldName ? "LEFT JOIN HhField on HhField.UniqueId=HhOrder.FieldUniqueId " : "")
                + "LEFT JOIN Parameter p1 on HhOrder.Profile=p1.PKey LEFT JOIN Parameter p2 on HhOrder.Material=p2.PKey "
                + "WHERE 1=1"
                + (clientUniqueId == null ? "" : " AND HhOrder.ClientUniqueId=?")
                + (fieldUniqueId == null ? "" : " AND HhOrder.FieldUniqueId=?")
                + (unsyncedCompleteOnly ? " AND HhOrder.RowHash BETWEEN -1 AND 0 AND IsComplete=1 " : "")
                + (orderUniqueId == null ? "" : " AND HhOrder.UniqueId=?")
                + (pendingOnly ? " AND HhOrder.RowHash!=0 AND OrderStatusId!=5 AND OrderStatusId!=18" : "")
                + (incompleteOnly ? " AND IsComplete=0 " : "")
                + " ORDER BY HhOrder.CreationDate DESC "
                + (latestOnly ? " LIMIT 5 " : "");
        Log.v(TAG, sql);

        // Bind order is client, field, order, matching where their clauses sit in the SQL; the
        // unsynced, pending and incomplete filters add no placeholders.
        List<String> args = new ArrayList<>();
        if (clientUniqueId != null)
            args.add(clientUniqueId);
        if (fieldUniqueId != null)
            args.add(fieldUniqueId);
        if (orderUniqueId != null)
            args.add(orderUniqueId);

        long t = System.currentTimeMillis();
        DataTable table = executeQuery(sql, args.toArray(new String[0]));
        Log.v(TAG, "getOrders() in " + (System.currentTimeMillis() - t) + " ms.");

        t = System.currentTimeMillis();
        List<OrderDto> result = new ArrayList<>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);

            OrderDto order = new OrderDto();
            order.setUniqueId(row.getValue("UniqueId").asString());
            order.setId(row.getValue("Id").asInteger());
            order.setOrderTypeId(row.getValue("OrderTypeId").asInteger());
            order.setOrderStatusId(row.getValue("OrderStatusId").asInteger());
            order.setUserUniqueId(row.getValue("UserUniqueId").asString());
            order.setClientUniqueId(row.getValue("ClientUniqueId").asString());
            order.setFieldUniqueId(row.getValue("FieldUniqueId").asString());
            // The parser receives whether OrderTypeId equals OrderDto.ORDER_TYPE_LEAFSPOT, because
            // the stored advice text is parsed differently for that type.
            order.setCropAdvicesFromString(row.getValue("CropAdvices").asString(), order.getOrderTypeId() == OrderDto.ORDER_TYPE_LEAFSPOT);

            order.setProfile(row.getValue("Profile").asString());
            order.setMaterialType(row.getValue("MaterialType").asString());
            order.setMaterial(row.getValue("Material").asString());
            order.setProfileText(row.getValue("ProfileText").asString());
            order.setMaterialText(row.getValue("MaterialText").asString());
            order.setDescription(row.getValue("Description").asString());
            order.setLimeQuestionAnswers(row.getValue("LimeQuestionAnswers").asString());

            // Flags are stored as integers and only 1 maps to true; any other stored value maps to
            // false.
            order.setIsComplete(row.getValue("IsComplete").asInteger() == 1);
            order.setIsPaid(row.getValue("IsPaid").asInteger() == 1);

            order.setSampleCount(row.getValue("SampleCount").asInteger());
            // These columns are REAL in SQLite and are narrowed to float for the DTO.
            order.setEcValue((float) row.getValue("EcValue").asDouble());
            order.setSoilTemperature((float) row.getValue("SoilTemperature").asDouble());
            order.setSoilHumidity((float) row.getValue("SoilHumidity").asDouble());

            order.setDeviceSerialNumber(row.getValue("DeviceSerialNumber").asString());
            order.setReportLink(row.getValue("ReportLink").asString());
            order.setLatitude(row.getValue("Latitude").asDouble());
            order.setLongitude(row.getValue("Longitude").asDouble());
            order.setBarcode(row.getValue("Barcode").asString());
            order.setProductKeyId(row.getValue("ProductKeyId").asInteger());

            // Without setData these columns are not copied, so the DTO keeps its own defaults
            // rather than the empty literals selected above.
            if (setData) {
                order.setScanText(row.getValue("ScanText").asString());
                order.setAdamsResult(row.getValue("AdamsResult").asString());
                order.setrResult(row.getValue("RResult").asString());
                order.setReportResult(row.getValue("ReportResult").asString());
            }

            if (addClientInfo) {
                // Builds a partial ClientDto that holds only the id, the two names and the
                // country, enough for list display.
                ClientDto client = new ClientDto();
                client.setUniqueId(order.getClientUniqueId());
                client.setFirstName(row.getValue("FirstName").asString());
                client.setLastName(row.getValue("LastName").asString());
                client.setCountry(row.getValue("Country").asString());
                order.setClientDto(client);
            }

            if (addFieldName) {
                // A partial FieldDto holding the id, name, size and unit. When the order has no
                // field, the outer join leaves these values null.
                FieldDto field = new FieldDto();
                field.setUniqueId(order.getFieldUniqueId());
                field.setFieldName(row.getValue("FieldName").asString());
                field.setFieldSize(row.getValue("FieldSize").asDouble());
                field.setFieldSizeUnit(row.getValue("FieldSizeUnit").asString());
                order.setFieldDto(field);
            }

            order.setCreationDate(row.getValue("CreationDate").asDate());
            order.setUpdSeq(row.getValue("UpdSeq").asInteger());
            order.setRowHash(row.getValue("RowHash").asInteger());

            result.add(order);
        }

        Log.d(TAG, "getorders dto list created in " + (System.currentTimeMillis() - t) + " ms.");
        // Stores the same list object that is returned, so it becomes shared with later plain
        // calls.
        if (useReportsDataCache)
            allReportsDataCache = new DataSetCache(result);

        return result;
    }

    /**
     * Loads one order with scan text, result texts, and joined client and field summaries. A null
     * id returns null, and an unknown id gives an empty list, so null as well.
     */
    public OrderDto getOrder(String orderUniqueId) {
        if (orderUniqueId == null)
            return null;
        List<OrderDto> orders = getOrders(null, null, orderUniqueId, false, false, false, true);
        if (orders.size() > 0)
            return orders.get(0);
        else
            return null;
    }

    /**
     * Reads only the report text of one order, without building a DTO. It returns null when no row
     * has that id.
     */
    public String getOrderReportResult(String orderUniqueId) {
        DataTable table = executeQuery("SELECT ReportResult FROM HhOrder WHERE UniqueId=?", orderUniqueId);
        if (table.getRowCount() == 0)
            return null;
        return table.getRowList().get(0).getValueAt(0).asString();
    }

    // Feed Calculations and Averages
    public List<FeedCalculationDto> getFeedCalculations(String clientUniqueId, String feedCalculationUniqueId, boolean unsyncedOnly, boolean noResultOnly) {
        // Lists feed calculations newest first, optionally narrowed to a client and/or a
        // calculation id (case-insensitive), to unsynced rows, or to rows without a result.
        // ClientName joins first and last name with a space, and SQLite's || gives NULL when
        // either part is NULL.
        String sql = "SELECT UniqueId, Id, ClientUniqueId, Materials, Result, SpeciesGroup, Species, CreationDate, UpdateDate, RowHash, " +
                "(SELECT FirstName || ' ' || LastName FROM HhClient WHERE HhClient.UniqueId=ClientUniqueId) ClientName " +
                "FROM HhFeedCalculation " +
                "WHERE 1=1 " +
                (clientUniqueId == null ? "" : "AND LOWER(ClientUniqueId)=LOWER(?) ") +
                (feedCalculationUniqueId == null ? "" : "AND LOWER(UniqueId)=LOWER(?) ") +
                (unsyncedOnly ? "AND RowHash BETWEEN -1 AND 0 " : "") +
                (noResultOnly ? "AND (Result IS NULL OR RESULT='') " : "") +
                " ORDER BY CreationDate DESC";
        // Bind order is client id, then calculation id, matching the order of the two optional
        // clauses above.
        List<String> args = new ArrayList<>();
        if (clientUniqueId != null)
            args.add(clientUniqueId);
        if (feedCalculationUniqueId != null)
            args.add(feedCalculationUniqueId);
        DataTable table = executeQuery(sql, args.toArray(new String[0]));

        List<FeedCalculationDto> result = new ArrayList<>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);

            FeedCalculationDto feedCalc = new FeedCalculationDto();
            feedCalc.setUniqueId(row.getValue("UniqueId").asString());
            feedCalc.setId(row.getValue("Id").asInteger());
            feedCalc.setClientId(row.getValue("ClientUniqueId").asString());
            feedCalc.setMaterials(row.getValue("Materials").asString());
            feedCalc.setResult(row.getValue("Result").asString());
            feedCalc.setSpeciesGroup(row.getValue("SpeciesGroup").asString());
            feedCalc.setSpecies(row.getValue("Species").asString());
            feedCalc.setClientName(row.getValue("ClientName").asString());
            feedCalc.setCreationDate(row.getValue("CreationDate").asDate());
            feedCalc.setRowHash(row.getValue("RowHash").asInteger());
            result.add(feedCalc);
        }
        return result;
    }

    public List<FeedAverageDto> getFeedAverages(String feedAverageUniqueId, String calculationUniqueId, boolean unsyncedOnly) {
        // MaterialValue is the Parameter value whose PKey equals the Material column, or empty
        // text when nothing matches. If several Parameter rows share that key, the scalar subquery
        // uses whichever row SQLite returns first.
        String sql = "SELECT UniqueId, Id, CalculationId, Material, Weight, Unit, OrderIdList, CreationDate, UpdateDate, RowHash, "
                + " COALESCE((SELECT Value FROM Parameter WHERE PKey=Material), '') MaterialValue FROM HhFeedAverage WHERE 1=1 "
                + (feedAverageUniqueId == null ? "" : "AND LOWER(UniqueId)=LOWER(?) ")
                + (calculationUniqueId == null ? "" : "AND LOWER(CalculationId)=LOWER(?) ")
                + (unsyncedOnly ? "AND RowHash BETWEEN -1 AND 0" : "") + " ORDER BY CreationDate DESC";
        List<String> args = new ArrayList<>();
        if (feedAverageUniqueId != null)
            args.add(feedAverageUniqueId);
        if (calculationUniqueId != null)
            args.add(calculationUniqueId);
        DataTable table = executeQuery(sql, args.toArray(new String[0]));

        List<FeedAverageDto> result = new ArrayList<>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);

            FeedAverageDto feedAverage = new FeedAverageDto();
            feedAverage.setUniqueId(row.getValue("UniqueId").asString());
            feedAverage.setId(row.getValue("Id").asInteger());
            feedAverage.setCalculationId(row.getValue("CalculationId").asString());
            feedAverage.setMaterial(row.getValue("Material").asString());
            feedAverage.setMaterialValue(row.getValue("MaterialValue").asString());
            feedAverage.setWeight(row.getValue("Weight").asDouble());
            feedAverage.setUnit(row.getValue("Unit").asString());
            feedAverage.setOrderIdListStr(row.getValue("OrderIdList").asString());
            feedAverage.setCreationDate(row.getValue("CreationDate").asDate());
            feedAverage.setRowHash(row.getValue("RowHash").asInteger());
            result.add(feedAverage);
        }
        return result;
    }

    // Feed List for Materials
    public List<ParameterDto> getClientMaterialList(String clientUniqueId) {
        // Lists the distinct materials used by the client's orders with OrderStatusId 5, sorted by
        // display value. The LEFT JOIN keeps a material that has no Parameter row, and that
        // material shows up as an entry whose fields are all null.
        DataTable table = executeQuery("SELECT DISTINCT Parameter.PKey, " +
                "Parameter.Value, Parameter.Name, Parameter.ParentKey FROM HhOrder LEFT JOIN Parameter on Parameter.PKey=Material "
                + "WHERE OrderStatusId=5 AND ClientUniqueId=? " +
                "ORDER BY Parameter.Value", clientUniqueId);

        List<ParameterDto> result = new ArrayList<ParameterDto>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);
            result.add(new ParameterDto(row.getValue("Name").asString(), row.getValue("PKey").asString(), row.getValue("ParentKey").asString(), row.getValue("Value").asString()));
        }

        return result;
    }

    public List<OrderDto> getOrdersByMaterial(String clientUniqueId, String materialValue) {
        // Returns the client's orders with status 5 and the given material key, newest first. Each
        // order carries only feed fields plus display texts taken from Parameter.
        DataTable table = executeQuery("SELECT HhOrder.UniqueId, HhOrder.Id, Profile, MaterialType, Material, Description, HhOrder.CreationDate, p1.Value ProfileText, p2.Value MaterialText " +
                "FROM HhOrder " +
                "LEFT JOIN Parameter p1 on HhOrder.Profile=p1.PKey " +
                "LEFT JOIN Parameter p2 on HhOrder.Material=p2.PKey " +
                "WHERE OrderStatusId=5 AND ClientUniqueId=? AND Material=? ORDER BY CreationDate DESC", clientUniqueId, materialValue);

        List<OrderDto> result = new ArrayList<OrderDto>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);

            OrderDto order = new OrderDto();
            order.setUniqueId(row.getValue("UniqueId").asString());
            order.setId(row.getValue("Id").asInteger());
            order.setProfile(row.getValue("Profile").asString());
            order.setMaterial(row.getValue("Material").asString());
            order.setMaterialType(row.getValue("MaterialType").asString());
            order.setProfileText(row.getValue("ProfileText").asString());
            order.setMaterialText(row.getValue("MaterialText").asString());
            order.setDescription(row.getValue("Description").asString());
            order.setCreationDate(row.getValue("CreationDate").asDate());

            result.add(order);
        }

        return result;
    }

    public int getPendingOrderCount() {
        // Adds the orders whose status is outside the listed set to the feed calculations that
        // have no result yet, so the caller gets a single combined number.
        return executeScalarAsInt("SELECT (SELECT COUNT(*) FROM HhOrder WHERE OrderStatusId NOT IN (5, 7, 9, 12, 13, 14, 18, 19)) + (SELECT COUNT(*) FROM HhFeedCalculation WHERE Result IS NULL OR RESULT='')");
    }

    public List<OrderDto> getNoncompleteOrders() {
        // Uses the pending filter with data: orders whose RowHash is not 0 and whose status is
        // neither 5 nor 18.
        return getOrders(null, null, null, false, true, false, true);
    }

    // Delete
    public int deleteClient(String clientUniqueId) {
        // The row is deleted only when its RowHash is exactly 0 and no field points at the client;
        // otherwise the statement matches nothing. The client cache is dropped in either case.
        int result = executeNonQuery("DELETE FROM HhClient WHERE UniqueId=? AND RowHash=0 AND NOT EXISTS (SELECT * FROM HhField WHERE ClientUniqueId=?)", clientUniqueId, clientUniqueId);
        clearClientsCache();
        return result;
    }

    public int deleteField(String fieldUniqueId) {
        // A field is deleted only when its RowHash is 0 and no order points at it, so fields in
        // use by orders stay.
        return executeNonQuery("DELETE FROM HhField WHERE UniqueId=? AND RowHash=0 AND NOT EXISTS (SELECT * FROM HhOrder WHERE FieldUniqueId=?)", fieldUniqueId, fieldUniqueId);
    }

    public int deleteOrder(String orderUniqueId) {
        // An order is deleted only when its RowHash is 0. The order cache is then cleared so plain
        // listings no longer show the order.
        int result = executeNonQuery("DELETE FROM HhOrder WHERE UniqueId=? AND RowHash=0", orderUniqueId);
        clearReportsCache();
        return result;
    }

    // Create
    public String createClient(ClientDto client) {
        if (client.getUniqueId() == null || "".equals(client.getUniqueId()))
            client.setUniqueId(UUID.randomUUID().toString());
        if(TextUtils.isEmpty(client.getUserUniqueId()) && !TextUtils.isEmpty(getUserId()))
            client.setUserUniqueId(getUserId());

        executeNonQuery("INSERT INTO HhClient (UniqueId, UserUniqueId, FirstName, LastName, BirthDate, Gender, " +
                        "Phone1, Email1, AddressText, Country, LanguageId, Latitude, Longitude, Altitude, County, Constituency, Ward, LocationCode, " +
                        "FarmerCrop, NutrecoFarmerId, SolFarmerId, CreationDate, UpdateDate, CreatedBy, UpdSeq, RowHash) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                client.getUniqueId(), client.getUserUniqueId(), client.getFirstName(), client.getLastName(), client.getBirthDate(), client.getGender(), client.getPhone(),
                client.getEmail(), client.getAddressText(), client.getCountry(), client.getLanguageId(), client.getLatitude(), client.getLongitude(), client.getAltitude(),
                client.getCounty(), client.getConstituency(), client.getWard(), client.getLocationCode(), client.getFarmerCrop(), client.getNutrecoFarmerId(), client.getSolFarmerId(),
                client.getCreationDate().getTime(), client.getUpdateDate().getTime(), client.getUserUniqueId(), client.getUpdSeq(), client.getRowHash());
        // Dropping the cache makes the next plain getClients call read the new row.
        clearClientsCache();
        return client.getUniqueId();
    }

    /**
     * Assigns a UUID when the id is null or empty. CreatedBy is always the repository user rather
     * than a DTO value. Longitude comes before Latitude in both the column list and the arguments,
     * so the two lists must change together.
     */
    public String createField(FieldDto field) {
        if (field.getUniqueId() == null || "".equals(field.getUniqueId()))
            field.setUniqueId(UUID.randomUUID().toString());
        executeNonQuery("INSERT INTO HhField (UniqueId, ClientUniqueId, FieldName, Longitude, Latitude, Altitude, FieldSize, FieldSizeUnit, Crop, PlantingDate, HarvestDate, " +
                        "CropManagementDate, TopDressingDate, CropManagementType, Notes, Barcodes, Polygon, PolygonSize, CreationDate, UpdateDate, CreatedBy, UpdSeq, RowHash, SbFarmId, SbFarmSize, SbProductionArea, SbCoffeeCherry, SbCoffeeGreen, SbCoffeeCherryUnit, SbCoffeeGreenUnit, PriorYield, PriorYieldUnit " +
                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                field.getUniqueId(), field.getClientUniqueId(), field.getFieldName(), field.getLongitude(), field.getLatitude(), field.getAltitude(), field.getFieldSize(), field.getFieldSizeUnit(),
                field.getCrop(), field.getPlantingDate(), field.getHarvestDate(),
                field.getCropManagementDate(), field.getTopDressingDate(), field.getCropManagementType(), field.getNotes(), field.getBarcodes(), field.getPolygon(), field.getPolygonSize(),
                field.getCreationDate().getTime(), field.getUpdateDate().getTime(), getUserId(), field.getUpdSeq(), field.getRowHash(), field.getSbFarmId(), field.getSbFarmSize(), field.getSbProductionArea(), field.getSbCoffeeCherry(), field.getSbCoffeeGreen(), field.getSbCoffeeCherryUnit(), field.getSbCoffeeGreenUnit(), field.getPriorYield(), field.getPriorYieldUnit());
        return field.getUniqueId();
    }

    public String createOrder(OrderDto order) {
        // Fills in a UUID and the current time when they are missing, applies the Unhandled status
        // rule, and then inserts 32 values in the order of getOrderInsertStringBase. ScanText is
        // not part of the insert; updateOrder or completeOrder writes it. UpdateDate must be
        // non-null.
        String sqlString = getOrderInsertStringBase();
        if (order.getUniqueId() == null || "".equals(order.getUniqueId()))
            order.setUniqueId(UUID.randomUUID().toString());
        if (order.getCreationDate() == null)
            order.setCreationDate(new Date());

        // Runs before the insert, so a report that starts with "Unhandled" is stored straight away
        // with the error status.
        checkOrderReportContent(order);

        executeNonQuery(sqlString, order.getUniqueId(), order.getId(), order.getOrderTypeId(), order.getOrderStatusId(), order.getUserUniqueId(), order.getClientUniqueId(), order.getFieldUniqueId(),
                order.getCropAdvicesAsString(), order.isComplete(), order.isPaid(), order.getSampleCount(), order.getEcValue(), order.getSoilTemperature(), order.getSoilHumidity(),
                order.getDeviceSerialNumber(), order.getProfile(), order.getMaterialType(), order.getMaterial(), order.getDescription(), order.getLimeQuestionAnswers(),
                order.getLatitude(), order.getLongitude(), order.getBarcode(), order.getProductKeyId(),
                order.getAdamsResult(), order.getrResult(), order.getReportResult(), order.getReportLink(), order.getCreationDate().getTime(), order.getUpdateDate().getTime(), order.getUpdSeq(), order.getRowHash());
        clearReportsCache();
        return order.getUniqueId();
    }

    /**
     * Changes only the DTO, so it has to run before the row is written. Because of trim(), leading
     * spaces before "Unhandled" still match, and an empty or null report never changes the status.
     */
    protected void checkOrderReportContent(OrderDto order) {
        // A finished order whose report starts with "Unhandled" is moved to status 18
        if (order.getOrderStatusId() == OrderDto.ORDER_STATUS_REPORTED && !TextUtils.isEmpty(order.getReportResult()) && order.getReportResult().trim().startsWith("Unhandled"))
            order.setOrderStatusId(OrderDto.ORDER_STATUS_ERROR);
    }


    /**
     * Assigns every sample whose OrderId is NULL or empty to the given order, whoever created the
     * sample.
     */
    public void moveUnboundSamplesToOrder(String orderUniqueId) {
        executeNonQuery("UPDATE HhSample SET OrderId=? WHERE (OrderId IS NULL OR OrderId='')", orderUniqueId);
    }

    /**
     * Applies the same id and user defaulting as createClient. Id is stored as 0 on insert, and
     * updateFeedCalculation later writes the DTO's Id.
     */
    public String createFeedCalculation(FeedCalculationDto feedCalculation) {
        if (feedCalculation.getUniqueId() == null || "".equals(feedCalculation.getUniqueId()))
            feedCalculation.setUniqueId(UUID.randomUUID().toString());
        if(TextUtils.isEmpty(feedCalculation.getUserUniqueId()) && !TextUtils.isEmpty(getUserId()))
            feedCalculation.setUserUniqueId(getUserId());

        executeNonQuery("INSERT INTO HhFeedCalculation " +
                        "(UniqueId, Id, UserUniqueId, ClientUniqueId, " +
                        "Result, SpeciesGroup, Species, " +
                        "Materials, CreationDate, RowHash) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                feedCalculation.getUniqueId(), 0, feedCalculation.getUserUniqueId(), feedCalculation.getClientId(),
                feedCalculation.getResult(), feedCalculation.getSpeciesGroup(), feedCalculation.getSpecies(), feedCalculation.getMaterials(), feedCalculation.getCreationDate().getTime(),
                feedCalculation.getRowHash());
        return feedCalculation.getUniqueId();
    }

    /**
     * Assigns a UUID when the id is missing and stores Id as 0. OrderIdList is written from the
     * DTO's string form, getOrderIdListStr.
     */
    public String createFeedAverage(FeedAverageDto feedAverage) {
        if (feedAverage.getUniqueId() == null || "".equals(feedAverage.getUniqueId()))
            feedAverage.setUniqueId(UUID.randomUUID().toString());
        executeNonQuery("INSERT INTO HhFeedAverage "
                        + "(UniqueId, Id, CalculationId, Material, Weight, Unit, OrderIdList, CreationDate, RowHash) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                feedAverage.getUniqueId(), 0, feedAverage.getCalculationId(), feedAverage.getMaterial(), feedAverage.getWeight(), feedAverage.getUnit(),
                feedAverage.getOrderIdListStr(), feedAverage.getCreationDate().getTime(), feedAverage.getRowHash());
        return feedAverage.getUniqueId();
    }

    /**
     * Reference rows keep the server's integer id, so no id is generated here and the DTO's id is
     * returned unchanged; the other create methods for reference tables behave the same way.
     */
    public int createCrop(CropDto crop) {
        executeNonQuery("INSERT INTO Crop (Id, Name, Code, LatinName, RowHash) VALUES (?, ?, ?, ?, ?)",
                crop.getCropId(), crop.getName(), crop.getCode(), crop.getLatinName(), crop.getRowHash());
        return crop.getCropId();

    }

    public int createCropVariety(CropVarietyDto cropVariety) {
        executeNonQuery("INSERT INTO CropVariety (Id, CropId, Name, RowHash) VALUES (?, ?, ?, ?)",
                cropVariety.getVarietyId(), cropVariety.getCropId(), cropVariety.getName(), cropVariety.getRowHash());
        return cropVariety.getVarietyId();
    }

    public int createCropVarietyClass(CropVarietyClassDto cropVarietyClass) {
        executeNonQuery("INSERT INTO CropVarietyClass (Id, VarietyId, ClassId, RowHash) VALUES (?, ?, ?, ?)",
                cropVarietyClass.getId(), cropVarietyClass.getVarietyId(), cropVarietyClass.getClassId(), cropVarietyClass.getRowHash());
        return cropVarietyClass.getId();
    }

    public int createCropClass(CropClassDto cropClass) {
        executeNonQuery("INSERT INTO CropClass (Id, Name, RowHash) VALUES (?, ?, ?)",
                cropClass.getClassId(), cropClass.getName(), cropClass.getRowHash());
        return cropClass.getClassId();
    }

    public int createUnit(UnitDto unit) {
        executeNonQuery("INSERT INTO Unit (Id, Name, Type, RowHash) VALUES (?, ?, ?, ?)",
                unit.getUnitId(), unit.getName(), unit.getType(), unit.getRowHash());
        return unit.getUnitId();
    }

    public int createCropGiftCount(CropGiftCountDto cropGiftCount) {
        // CropGiftCount rows tie a gift count to a region and a crop-variety-class id;
        // getCropGiftCounts reads the maximum for one class.
        executeNonQuery("INSERT INTO CropGiftCount (Id, RegionId, CropVarietyClassId, GiftCount, RowHash) VALUES (?, ?, ?, ?, ?)",
                cropGiftCount.getCropGiftCountId(), cropGiftCount.getRegionId(), cropGiftCount.getCropVarietyClassId(), cropGiftCount.getGiftCount(), cropGiftCount.getRowHash());
        return cropGiftCount.getCropGiftCountId();
    }

    public int createFertilizer(FertilizerDto fertilizer) {
        executeNonQuery("INSERT INTO Fertilizer (Id, ProductId, ProductName, RegionId, RowHash) VALUES (?, ?, ?, ?, ?)",
                fertilizer.getFertilizerId(), fertilizer.getProductId(), fertilizer.getProductName(), fertilizer.getRegionId(), fertilizer.getRowHash());
        return fertilizer.getFertilizerId();
    }

    public int createLookup(LookupDto lookup) {
        executeNonQuery("INSERT INTO Lookup (Id, ViewName, PKey, LanguageId, Value, RowHash) VALUES (?, ?, ?, ?, ?, ?)",
                lookup.getLookupId(), lookup.getViewName(), lookup.getpKey(), lookup.getLanguageId(), lookup.getValue(), lookup.getRowHash());
        return lookup.getLookupId();
    }

    public int createCountry(CountryDto country) {
        executeNonQuery("INSERT INTO Country (Id, Name, IsoCode, Latitude, Longitude, Altitude, RowHash) VALUES (?, ?, ?, ?, ?, ?, ?)",
                country.getCountryId(), country.getCountryName(), country.getIsoCode(), country.getLatitude(), country.getLongitude(), country.getAltitude(), country.getRowHash());
        return country.getCountryId();
    }

    /**
     * Uses ContentValues and executeInsert instead of a positional statement, so the keys must
     * match City's column names.
     */
    public int createCity(CityDto city) {
        ContentValues values = new ContentValues();
        values.put("Id", city.getCityId());
        values.put("Name", city.getCityName());
        values.put("AreaCode", city.getAreaCode());
        values.put("Latitude", city.getLatitude());
        values.put("Longitude", city.getLongitude());
        values.put("Altitude", city.getAltitude());
        values.put("RegionId", city.getRegionId());
        values.put("RegionName", city.getRegionName());
        values.put("CountryId", city.getCountryId());
        values.put("CountryName", city.getCountryName());
        values.put("RowHash", city.getRowHash());
        executeInsert("City", values);

        return city.getCityId();
    }

    /**
     * Returns 1 whatever the row's id is. Because of UNIQUE(Name, PKey), a second row with the
     * same name and key conflicts with the first.
     */
    public int createParameter(ParameterDto parameter) {
        ContentValues values = new ContentValues();
        values.put("Id", parameter.getId());
        values.put("Name", parameter.getName());
        values.put("PKey", parameter.getpKey());
        values.put("ParentKey", parameter.getParentKey());
        values.put("Value", parameter.getValue());
        values.put("RowHash", parameter.getRowHash());
        executeInsert("Parameter", values);

        return 1;
    }

    /**
     * ProfileKey and MaterialKey pair a profile with a material; getMaterialTypeList and
     * getMaterialList join on them.
     */
    public int createParameterMap(ParameterMapDto parameterMap) {
        ContentValues values = new ContentValues();
        values.put("Id", parameterMap.getId());
        values.put("Profile", parameterMap.getProfile());
        values.put("Material", parameterMap.getMaterial());
        values.put("ProfileKey", parameterMap.getProfileKey());
        values.put("MaterialKey", parameterMap.getMaterialKey());
        values.put("RowHash", parameterMap.getRowHash());
        executeInsert("ParameterMap", values);

        return 1;
    }

    /**
     * Clears the farmer-id cache so that the next getSolFarmers call includes the new row.
     */
    public int createSolFarmer(SolFarmerDto solFarmer) {
        ContentValues values = new ContentValues();
        values.put("Id", solFarmer.getId());
        values.put("FarmerId", solFarmer.getFarmerId());
        values.put("RowHash", solFarmer.getRowHash());
        executeInsert("SolFarmers", values);

        clearSolFarmerIdsCache();
        return 1;
    }

    // Update
    public void updateClient(ClientDto client) {
        // Overwrites every listed column of the row with this UniqueId. CreationDate is left
        // unchanged, UpdateDate is written as epoch milliseconds, and RowHash takes the DTO's
        // value, so a client-side edit marks the row unsynced only if the DTO already carries such
        // a hash.
        executeNonQuery("UPDATE HhClient SET UserUniqueId=?, FirstName=?, LastName=?, BirthDate=?, Gender=?, Phone1=?, Email1=?, AddressText=?, Country=?, LanguageId=?, County=?, Constituency=?, Ward=?, LocationCode=?, FarmerCrop=?, NutrecoFarmerId=?, SolFarmerId=?, Latitude=?, Longitude=?, Altitude=?, UpdateDate=?, CreatedBy=?, UpdSeq=?, RowHash=? WHERE UniqueId=?",
                client.getUserUniqueId(), client.getFirstName(), client.getLastName(), client.getBirthDate(), client.getGender(), client.getPhone(), client.getEmail(), client.getAddressText(), client.getCountry(), client.getLanguageId(), client.getCounty(), client.getConstituency(), client.getWard(), client.getLocationCode(), client.getFarmerCrop(), client.getNutrecoFarmerId(), client.getSolFarmerId(), client.getLatitude(), client.getLongitude(), client.getAltitude(),
                client.getUpdateDate().getTime(), client.getCreatedBy(), client.getUpdSeq(), client.getRowHash(), client.getUniqueId());
        // Dropping the cache makes later plain getClients calls see the edited names and ordering.
        clearClientsCache();
    }

    public void updateField(FieldDto field) {
        // Replaces every listed column by UniqueId and keeps CreationDate. CreatedBy comes from
        // the DTO here, unlike createField, which always uses the repository user.
        executeNonQuery("UPDATE HhField SET ClientUniqueId=?, FieldName=?, Longitude=?, Latitude=?, Altitude=?, FieldSize=?, FieldSizeUnit=?, Crop=?, PlantingDate=?, HarvestDate=?, "
                        + "CropManagementDate=?, TopDressingDate=?, CropManagementType=?, Notes=?, Barcodes=?, Polygon=?, PolygonSize=?, UpdateDate=?, CreatedBy=?, UpdSeq=?, RowHash=?, SbFarmId=?, SbFarmSize=?, SbProductionArea=?, SbCoffeeCherry=?, SbCoffeeGreen=?, SbCoffeeCherryUnit=?, SbCoffeeGreenUnit=?, PriorYield=?, PriorYieldUnit=?   WHERE UniqueId=?",
                field.getClientUniqueId(), field.getFieldName(), field.getLongitude(), field.getLatitude(), field.getAltitude(), field.getFieldSize(), field.getFieldSizeUnit(), field.getCrop(), field.getPlantingDate(), field.getHarvestDate(),
                field.getCropManagementDate(), field.getTopDressingDate(), field.getCropManagementType(), field.getNotes(), field.getBarcodes(), field.getPolygon(), field.getPolygonSize(), field.getUpdateDate().getTime(), field.getCreatedBy(), field.getUpdSeq(), field.getRowHash(), field.getSbFarmId(), field.getSbFarmSize(), field.getSbProductionArea(), field.getSbCoffeeCherry(), field.getSbCoffeeGreen(), field.getSbCoffeeCherryUnit(), field.getSbCoffeeGreenUnit(), field.getPriorYield(), field.getPriorYieldUnit(), field.getUniqueId());
    }

    public void updateOrder(OrderDto order) {
        // Applies the Unhandled status rule, then writes 31 values plus the UniqueId in the order
        // of getOrderUpdateStringBase. Unlike the insert, this also writes ScanText, and it never
        // changes CreationDate.
        String sqlString = getOrderUpdateStringBase();
        checkOrderReportContent(order);
        executeNonQuery(sqlString, order.getId(), order.getOrderTypeId(), order.getOrderStatusId(),
                order.getUserUniqueId(), order.getClientUniqueId(), order.getFieldUniqueId(), order.getCropAdvicesAsString(),
                order.isComplete(), order.isPaid(), order.getScanText(), order.getSampleCount(), order.getEcValue(), order.getSoilTemperature(), order.getSoilHumidity(),
                order.getDeviceSerialNumber(), order.getProfile(), order.getMaterialType(), order.getMaterial(), order.getDescription(), order.getLimeQuestionAnswers(),
                order.getLatitude(), order.getLongitude(), order.getBarcode(), order.getProductKeyId(),
                order.getAdamsResult(), order.getrResult(), order.getReportResult(), order.getReportLink(), order.getUpdSeq(), order.getUpdateDate().getTime(), order.getRowHash(), order.getUniqueId());
        clearReportsCache();
    }

    public void updateOrderStatus(OrderStatusDto orderStatus) {
        // Applies the same rule as checkOrderReportContent, but to an OrderStatusDto, and then
        // writes only the status, the result texts and the sync fields. UpdateDate is stored as
        // JsonDtoConverter.dateToJson output, not as the epoch milliseconds the other order
        // writers use.
        if (orderStatus.getOrderStatusId() == OrderDto.ORDER_STATUS_REPORTED && !TextUtils.isEmpty(orderStatus.getReportResult()) && orderStatus.getReportResult().trim().startsWith("Unhandled"))
            orderStatus.setOrderStatusId(OrderDto.ORDER_STATUS_ERROR);
        executeNonQuery("UPDATE HhOrder SET OrderStatusId=?, UpdateDate=?, AdamsResult=?, RResult=?, ReportResult=?, UpdSeq=?, RowHash=? WHERE UniqueId=?",
                orderStatus.getOrderStatusId(), JsonDtoConverter.dateToJson(orderStatus.getUpdateDate()), orderStatus.getAdamsResult(), orderStatus.getrResult(),
                orderStatus.getReportResult(), orderStatus.getUpdSeq(), orderStatus.getRowHash(), orderStatus.getUniqueId());
    }

    // Update order or samples
    public void completeOrder(String orderUniqueId, String scanText, int sampleCount) {
        // Marks the order complete with its final scan text and sample count, then deletes its
        // samples; the scan text is already on the order row before its samples go.
        executeNonQuery("UPDATE HhOrder SET IsComplete=1, ScanText=?, SampleCount=? WHERE UniqueId=?", scanText, sampleCount, orderUniqueId);
        executeNonQuery("DELETE FROM HhSample WHERE OrderId=?", orderUniqueId);
        clearReportsCache();
    }

    public void removeUnboundScans(String orderUniqueId) {
        // With an order id, deletes that order's samples. With null, deletes only samples whose
        // OrderId is NULL or empty, which COALESCE folds into a single test.
        if (orderUniqueId != null)
            executeNonQuery("DELETE FROM HhSample WHERE 1=1  AND OrderId=? ", orderUniqueId);
        else
            executeNonQuery("DELETE FROM HhSample WHERE 1=1  AND COALESCE(OrderId, '')='' ");
    }

    public void setOrderEcValue(String orderUniqueId, float ecValue) {
        // These single-column setters leave RowHash alone, so they do not on their own mark the
        // order as unsynced.
        executeNonQuery("UPDATE HhOrder SET EcValue=? WHERE UniqueId=?", ecValue, orderUniqueId);
    }

    public void setOrderSoilTemperature(String orderUniqueId, double soilTemperature) {
        executeNonQuery("UPDATE HhOrder SET SoilTemperature=? WHERE UniqueId=?", soilTemperature, orderUniqueId);
    }

    public void setOrderSoilHumidity(String orderUniqueId, double soilHumidity) {
        executeNonQuery("UPDATE HhOrder SET SoilHumidity=? WHERE UniqueId=?", soilHumidity, orderUniqueId);
    }

    public void setOrderLocation(String orderUniqueId, double latitude, double longitude) {
        executeNonQuery("UPDATE HhOrder SET Latitude=?, Longitude=? WHERE UniqueId=?", latitude, longitude, orderUniqueId);
    }

    public void setOrderBarcode(String orderUniqueId, String barcode) {
        executeNonQuery("UPDATE HhOrder SET Barcode=? WHERE UniqueId=?", barcode, orderUniqueId);
    }

    public void setOrderProductKeyId(String orderUniqueId, int productKeyId) {
        executeNonQuery("UPDATE HhOrder SET ProductKeyId=? WHERE UniqueId=?", productKeyId, orderUniqueId);
    }

    public void setOrderFeedData(String orderUniqueId, String profile, String materialType, String material, String description) {
        executeNonQuery("UPDATE HhOrder SET Profile=?, MaterialType=?, Material=?, Description=? WHERE UniqueId=?", profile, materialType, material, description, orderUniqueId);
        // Profile and material appear in the cached listing as display texts, so the order cache
        // is cleared here.
        clearReportsCache();
    }

    public void setOrderLimeAnswers(String orderUniqueId, String limeAnswers) {
        executeNonQuery("UPDATE HhOrder SET LimeQuestionAnswers=? WHERE UniqueId=?", limeAnswers, orderUniqueId);
    }

    /**
     * Per-sample readings keyed by the sample's UniqueId; like the order setters, they change no
     * sync column.
     */
    public void setSampleConductivity(String sampleUniqueId, float conductivity) {
        executeNonQuery("UPDATE HhSample SET Conductivity=? WHERE UniqueId=?", conductivity, sampleUniqueId);
    }

    public void setSampleTemperature(String sampleUniqueId, double soilTemperature) {
        executeNonQuery("UPDATE HhSample SET SoilTemperature=? WHERE UniqueId=?", soilTemperature, sampleUniqueId);
    }

    public void setSampleHumidity(String sampleUniqueId, double soilHumidity) {
        executeNonQuery("UPDATE HhSample SET SoilHumidity=? WHERE UniqueId=?", soilHumidity, sampleUniqueId);
    }

    // Update Feed
    public void updateFeedCalculation(FeedCalculationDto feedCalculation) {
        // Replaces the listed columns by UniqueId while keeping CreationDate. UserUniqueId is
        // written as it comes from the DTO, without the defaulting that createFeedCalculation
        // applies.
        executeNonQuery("UPDATE HhFeedCalculation "
                + "SET Id=?, UserUniqueId=?, ClientUniqueId=?, "
                + "Result=?, SpeciesGroup=?, Species=?, Materials=?, RowHash=? "
                + "WHERE UniqueId=?",
                feedCalculation.getId(),
                feedCalculation.getUserUniqueId(),
                feedCalculation.getClientId(),
                feedCalculation.getResult(), feedCalculation.getSpeciesGroup(), feedCalculation.getSpecies(), feedCalculation.getMaterials(),
                feedCalculation.getRowHash(),
                feedCalculation.getUniqueId());
    }

    public void updateFeedAverage(FeedAverageDto feedAverage) {
        // CalculationId and CreationDate are not part of this update, so an average stays attached
        // to the calculation it was created for.
        executeNonQuery("UPDATE HhFeedAverage SET Id=?, Material=?, Weight=?, Unit=?, OrderIdList=?, RowHash=? WHERE UniqueId=?",
                feedAverage.getId(), feedAverage.getMaterial(), feedAverage.getWeight(),
                feedAverage.getUnit(), feedAverage.getOrderIdListStr(),
                feedAverage.getRowHash(), feedAverage.getUniqueId());
    }

    // Update Lookup Data
    public void updateCrop(CropDto crop) {
        // Reference updates match on the integer Id and replace every listed column together with
        // the server's RowHash, so after the update the next comparison sees this row as current.
        executeNonQuery("UPDATE Crop SET Name=?, Code=?, LatinName=?, RowHash=? WHERE Id=?",
                crop.getName(), crop.getCode(), crop.getLatinName(),
                crop.getRowHash(), crop.getCropId());
    }

    public void updateCropVariety(CropVarietyDto cropVariety) {
        executeNonQuery("UPDATE CropVariety SET CropId=?, Name=?, RowHash=? WHERE Id=?",
                cropVariety.getCropId(), cropVariety.getName()
                , cropVariety.getRowHash(), cropVariety.getVarietyId());
    }

    public void updateCropVarietyClass(CropVarietyClassDto cropVarietyClass) {
        executeNonQuery("UPDATE CropVarietyClass SET VarietyId=?, ClassId=?, RowHash=? WHERE Id=?",
                cropVarietyClass.getVarietyId(), cropVarietyClass.getClassId(), cropVarietyClass.getRowHash(), cropVarietyClass.getId());
    }

    public void updateCropClass(CropClassDto cropClass) {
        executeNonQuery("UPDATE CropClass SET Name=?, RowHash=? WHERE Id=?",
                cropClass.getName(), cropClass.getRowHash(), cropClass.getClassId());
    }

    public void updateUnit(UnitDto unit) {
        executeNonQuery("UPDATE Unit SET Name=?, Type=?, RowHash=? WHERE Id=?",
                unit.getName(), unit.getType(), unit.getRowHash(), unit.getUnitId());
    }

    public void updateCropGiftCount(CropGiftCountDto cropGiftCount) {
        executeNonQuery("UPDATE CropGiftCount SET RegionId=?, CropVarietyClassId=?, GiftCount=?, RowHash=? WHERE Id=?",
                cropGiftCount.getRegionId(), cropGiftCount.getCropVarietyClassId(), cropGiftCount.getGiftCount(), cropGiftCount.getRowHash(), cropGiftCount.getCropGiftCountId());
    }

    public void updateFertilizer(FertilizerDto fertilizer) {
        executeNonQuery("UPDATE Fertilizer SET ProductId=?, ProductName=?, RegionId=?, RowHash=? WHERE Id=?",
                fertilizer.getProductId(), fertilizer.getProductName(), fertilizer.getRegionId(), fertilizer.getRowHash(), fertilizer.getFertilizerId());
    }

    public void updateLookup(LookupDto lookup) {
        executeNonQuery("UPDATE Lookup SET ViewName=?, PKey=?, LanguageId=?, Value=?, RowHash=? WHERE Id=?",
                lookup.getViewName(), lookup.getpKey(), lookup.getLanguageId(), lookup.getValue(), lookup.getRowHash(), lookup.getLookupId());
    }

    public void updateCountry(CountryDto country) {
        executeNonQuery("UPDATE Country SET Name=?, IsoCode=?, Latitude=?, Longitude=?, Altitude=?, RowHash=? WHERE Id=?",
                country.getCountryName(), country.getIsoCode(), country.getLatitude(), country.getLongitude(), country.getAltitude(),
                country.getRowHash(), country.getCountryId());
    }

    public void updateCity(CityDto city) {
        executeNonQuery("UPDATE City SET Name=?, AreaCode=?, Latitude=?, Longitude=?, Altitude=?, RegionId=?, RegionName=?, CountryId=?, CountryName=?, RowHash=? WHERE Id=?",
                city.getCityName(), city.getAreaCode(), city.getLatitude(), city.getLongitude(), city.getAltitude(), city.getRegionId(), city.getRegionName(), city.getCountryId(), city.getCountryName(), city.getRowHash(), city.getCityId());
    }

    public void updateParameter(ParameterDto parameter) {
        // PKey is rewritten as well. Because Parameter is unique on (Name, PKey), changing it to a
        // key that another row with the same name already holds conflicts with that row.
        executeNonQuery("UPDATE Parameter SET Name=?, Value=?, PKey=?, ParentKey=?, RowHash=? WHERE Id=?",
                parameter.getName(), parameter.getValue(), parameter.getpKey(), parameter.getParentKey(), parameter.getRowHash(), parameter.getId());
    }

    public void updateParameterMap(ParameterMapDto parameterMap) {
        executeNonQuery("UPDATE ParameterMap SET Profile=?, Material=?, ProfileKey=?, MaterialKey=?, RowHash=? WHERE Id=?",
                parameterMap.getProfile(), parameterMap.getMaterial(), parameterMap.getProfileKey(), parameterMap.getMaterialKey(), parameterMap.getRowHash(), parameterMap.getId());
    }

    public void updateSolFarmer(SolFarmerDto solFarmer) {
        executeNonQuery("UPDATE SolFarmers SET FarmerId=?, RowHash=? WHERE Id=?",
                solFarmer.getFarmerId(), solFarmer.getRowHash(), solFarmer.getId());
        // Clears the farmer-id cache so that an edited FarmerId shows up in getSolFarmers.
        clearSolFarmerIdsCache();
    }

    // Save dirty checking
    public void updateClientHashes(List<RowHashDto> tuples) {
        // Writes the server's hashes back after an upload. Each pair's id is matched against
        // UniqueId, so RowHash moves out of the unsynced range.
        updateHashes("HhClient", tuples);
    }

    public void updateFieldHashes(List<RowHashDto> tuples) {
        updateHashes("HhField", tuples);
    }

    public void updateOrderHashes(List<RowHashDto> tuples) {
        updateHashes("HhOrder", tuples);
    }

    public void updateFeedCalculationHashes(List<RowHashDto> tuples) {
        updateHashes("HhFeedCalculation", tuples);
    }

    public void updateFeedAverageHashes(List<RowHashDto> tuples) {
        updateHashes("HhFeedAverage", tuples);
    }

    // Table hashes
    public long getClientTableHash() {
        // Returns the sum of all RowHash values in HhClient, or 0 for an empty table. The
        // table-hash wrappers below all delegate to getTableHash with a fixed table name.
        return getTableHash("HhClient");
    }

    public long getFieldTableHash() {
        return getTableHash("HhField");
    }

    public long getOrderTableHash() {
        return getTableHash("HhOrder");
    }

    public long getFeedCalculationTableHash() {
        return getTableHash("HhFeedCalculation");
    }

    public long getFeedAverageTableHash() {
        return getTableHash("HhFeedAverage");
    }

    /**
     * The reference-table hash wrappers use the same sum, so a single changed row changes the
     * total unless other changes happen to cancel it out.
     */
    public long GetCropViewHash() {
        return getTableHash("Crop");
    }

    public long GetCropVarietyViewHash() {
        return getTableHash("CropVariety");
    }

    public long GetCropVarietyClassViewHash() {
        return getTableHash("CropVarietyClass");
    }

    public long GetCropClassViewHash() {
        return getTableHash("CropClass");
    }

    public long GetFertilizerViewHash() {
        return getTableHash("Fertilizer");
    }

    public long GetCropGiftCountViewHash() {
        return getTableHash("CropGiftCount");
    }

    public long GetUnitViewHash() {
        return getTableHash("Unit");
    }

    public long GetLookupViewHash() {
        return getTableHash("Lookup");
    }

    public long GetCityViewHash() {
        return getTableHash("City");
    }

    public long GetCountryViewHash() {
        return getTableHash("Country");
    }

    public long GetParameterViewHash() {
        return getTableHash("Parameter");
    }

    public long GetParameterMapViewHash() {
        return getTableHash("ParameterMap");
    }

    public long getSolFarmerViewHash() {
        return getTableHash("SolFarmers");
    }

    public List<CropDto> getCrops() {
        // Returns crops with the name translated through Lookup for the device language, sorted by
        // that translated name; the base Name column is not mapped. Arrays.asList returns a
        // fixed-size list, so callers cannot add or remove entries.
        List<?> dtoList = getViewRows("SELECT Id, Name, Code, LatinName, "
                        + getLookupSql("Crop", "Crop.Id", languageId)
                        + " NameLookup  FROM Crop ORDER BY NameLookup",
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        CropDto dto = new CropDto();
                        dto.setCropId(row.getValue("Id").asInteger());
                        dto.setName(row.getValue("NameLookup").asString());
                        dto.setCode(row.getValue("Code").asString());
                        dto.setLatinName(row.getValue("LatinName").asString());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new CropDto[dtoList.size()]));
    }

    public List<CropVarietyDto> getCropVarieties(int cropId) {
        // cropId is formatted in with %d, so only an int reaches the SQL. Both the base name and
        // the translated name are kept on each DTO.
        List<?> dtoList = getViewRows(String.format("SELECT Id, CropId, Name, "
                                + getLookupSql("CropVariety", "CropVariety.Id", languageId)
                                + " NameLookup FROM CropVariety WHERE CropId=%d ORDER BY NameLookup"
                        , cropId),
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        CropVarietyDto dto = new CropVarietyDto();
                        dto.setVarietyId(row.getValue("Id").asInteger());
                        dto.setCropId(row.getValue("CropId").asInteger());
                        dto.setBaseName(row.getValue("Name").asString());
                        dto.setName(row.getValue("NameLookup").asString());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new CropVarietyDto[dtoList.size()]));
    }

    public List<CropVarietyClassDto> getCropVarietyClasses(int varietyId) {
        // Returns the classes linked to one variety. Their names are translated through Lookup's
        // CropClass entries, and the untranslated Name is kept through setClassNameEng.
        List<?> dtoList = getViewRows(String.format("SELECT cvc.Id, cvc.VarietyId, cvc.ClassId, cc.Name, "
                                + getLookupSql("CropClass", "cc.Id", languageId)
                                + " NameLookup "
                                + " FROM CropVarietyClass cvc JOIN CropClass cc on cc.Id=cvc.ClassId WHERE cvc.VarietyId=%d ORDER BY NameLookup"
                        , varietyId),
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        CropVarietyClassDto dto = new CropVarietyClassDto();
                        dto.setId(row.getValue("Id").asInteger());
                        dto.setVarietyId(row.getValue("VarietyId").asInteger());
                        dto.setClassId(row.getValue("ClassId").asInteger());
                        dto.setClassName(row.getValue("NameLookup").asString());
                        dto.setClassNameEng(row.getValue("Name").asString());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new CropVarietyClassDto[dtoList.size()]));
    }

    public int getCropGiftCounts(int cropVarietyClassId) {
        // Returns the highest GiftCount among the rows for that class; the int id is concatenated
        // straight into the SQL.
        return executeScalarAsInt("SELECT Max(GiftCount) FROM CropGiftCount WHERE CropVarietyClassId=" + cropVarietyClassId);
    }

    public List<FertilizerDto> getFertilizers(final int regionId) {
        // Returns the fertilizers of one region in table order, because the query has no ORDER BY.
        // No Lookup translation is applied.
        List<?> dtoList = getViewRows("SELECT Id, ProductId, ProductName, RegionId FROM Fertilizer WHERE RegionId=" + regionId,
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        FertilizerDto dto = new FertilizerDto();
                        dto.setFertilizerId(row.getValue("Id").asInteger());
                        dto.setProductId(row.getValue("ProductId").asInteger());
                        dto.setProductName(row.getValue("ProductName").asString());
                        dto.setRegionId(row.getValue("RegionId").asInteger());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new FertilizerDto[dtoList.size()]));
    }

    /**
     * Lists the units of one type, or all units when type is null, sorted by base Name. The extra
     * row is appended only for "Weight", and UNION also drops any table row identical to it. The
     * parser reads Id, Name and Type only, so the fourth value fills the NameLookup slot and is
     * never read.
     */
    public List<UnitDto> getUnits(final String type) {
        // Weight units also get the g/tree unit, which is not in the table
        List<?> dtoList = getViewRows("SELECT Id, Name, Type, " + getLookupSql("Unit", "Unit.Id", languageId) + " NameLookup FROM Unit WHERE 1=1 " +
                        (type == null ? "" : " AND Type=? ") +
                        ("Weight".equals(type) ? "UNION SELECT 103, 'g/tree', 'Weight', 22504714 " : "") +
                        "ORDER BY Name",
                type == null ? new String[0] : new String[]{type},
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        UnitDto dto = new UnitDto();
                        dto.setUnitId(row.getValue("Id").asInteger());
                        dto.setName(row.getValue("Name").asString());
                        dto.setType(row.getValue("Type").asString());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new UnitDto[dtoList.size()]));
    }

    public List<String> getUnitTypes() {
        // String.format with no arguments returns the text unchanged; the list contains each Type
        // once, in alphabetical order.
        DataTable table = executeQuery(String.format("SELECT DISTINCT Type FROM Unit ORDER BY Type"));
        List<String> result = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(table.getRowList().get(i).getValue("Type").asString());
        return result;
    }

    public List<CountryDto> getCountries() {
        // Returns every country with coordinates, ordered by Name; this one is not translated
        // through Lookup.
        List<?> dtoList = getViewRows(String.format("SELECT Id, Name, IsoCode, Latitude, Longitude, Altitude FROM Country ORDER BY Name"),
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        CountryDto dto = new CountryDto();
                        dto.setCountryId(row.getValue("Id").asInteger());
                        dto.setCountryName(row.getValue("Name").asString());
                        dto.setIsoCode(row.getValue("IsoCode").asString());
                        dto.setLatitude(row.getValue("Latitude").asDouble());
                        dto.setLongitude(row.getValue("Longitude").asDouble());
                        dto.setAltitude(row.getValue("Altitude").asDouble());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new CountryDto[dtoList.size()]));
    }

    public List<String> getCountryNames() {
        // Countries with a NULL Name are left out, so every entry in the list is a usable name.
        String sql = String.format("SELECT Name FROM Country WHERE Name IS NOT NULL ORDER BY Name");
        List<String> countries = new ArrayList<>();
        DataTable table = executeQuery(sql);
        for (int i = 0; i < table.getRowCount(); i++)
            countries.add(table.getRowList().get(i).getValueAt(0).asString());
        return countries;
    }

    public CountryDto getCountryByCode(String isoCode) {
        // Returns the first match on IsoCode, or null. SQLite's default comparison is
        // case-sensitive, so "nl" and "NL" are different codes.
        DataTable table = executeQuery(String.format("SELECT Id, Name, IsoCode, Latitude, Longitude, Altitude FROM Country WHERE IsoCode=? ORDER BY Name")
                , isoCode);
        if (table.getRowCount() == 0)
            return null;
        DataRow row = table.getRowList().get(0);
        CountryDto dto = new CountryDto();
        dto.setCountryId(row.getValue("Id").asInteger());
        dto.setCountryName(row.getValue("Name").asString());
        dto.setIsoCode(row.getValue("IsoCode").asString());
        dto.setLatitude(row.getValue("Latitude").asDouble());
        dto.setLongitude(row.getValue("Longitude").asDouble());
        dto.setAltitude(row.getValue("Altitude").asDouble());
        return dto;
    }

    public CountryDto getCountryByName(String name) {
        // Returns the first match on the exact Name, or null, mapped the same way as
        // getCountryByCode.
        DataTable table = executeQuery(String.format("SELECT Id, Name, IsoCode, Latitude, Longitude, Altitude FROM Country WHERE Name=? ORDER BY Name")
                , name);
        if (table.getRowCount() == 0)
            return null;
        DataRow row = table.getRowList().get(0);
        CountryDto dto = new CountryDto();
        dto.setCountryId(row.getValue("Id").asInteger());
        dto.setCountryName(row.getValue("Name").asString());
        dto.setIsoCode(row.getValue("IsoCode").asString());
        dto.setLatitude(row.getValue("Latitude").asDouble());
        dto.setLongitude(row.getValue("Longitude").asDouble());
        dto.setAltitude(row.getValue("Altitude").asDouble());
        return dto;
    }

    public List<CityDto> getCities(final int countryId) {
        // Returns the cities of one country by integer id, ordered by Name, with region and
        // country names taken from City's own columns.
        List<?> dtoList = getViewRows(String.format("SELECT Id, Name, AreaCode, Latitude, Longitude, Altitude, RegionId, RegionName, CountryId, CountryName FROM City WHERE CountryId=%d ORDER BY Name",
                        countryId),
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        CityDto dto = new CityDto();
                        dto.setCityId(row.getValue("Id").asInteger());
                        dto.setCityName(row.getValue("Name").asString());
                        dto.setAreaCode(row.getValue("AreaCode").asString());
                        dto.setLatitude(row.getValue("Latitude").asDouble());
                        dto.setLongitude(row.getValue("Longitude").asDouble());
                        dto.setAltitude(row.getValue("Altitude").asDouble());
                        dto.setRegionId(row.getValue("RegionId").asInteger());
                        dto.setRegionName(row.getValue("RegionName").asString());
                        dto.setCountryId(row.getValue("CountryId").asInteger());
                        dto.setCountryName(row.getValue("CountryName").asString());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new CityDto[dtoList.size()]));
    }

    public List<String> getCityNames(String countryName) {
        List<String> cities = new ArrayList<>();
        // An unknown country name makes the subquery NULL, CountryId=NULL matches no row, and the
        // list comes back empty.
        DataTable table = executeQuery("SELECT Name FROM City WHERE CountryId=(SELECT Id FROM Country WHERE Name=?) ORDER BY Name", countryName);
        for (int i = 0; i < table.getRowCount(); i++)
            cities.add(table.getRowList().get(i).getValueAt(0).asString());
        return cities;
    }

    /**
     * Maps rows to ParameterDto by column name and then replaces each value with an app string
     * resource when getParameterResource finds one, so a matching resource takes the place of the
     * stored Value.
     */
    private List<ParameterDto> getParametersQuery(String sqlQuery, String... args) {
        List<ParameterDto> result = new ArrayList<>();
        DataTable table = executeQuery(sqlQuery, args);
        for (int i = 0; i < table.getRowCount(); i++) {
            DataRow row = table.getRowList().get(i);
            result.add(new ParameterDto(row.getValue("Name").asString(),
                    row.getValue("PKey").asString(),
                    row.getValue("ParentKey").asString(),
                    row.getValue("Value").asString()));
        }

        // Replace the values with resource if exists
        for (int i = 0; i < result.size(); i++) {
            ParameterDto parameter = result.get(i);
            String resourceValue = getParameterResource(parameter);
            if (resourceValue != null)
                parameter.setValue(resourceValue);
        }
        return result;
    }

    /**
     * Only the three feed parameter names map to a resource prefix; any other name returns null
     * and keeps its stored value.
     */
    private String getParameterResource(ParameterDto parameter) {
        String prefix;
        if ("PFEEDMATER".equals(parameter.getName()))
            prefix = "material_";
        else if ("PFEEDPROF".equals(parameter.getName()))
            prefix = "profile_";
        else if ("PFEEDMTYPE".equals(parameter.getName()))
            prefix = "materialtype_";
        else
            return null;
        // Only one leading zero is stripped: for PFEEDMATER, key "012" gives "material_12", and
        // "007" gives "material_07".
        String keyString = parameter.getpKey().startsWith("0") ? parameter.getpKey().substring(1) : parameter.getpKey();
        String resourceKey = prefix + keyString;
        // getIdentifier returns 0 when no string resource of that name exists, which leads to the
        // null return below.
        int resourceId = context.getResources().getIdentifier(resourceKey, "string", context.getPackageName());
        if (resourceId > 0) {
            return context.getResources().getString(resourceId);
        }
        return null;
    }

    public List<ParameterDto> getParameters(String name) {
        // Lists every parameter stored under the given name, ordered by the stored Value before
        // resource replacement.
        return getParametersQuery("SELECT PKey, Value, ParentKey, Name FROM Parameter WHERE Name=? ORDER BY Value", name);
    }

    public List<ParameterDto> getParameters(String name, String parentKey) {
        // Narrows the listing to one parent key, the way material types and materials hang under a
        // parent key.
        return getParametersQuery("SELECT PKey, Value, ParentKey, Name FROM Parameter WHERE Name=? AND ParentKey=? ORDER BY Value", name, parentKey);
    }

    public List<ParameterDto> getMaterialTypeList(String profileKey) {
        // Material types for one profile: the subquery takes the materials mapped to that profile
        // in ParameterMap and collects their ParentKey, and the outer query returns the PFEEDMTYPE
        // parameters with those keys.
        return getParametersQuery("SELECT PKey, Value, ParentKey, Name FROM Parameter WHERE Name=? AND PKey IN "
                        + "(SELECT ParentKey FROM Parameter pMat, ParameterMap WHERE ParameterMap.MaterialKey=pMat.PKey AND pMat.PKey=ParameterMap.MaterialKey AND ProfileKey=?) ORDER BY Value"
                , "PFEEDMTYPE", profileKey);
    }

    public List<ParameterDto> getMaterialList(String materialTypeKey, String profileKey) {
        // Returns the materials of one type that ParameterMap also pairs with the given profile,
        // ordered by stored Value.
        return getParametersQuery("SELECT PKey, Value, ParentKey, Name FROM Parameter, ParameterMap WHERE ParameterMap.MaterialKey=Parameter.PKey AND Name=? AND ParentKey=? AND ProfileKey=? ORDER BY Value"
                , "PFEEDMATER", materialTypeKey, profileKey);
    }

    public ParameterDto getParameter(String key) {
        // Matches PKey under any Name; when several names share the key, the lowest Value wins
        // because of the ORDER BY.
        List<ParameterDto> parameters = getParametersQuery("SELECT PKey, Value, ParentKey, Name FROM Parameter WHERE PKey=? ORDER BY Value", key);
        if (parameters.size() == 0)
            return null;
        else
            return parameters.get(0);
    }

    public void deleteProfiles() {
        // Deletes only the PFEEDPROF rows and leaves material and material-type parameters in
        // place.
        executeNonQuery("DELETE FROM Parameter WHERE Name='PFEEDPROF'");
    }

    public boolean hasProfilesAndMaterials() {
        // True only when both profile and material parameters exist; otherwise the two counts are
        // logged as an error.
        DataTable table = executeQuery(String.format("SELECT (SELECT COUNT(*) FROM Parameter WHERE Name=?) ProfCount, (SELECT COUNT(*) FROM Parameter WHERE Name=?) MaterialCount"), "PFEEDPROF", "PFEEDMATER");
        if (table.getRowCount() == 0)
            return false;
        DataRow row = table.getRowList().get(0);
        boolean result = row.getValue("ProfCount").asInteger() > 0 && row.getValue("MaterialCount").asInteger() > 0;
        if (!result)
            Log.e(TAG, String.format("The user has %d profiles and %d materials!", row.getValue("ProfCount").asInteger(), row.getValue("MaterialCount").asInteger()));
        return result;
    }

    public String getCrop(int cropId) {
        // These three lookups return base names, not translations; getCropClassName below gives
        // the translated variant.
        return executeScalarAsString(String.format("SELECT Name FROM Crop WHERE Id=%d", cropId));
    }

    public String getCropVariety(int cropVarietyId) {
        return executeScalarAsString(String.format("SELECT Name FROM CropVariety WHERE Id=%d", cropVarietyId));
    }

    public String getCropClass(int cropClassId) {
        return executeScalarAsString(String.format("SELECT Name FROM CropClass WHERE Id=%d", cropClassId));
    }

    public String getCropClassName(int classId) {
        // Returns '-TNA-' when Lookup has no CropClass row for the class in any language.
        return executeScalarAsString(String.format("SELECT "
                        + getLookupSql("CropClass", "CropClass.Id", languageId)
                        + " NameLookup "
                        + " FROM CropClass WHERE Id=%d"
                , classId));
    }

    public String[] getCropVarietyClass(int cropVarietyClassId) {
        // Returns crop, variety and class base names for one link id, or null when the joins find
        // nothing.
        DataTable table = executeQuery(String.format("SELECT c.Name Crop, cv.Name Variety, cc.Name Class "
                        + "FROM CropVarietyClass cvc "
                        + "join CropVariety cv on cvc.VarietyId=cv.Id "
                        + "join Crop c on cv.CropId=c.Id "
                        + "join CropClass cc on cvc.ClassId=cc.Id "
                        + "WHERE cvc.Id=%d"
                , cropVarietyClassId));
        if (table.getRowCount() == 0)
            return null;
        DataRow row = table.getRowList().get(0);
        return new String[]{row.getValueAt(0).asString(), row.getValueAt(1).asString(), row.getValueAt(2).asString()};
    }

    /**
     * Each name falls back to the base Name when Lookup lacks that exact language, with no
     * fallback to another language as in getLookupSql. A null or empty id array returns every row,
     * and otherwise the ids are joined by StringUtils.aggregate into the IN list.
     */
    public HashMap<Integer, CropVarietyClassDto> getCropVarietyClassTable(final int languageId, final int[] whereVarietyClassIds) {
        // Get all data binding Crop, Variety and Class table
        DataTable table = executeQuery(String.format(
                      "SELECT cvc.Id, cvc.VarietyId, cvc.ClassId, "
                        + "\n\tCOALESCE((SELECT Value FROM Lookup WHERE LanguageId=%d AND ViewName='Crop' AND PKey=c.Id), c.Name) Crop,"
                        + "\n\tCOALESCE((SELECT Value FROM Lookup WHERE LanguageId=%d AND ViewName='CropVariety' AND PKey=cv.Id), cv.Name) Variety,"
                        + "\n\tCOALESCE((SELECT Value FROM Lookup WHERE LanguageId=%d AND ViewName='CropClass' AND PKey=cc.Id), cc.Name) Class\n"
                        + "FROM CropVarietyClass cvc "
                        + "JOIN CropVariety cv ON cvc.VarietyId=cv.Id "
                        + "JOIN Crop c ON cv.CropId=c.Id "
                        + "JOIN CropClass cc ON cvc.ClassId=cc.Id "
                        + "WHERE 1=1 \n"
                        + ((whereVarietyClassIds != null && whereVarietyClassIds.length > 0)
                        ? "AND cvc.Id IN ("
                        + StringUtils.aggregate(whereVarietyClassIds, ", ")
                        + ") "
                        : "")
                        + "ORDER BY cvc.Id"
                , languageId
                , languageId
                , languageId
        ));

        // Keyed by the CropVarietyClass id, so each id appears once and callers can look rows up
        // directly.
        HashMap<Integer, CropVarietyClassDto> cropVarietyClasses = new HashMap<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            DataRow row = table.getRowList().get(i);
            CropVarietyClassDto dto = new CropVarietyClassDto();
            dto.setId(row.getValueAt(0).asInteger());
            dto.setVarietyId(row.getValueAt(1).asInteger());
            dto.setClassId(row.getValueAt(2).asInteger());
            dto.setCropName(row.getValueAt(3).asString());
            dto.setVarietyName(row.getValueAt(4).asString());
            dto.setClassName(row.getValueAt(5).asString());
            cropVarietyClasses.put(dto.getId(), dto);
        }
        return cropVarietyClasses;
    }

    public HashMap<Integer, CropVarietyClassDto> getCropVarietyClassTable() {
        // Uses the device language id and no id filter, so it returns the whole table.
        return getCropVarietyClassTable(languageId, null);
    }

    public List<String> getCounties() {
        List<String> result = new ArrayList<>();
        // County, Constituency and Ward form a cascade looked up by name: an unknown parent name
        // makes the subquery NULL, and the child list comes back empty.
        DataTable table = executeQuery("SELECT Name FROM County ORDER BY Name");
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(table.getRowList().get(i).getValueAt(0).asString());
        return result;
    }

    public List<String> getConstituencies(String county) {
        List<String> result = new ArrayList<>();
        DataTable table = executeQuery("SELECT Name FROM Constituency WHERE CountyId=(SELECT Id FROM County WHERE Name=?) ORDER BY Name", county);
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(table.getRowList().get(i).getValueAt(0).asString());
        return result;
    }

    public List<String> getWards(String constituency) {
        List<String> result = new ArrayList<>();
        DataTable table = executeQuery("SELECT Name FROM Ward WHERE ConstituencyId=(SELECT Id FROM Constituency WHERE Name=?) ORDER BY Name", constituency);
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(table.getRowList().get(i).getValueAt(0).asString());
        return result;
    }

    public List<SolFarmerDto> getSolFarmerList() {
        // Returns full rows including RowHash, sorted by FarmerId; unlike getSolFarmers, this list
        // is not cached.
        List<?> dtoList = getViewRows("SELECT Id, FarmerId, RowHash FROM SolFarmers ORDER BY FarmerId",
                new IDataRowToDto() {
                    @Override
                    public BaseDto parseDataRow(DataRow row) {
                        SolFarmerDto dto = new SolFarmerDto();
                        dto.setId(row.getValue("Id").asInteger());
                        dto.setFarmerId(row.getValue("FarmerId").asString());
                        dto.setRowHash(row.getValue("RowHash").asInteger());
                        return dto;
                    }
                });
        return Arrays.asList(dtoList.toArray(new SolFarmerDto[dtoList.size()]));
    }

    public List<String> getSolFarmers() {
        // Returns the cached list while the cache is valid. createSolFarmer and updateSolFarmer
        // null the cache, and the next call queries again and stores the new list.
        if (allSolFarmerIdsDataCache != null && allSolFarmerIdsDataCache.isValid())
            return (List<String>) allSolFarmerIdsDataCache.cache;
        Log.d(TAG, "getSolFarmers: started");
        DataTable table = executeQuery("SELECT FarmerId FROM SolFarmers ORDER BY FarmerId");
        Log.d(TAG, "getSolFarmers: query complete");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(table.getRowList().get(i).getValueAt(0).asString());
        Log.d(TAG, "getSolFarmers: results complete");
        allSolFarmerIdsDataCache = new DataSetCache(result);
        return result;
    }

    // Compare data with the server
    public List<String> compareClientRowHashes(List<RowHashDto> clients) {
        // Diffs the server's client keys against HhClient; see compareRowHashes for which rows are
        // deleted and which keys come back.
        return compareRowHashes("HhClient", clients);
    }

    public List<String> compareFieldRowHashes(List<RowHashDto> fields) {
        return compareRowHashes("HhField", fields);
    }

    public List<String> compareOrderRowHashes(List<RowHashDto> orders) {
        return compareRowHashes("HhOrder", orders);
    }

    public List<String> compareFeedCalculationRowHashes(List<RowHashDto> feedCalculations) {
        return compareRowHashes("HhFeedCalculation", feedCalculations);
    }

    public List<String> compareFeedAverageRowHashes(List<RowHashDto> feedAverages) {
        return compareRowHashes("HhFeedAverage", feedAverages);
    }

    public List<Integer> compareCropRowHashes(List<RowHashDto> crops) {
        // Reference tables use integer ids, so these wrappers go through compareViewRowHashes and
        // return Integer keys.
        return compareViewRowHashes("Crop", crops);
    }

    public List<Integer> compareCropVarietyRowHashes(List<RowHashDto> cropVarieties) {
        return compareViewRowHashes("CropVariety", cropVarieties);
    }

    public List<Integer> compareCropVarietyClassRowHashes(List<RowHashDto> cropVarietyClasses) {
        return compareViewRowHashes("CropVarietyClass", cropVarietyClasses);
    }

    public List<Integer> compareCropClassRowHashes(List<RowHashDto> cropClasses) {
        return compareViewRowHashes("CropClass", cropClasses);
    }

    public List<Integer> compareUnitRowHashes(List<RowHashDto> units) {
        return compareViewRowHashes("Unit", units);
    }

    public List<Integer> compareCropGiftCountRowHashes(List<RowHashDto> cropGiftCounts) {
        return compareViewRowHashes("CropGiftCount", cropGiftCounts);
    }

    public List<Integer> compareFertilizerRowHashes(List<RowHashDto> fertilizers) {
        return compareViewRowHashes("Fertilizer", fertilizers);
    }

    public List<Integer> compareLookupRowHashes(List<RowHashDto> lookups) {
        return compareViewRowHashes("Lookup", lookups);
    }

    public List<Integer> compareCountryRowHashes(List<RowHashDto> countries) {
        return compareViewRowHashes("Country", countries);
    }

    public List<Integer> compareCityRowHashes(List<RowHashDto> cityList) {
        return compareViewRowHashes("City", cityList);
    }

    public List<Integer> compareParameterRowHashes(List<RowHashDto> parameters) {
        return compareViewRowHashes("Parameter", parameters);
    }

    public List<Integer> compareParameterMapRowHashes(List<RowHashDto> parameterMaps) {
        return compareViewRowHashes("ParameterMap", parameterMaps);
    }

    public List<Integer> compareSolFarmerHashes(List<RowHashDto> solFarmers) {
        return compareViewRowHashes("SolFarmers", solFarmers);
    }

    // Save downloaded data
    public void saveClientRows(List<ClientDto> clients) {
        try {
            if (clients.size() > 0)
                startTransaction();
            for (int i = 0; i < clients.size(); i++) {
                ClientDto client = clients.get(i);
                if (TextUtils.isEmpty(client.getUniqueId()))
                    createClient(client);
                else {
                    // SELECT 0 with LIMIT 1 only tests whether the row exists; an existing id is
                    // updated, and any other id is inserted with that id.
                    DataTable table = executeQuery("SELECT 0 FROM HhClient WHERE UniqueId=? LIMIT 1", client.getUniqueId());
                    if (table.getRowCount() == 0)
                        createClient(client);
                    else
                        updateClient(client);
                }
            }
            if (clients.size() > 0)
                commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            commitTransaction();
        }
    }

    /**
     * Only a null id skips the lookup. An empty id is looked up, matches nothing, and createField
     * then replaces it with a UUID.
     */
    public void saveFieldRows(List<FieldDto> fields) {
        try {
            if (fields.size() > 0)
                startTransaction();
            for (int i = 0; i < fields.size(); i++) {
                FieldDto field = fields.get(i);
                if (field.getUniqueId() == null)
                    createField(field);
                else {
                    DataTable table = executeQuery("SELECT 0 FROM HhField WHERE UniqueId=? LIMIT 1", field.getUniqueId());
                    if (table.getRowCount() == 0)
                        createField(field);
                    else
                        updateField(field);
                }
            }
            if (fields.size() > 0)
                commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            commitTransaction();
        }
    }

    /**
     * Same flow for orders: both createOrder and updateOrder apply the Unhandled status rule and
     * clear the order cache for each row.
     */
    public void saveOrderRows(List<OrderDto> orders) {
        try {
            if (orders.size() > 0)
                startTransaction();
            for (int i = 0; i < orders.size(); i++) {
                OrderDto order = orders.get(i);
                if (order.getUniqueId() == null)
                    createOrder(order);
                else {
                    DataTable table = executeQuery("SELECT 0 FROM HhOrder WHERE UniqueId=? LIMIT 1", order.getUniqueId());
                    if (table.getRowCount() == 0)
                        createOrder(order);
                    else
                        updateOrder(order);
                }
            }
            if (orders.size() > 0)
                commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            commitTransaction();
        }
    }

    public void saveFeedCalculationRows(List<FeedCalculationDto> feedCalculations) {
        try {
            if (feedCalculations.size() > 0)
                startTransaction();
            for (int i = 0; i < feedCalculations.size(); i++) {
                FeedCalculationDto feedCalculation = feedCalculations.get(i);
                if (feedCalculation.getUniqueId() == null)
                    createFeedCalculation(feedCalculation);
                else {
                    DataTable table = executeQuery("SELECT 0 FROM HhFeedCalculation WHERE UniqueId=? LIMIT 1", feedCalculation.getUniqueId());
                    if (table.getRowCount() == 0)
                        createFeedCalculation(feedCalculation);
                    else
                        updateFeedCalculation(feedCalculation);
                }
            }
            if (feedCalculations.size() > 0)
                commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            commitTransaction();
        }
    }

    public void saveFeedAverageRows(List<FeedAverageDto> feedAverages) {
        try {
            if (feedAverages.size() > 0)
                startTransaction();
            for (int i = 0; i < feedAverages.size(); i++) {
                FeedAverageDto feedAverage = feedAverages.get(i);
                if (feedAverage.getUniqueId() == null)
                    createFeedAverage(feedAverage);
                else {
                    DataTable table = executeQuery("SELECT 0 FROM HhFeedAverage WHERE UniqueId=? LIMIT 1", feedAverage.getUniqueId());
                    if (table.getRowCount() == 0)
                        createFeedAverage(feedAverage);
                    else
                        updateFeedAverage(feedAverage);
                }
            }
            if (feedAverages.size() > 0)
                commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            commitTransaction();
        }
    }

    public void saveOrderStatuses(List<OrderStatusDto> orderStatuses) {
        // Applies each status update on its own with no surrounding transaction, in list order.
        for (int i = 0; i < orderStatuses.size(); i++)
            updateOrderStatus(orderStatuses.get(i));
    }

    public void saveCropRows(List<CropDto> rows) {
        // Hands the rows over as BaseDto together with an IViewUpdater that supplies the id and
        // routes to createCrop or updateCrop. saveViewRows picks between the two by checking
        // whether the Id exists; the other save*Rows methods for reference tables follow the same
        // pattern.
        this.saveViewRows("Crop", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((CropDto) dto).getCropId();
            }

            @Override
            public void create(BaseDto dto) {
                createCrop((CropDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateCrop((CropDto) dto);
            }
        });
    }

    public void saveCropVarietyRows(List<CropVarietyDto> rows) {
        this.saveViewRows("CropVariety", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((CropVarietyDto) dto).getVarietyId();
            }

            @Override
            public void create(BaseDto dto) {
                createCropVariety((CropVarietyDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateCropVariety((CropVarietyDto) dto);
            }
        });
    }

    public void saveCropVarietyClassRows(List<CropVarietyClassDto> rows) {
        this.saveViewRows("CropVarietyClass", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((CropVarietyClassDto) dto).getId();
            }

            @Override
            public void create(BaseDto dto) {
                createCropVarietyClass((CropVarietyClassDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateCropVarietyClass((CropVarietyClassDto) dto);
            }
        });
    }

    public void saveCropClassRows(List<CropClassDto> rows) {
        this.saveViewRows("CropClass", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((CropClassDto) dto).getClassId();
            }

            @Override
            public void create(BaseDto dto) {
                createCropClass((CropClassDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateCropClass((CropClassDto) dto);
            }
        });
    }

    public void saveUnitRows(List<UnitDto> rows) {
        this.saveViewRows("Unit", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((UnitDto) dto).getUnitId();
            }

            @Override
            public void create(BaseDto dto) {
                createUnit((UnitDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateUnit((UnitDto) dto);
            }
        });
    }

    public void saveCropGiftCountRows(List<CropGiftCountDto> rows) {
        this.saveViewRows("CropGiftCount", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((CropGiftCountDto) dto).getCropGiftCountId();
            }

            @Override
            public void create(BaseDto dto) {
                createCropGiftCount((CropGiftCountDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateCropGiftCount((CropGiftCountDto) dto);
            }
        });
    }

    public void saveFertilizerRows(List<FertilizerDto> rows) {
        this.saveViewRows("Fertilizer", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((FertilizerDto) dto).getFertilizerId();
            }

            @Override
            public void create(BaseDto dto) {
                createFertilizer((FertilizerDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateFertilizer((FertilizerDto) dto);
            }
        });
    }

    public void saveLookupRows(List<LookupDto> rows) {
        this.saveViewRows("Lookup", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((LookupDto) dto).getLookupId();
            }

            @Override
            public void create(BaseDto dto) {
                createLookup((LookupDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateLookup((LookupDto) dto);
            }
        });
    }

    public void saveCountryRows(List<CountryDto> rows) {
        this.saveViewRows("Country", Arrays.asList(rows.toArray(new BaseDto[rows.size()])), new IViewUpdater() {
            @Override
            public int getId(BaseDto dto) {
                return ((CountryDto) dto).getCountryId();
            }

            @Override
            public void create(BaseDto dto) {
                createCountry((CountryDto) dto);
            }

            @Override
            public void update(BaseDto dto) {
                updateCountry((CountryDto) dto);
            }
        });
    }

    public void saveCityRows(List<CityDto> rows) {
        // Logs the batch size first, because City, Parameter, ParameterMap and SolFarmers can
        // arrive in batches large enough for the progress log in saveViewRows.
        Log.d(this.getClass().getName(), "saveCityRows: rowcount=" + rows.size());
        this.saveViewRows("City",
                Arrays.asList(rows.toArray(new BaseDto[rows.size()])),
                new IViewUpdater() {
                    @Override
                    public int getId(BaseDto dto) {
                        return ((CityDto) dto).getCityId();
                    }

                    @Override
                    public void create(BaseDto dto) {
                        createCity((CityDto) dto);
                    }

                    @Override
                    public void update(BaseDto dto) {
                        updateCity((CityDto) dto);
                    }
                });
    }

    public void saveParameterRows(List<ParameterDto> rows) {
        Log.d(this.getClass().getName(), "saveParameterRows: rowcount=" + rows.size());
        this.saveViewRows("Parameter",
                Arrays.asList(rows.toArray(new BaseDto[rows.size()])),
                new IViewUpdater() {
                    @Override
                    public int getId(BaseDto dto) {
                        return ((ParameterDto) dto).getId();
                    }

                    @Override
                    public void create(BaseDto dto) {
                        createParameter((ParameterDto) dto);
                    }

                    @Override
                    public void update(BaseDto dto) {
                        updateParameter((ParameterDto) dto);
                    }
                });
    }

    public void saveParameterMapRows(List<ParameterMapDto> rows) {
        Log.d(this.getClass().getName(), "saveParameterMapRows: rowcount=" + rows.size());
        this.saveViewRows("ParameterMap",
                Arrays.asList(rows.toArray(new BaseDto[rows.size()])),
                new IViewUpdater() {
                    @Override
                    public int getId(BaseDto dto) {
                        return ((ParameterMapDto) dto).getId();
                    }

                    @Override
                    public void create(BaseDto dto) {
                        createParameterMap((ParameterMapDto) dto);
                    }

                    @Override
                    public void update(BaseDto dto) {
                        updateParameterMap((ParameterMapDto) dto);
                    }
                });
    }

    public void saveSolFarmerRows(List<SolFarmerDto> rows) {
        Log.d(this.getClass().getName(), "saveSolFarmerRows: rowcount=" + rows.size());
        this.saveViewRows("SolFarmers",
                Arrays.asList(rows.toArray(new BaseDto[rows.size()])),
                new IViewUpdater() {
                    @Override
                    public int getId(BaseDto dto) {
                        return ((SolFarmerDto) dto).getId();
                    }

                    @Override
                    public void create(BaseDto dto) {
                        // Routing through createSolFarmer and updateSolFarmer clears the farmer-id
                        // cache for every saved row.
                        createSolFarmer((SolFarmerDto) dto);
                    }

                    @Override
                    public void update(BaseDto dto) {
                        updateSolFarmer((SolFarmerDto) dto);
                    }
                });
    }

    // Samples
    public String createSample(SampleDto sample) {
        // Assigns a UUID when the id is missing. SoilTemperature, SoilHumidity and DateUploaded
        // are not inserted, and DateCreated takes the sample timestamp as epoch milliseconds, so
        // getTimeStamp() must be non-null.
        if (sample.getUniqueId() == null || "".equals(sample.getUniqueId()))
            sample.setUniqueId(UUID.randomUUID().toString());
        executeNonQuery("INSERT INTO HhSample (UniqueId, UserId, OrderId, SampleNo, SampleScanState, SampleType, Sensor, InstrumentId, ScanMaterial, SampleText, Longitude, Latitude, Altitude, Conductivity, DateCreated) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                sample.getUniqueId(), sample.getUserUniqueId(), sample.getOrderUniqueId(), sample.getSampleNo(), sample.getSampleScanState(),
                sample.getSampleType(), sample.getSensor(), sample.getInstrumentId(), sample.getScanMaterial(), sample.getSampleText(), sample.getLongitude(),
                sample.getLatitude(), sample.getAltitude(), sample.getConductivity(), sample.getTimeStamp().getTime());
        return sample.getUniqueId();
    }

    public List<SampleDto> getSamples(String orderUniqueId) {
        // A null order id lists every sample, ordered by SampleNo. Missing coordinates and
        // readings become 0 through the default passed to getValue.
        DataTable table = executeQuery("SELECT UniqueId, UserId, OrderId, SampleNo, SampleScanState, SampleType, Sensor, InstrumentId, ScanMaterial, SampleText, "
                + "DateCreated, Longitude, Latitude, Altitude, Conductivity, SoilTemperature, SoilHumidity, DateUploaded FROM HhSample WHERE 1=1 "
                + (orderUniqueId == null ? "" : " AND OrderId=? ") + "ORDER BY SampleNo",
                orderUniqueId == null ? new String[0] : new String[]{orderUniqueId});

        List<SampleDto> result = new ArrayList<SampleDto>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++) {
            DataRow row = table.getRowList().get(rowNo);

            SampleDto sample = new SampleDto();
            sample.setUniqueId(row.getValue("UniqueId").asString());
            sample.setUserUniqueId(row.getValue("UserId").asString());
            sample.setOrderUniqueId(row.getValue("OrderId").asString());
            sample.setSampleNo(row.getValue("SampleNo").asInteger());
            sample.setSampleScanState(row.getValue("SampleScanState").asString());
            sample.setSampleType(row.getValue("SampleType").asString());
            sample.setSensor(row.getValue("Sensor").asString());
            sample.setInstrumentId(row.getValue("InstrumentId").asString());
            sample.setScanMaterial(row.getValue("ScanMaterial").asString());
            sample.setSampleText(row.getValue("SampleText").asString());
            sample.setTimeStamp(row.getValue("DateCreated").asDate());
            sample.setLongitude(row.getValue("Longitude", 0D).asDouble());
            sample.setLatitude(row.getValue("Latitude", 0D).asDouble());
            sample.setAltitude(row.getValue("Altitude", 0D).asDouble());
            sample.setConductivity((float) row.getValue("Conductivity", 0D).asDouble());
            sample.setSoilTemperature((float) row.getValue("SoilTemperature", 0D).asDouble());
            sample.setSoilHumidity((float) row.getValue("SoilHumidity", 0D).asDouble());
            sample.setUploadDate(row.getValue("DateUploaded").asDate());
            result.add(sample);
        }
        return result;
    }

    public void deleteSample(String uniqueId) {
        executeNonQuery("DELETE FROM HhSample WHERE UniqueId=?", uniqueId);
    }

    public void deleteAllSamples() {
        // Deletes every sample of every order and every user.
        executeNonQuery("DELETE FROM HhSample");
    }

    public boolean haveUnsyncedData() {
        // Like isDbDirty, but counts only orders, fields and clients and leaves out the feed
        // tables.
        int cnt = executeScalarAsInt("SELECT (SELECT COUNT(*) FROM HhOrder WHERE RowHash BETWEEN -1 AND 0)\n\t+ (SELECT COUNT(*) FROM HhField WHERE RowHash BETWEEN -1 AND 0)\n\t+ (SELECT COUNT(*) FROM HhClient WHERE RowHash BETWEEN -1 AND 0) AS C");
        Log.v(LOG_DATABASE, "Unsynced row count: " + cnt);
        return cnt > 0;
    }

    // Auxiliary
    protected void updateHashes(String tableName, List<RowHashDto> tuples) {
        long t = System.currentTimeMillis();
        String sql = String.format("UPDATE %s SET RowHash=? WHERE UniqueId=?", tableName);
        for (RowHashDto tuple : tuples)
            executeNonQuery(sql, tuple.getRowHash(), tuple.getId());
        Log.v(LOG_DATABASE, "updateHashes-" + tableName + " completed in " + (System.currentTimeMillis() - t) + " ms.");
    }

    protected long getTableHash(String tableName) {
        long t = System.currentTimeMillis();
        // SUM over an empty table is NULL, and COALESCE turns that into 0; for hashes 5, -1 and 7
        // the result is 11.
        DataTable table = executeQuery(String.format("SELECT COALESCE(SUM(RowHash), 0) TableHash FROM %s", tableName));
        long result = 0;
        if (table.getRowCount() > 0) {
            DataValue value = table.getRowList().get(0).getValueAt(0);
            if (!value.isNull()) {
                result = value.asLong();
            }
        }
        Log.v(LOG_DATABASE, "getTableHash-" + tableName + " completed in " + (System.currentTimeMillis() - t) + " ms.");
        return result;
    }

    /**
     * Loads the server's (id, hash) pairs, deletes local rows whose UniqueId the server did not
     * list, whatever their RowHash, and returns the keys whose local row is missing or holds a
     * different hash. Callers must therefore pass the complete server key list for the table.
     */
    protected List<String> compareRowHashes(String tableName, List<RowHashDto> tuples) {
        long t = System.currentTimeMillis();
        loadKeysToCache(tuples);
        // Delete the rows that are missing on the server
        String sql = String.format("DELETE FROM %s WHERE UniqueId NOT IN (SELECT Key FROM KeyCache)", tableName);
        List<Object> args = new ArrayList<>();
        // Deletions are limited to the current user's clients, and to fields of that user's
        // clients; orders and feed rows are deleted for all users.
        if (tableName.equals("HhClient")) {
            sql += " AND LOWER(UserUniqueId)=LOWER(?)";
            args.add(String.valueOf(getUserId()));
        } else if (tableName.equals("HhField")) {
            sql += " AND ClientUniqueId IN (SELECT UniqueId FROM HhClient WHERE LOWER(UserUniqueId)=LOWER(?))";
            args.add(String.valueOf(getUserId()));
        }
        executeNonQuery(sql, args.toArray());
        // Get list of keys
        DataTable table = executeQuery(String.format("SELECT Key FROM KeyCache K WHERE NOT EXISTS (SELECT 0 FROM %s X WHERE X.UniqueId=K.Key AND X.RowHash=K.RowHash)", tableName));
        List<String> result = new ArrayList<>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++)
            result.add(table.getRowList().get(rowNo).getValueAt(0).asString());
        // KeyCache is emptied after the diff, so the next comparison starts from an empty table.
        clearKeyCache();

        if (tableName == "HhClient")
            clearClientsCache();
        else if (tableName == "HhOrder")
            clearReportsCache();

        Log.v(LOG_DATABASE, "compareRowHashes-" + tableName + " completed in " + (System.currentTimeMillis() - t) + " ms.");
        return result;
    }

    /**
     * Performs the same diff on the integer Id column of a reference table, with no user scoping.
     * Key comes back as text and is parsed, so a non-numeric key throws NumberFormatException.
     */
    protected List<Integer> compareViewRowHashes(String tableName, List<RowHashDto> tuples) {
        long t = System.currentTimeMillis();
        loadKeysToCache(tuples);
        executeNonQuery(String.format("DELETE FROM %s WHERE Id NOT IN (SELECT Key FROM KeyCache)", tableName));
        DataTable table = executeQuery(String.format("SELECT Key FROM KeyCache K WHERE NOT EXISTS (SELECT 0 FROM %s X WHERE X.Id=K.Key AND X.RowHash=K.RowHash)", tableName));
        List<Integer> result = new ArrayList<>();
        for (int rowNo = 0; rowNo < table.getRowCount(); rowNo++)
            result.add(Integer.parseInt(table.getRowList().get(rowNo).getValueAt(0).asString()));
        clearKeyCache();
        Log.v(LOG_DATABASE, "compareViewRowHashes-" + tableName + " completed in " + (System.currentTimeMillis() - t) + " ms.");
        return result;
    }

    /**
     * Replaces KeyCache's contents with the given pairs in multi-row INSERT statements inside one
     * transaction. An empty list inserts nothing and leaves KeyCache empty.
     */
    protected void loadKeysToCache(List<RowHashDto> tuples) {
        try {
            // Locking is switched off only for the bulk insert. The finally block always ends the
            // transaction and turns locking back on, even when an insert throws.
            db.setLockingEnabled(false);
            db.beginTransaction();
            clearKeyCache();
            // Batching keeps each statement's bound values well within SQLite's limit on
            // parameters per statement.
            int bulkSize = 200;
            StringBuilder sql = new StringBuilder("INSERT INTO KeyCache (Key, RowHash) VALUES ");
            List<Object> args = new ArrayList<>();

            for (int i = 0; i < tuples.size(); i++) {
                sql.append("(?, ?)");
                args.add(tuples.get(i).getId());
                args.add(tuples.get(i).getRowHash());
                // The first flush happens at i=200 and carries 201 pairs (402 values); later
                // flushes carry 200 pairs. With 250 pairs, 201 go at i=200 and the remaining 49 go
                // in the final statement.
                if (i > 0 && i % bulkSize == 0) {
                    executeNonQuery(sql.toString(), args.toArray());
                    sql = new StringBuilder("INSERT INTO KeyCache (Key, RowHash) VALUES ");
                    args = new ArrayList<>();
                } else if (i + 1 < tuples.size())
                    sql.append(",");
            }
            // 43 is the length of the bare INSERT prefix
            if (sql.length() > 43)
                executeNonQuery(sql.toString(), args.toArray());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Rethrowing passes the failure on to the caller once the finally block has ended the
            // transaction and turned locking back on.
            throw e;
        } finally {
            db.endTransaction();
            db.setLockingEnabled(true);
        }
    }

    protected void clearKeyCache() {
        // Called both before loading and after diffing, so stale keys never leak into the next
        // comparison.
        executeNonQuery("DELETE FROM KeyCache");
    }

    /**
     * Looks each row up by Id within one transaction and lets the updater insert or update it. The
     * id is bound as text, and SQLite converts it for comparison with the INTEGER Id column.
     * Exceptions are rethrown after the finally block has called commitTransaction.
     */
    protected void saveViewRows(String tableName, List<BaseDto> rows, IViewUpdater updater) {
        // create sql query to detect if the row exists
        String sql = String.format("SELECT 0 FROM %s WHERE Id=? LIMIT 1", tableName);
        try {
            startTransaction();
            for (int i = 0; i < rows.size(); i++) {
                BaseDto row = rows.get(i);
                DataTable table = executeQuery(sql, "" + updater.getId(row));
                if (i > 0 && i % 100 == 0)
                    Log.d(this.getClass().getName(), "saveViewRows: i=" + i);
                if (table.getRowCount() == 0)
                    updater.create(row);
                else
                    updater.update(row);
            }
            commitTransaction();
        } catch (Exception e) {
            throw e;
        } finally {
            commitTransaction();
        }
    }

    /**
     * Same mapping as the overload below, but with bind values, as getUnits needs for its optional
     * Type placeholder.
     */
    private List<BaseDto> getViewRows(String sql, String[] args, IDataRowToDto converter) {
        DataTable table = executeQuery(sql, args);
        List<BaseDto> result = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(converter.parseDataRow(table.getRowList().get(i)));
        return result;
    }

    /**
     * Runs sql without bind values and turns each row into a DTO through the converter, in query
     * order.
     */
    protected List<BaseDto> getViewRows(String sql, IDataRowToDto converter) {
        DataTable table = executeQuery(sql);
        List<BaseDto> result = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++)
            result.add(converter.parseDataRow(table.getRowList().get(i)));
        return result;
    }

    // Localized value from Lookup, preferring the given language
    private String getLookupSql(String viewName, String pKey, int languageId) {
        // The value of the given language sorts first because its LanguageId is mapped to 0;
        // otherwise the lowest LanguageId wins. With languageId 3, rows in languages 2 and 3 give
        // 3; rows in 2 and 5 give 2; no row gives '-TNA-'. pKey is inserted as an SQL expression
        // such as Crop.Id, not as a bound value.
        return String.format("IFNULL ((SELECT Value FROM Lookup WHERE ViewName='%s' AND PKey=%s "
                        + "ORDER BY (CASE LanguageId WHEN %d THEN 0 ELSE LanguageId END) LIMIT 1), '-TNA-') "
                , viewName, pKey
                , languageId
        );
    }

    /**
     * The first character is an uppercase A to Z (65 plus 0 to 25), and the rest are lowercase.
     * wordSize must be at least 1, because arr[0] is always written.
     */
    protected String getRandomString(int wordSize) {
        char[] arr = new char[wordSize];
        arr[0] = (char) (rand.nextInt(26) + 65);
        for (int i = 1; i < wordSize; i++)
            arr[i] = (char) (rand.nextInt(26) + 97);
        return new String(arr);
    }

    /**
     * Test fixture with random names, address and country, and fixed coordinates; the id, dates
     * and RowHash keep the DTO's defaults.
     */
    public ClientDto randomClient() {
        ClientDto client = new ClientDto();
        client.setFirstName(getRandomString(10));
        client.setLastName(getRandomString(10));
        client.setEmail("asdf@sadfg.com");
        client.setLatitude(41.5);
        client.setLongitude(29.6);
        client.setAltitude(155D);
        client.setAddressText(getRandomString(10) + " " + getRandomString(15) + " " + getRandomString(10));
        client.setCountry(getRandomString(10));
        client.setUserUniqueId(getUserId());
        return client;
    }

    /**
     * Test fixture attached to the given client, with a random name, fixed coordinates and a size
     * of 42 ha.
     */
    public FieldDto randomField(String clientId) {
        FieldDto field = new FieldDto();
        field.setClientUniqueId(clientId);
        field.setFieldName(getRandomString(10));
        field.setLongitude(-1.34);
        field.setLatitude(20.43);
        field.setAltitude(500D);
        field.setFieldSize(42);
        field.setFieldSizeUnit("ha");
        return field;
    }

    /**
     * Test order with status 1 and RowHash 0, which isDbDirty counts as unsynced. getUserId() must
     * be non-null because of toLowerCase().
     */
    public OrderDto randomOrder(String fieldUniqueId) {
        OrderDto result = new OrderDto();
        result.setOrderTypeId(OrderDto.ORDER_TYPE_SOIL);
        result.setOrderStatusId(1);
        result.setUserUniqueId(getUserId().toLowerCase());
        result.setFieldUniqueId(fieldUniqueId);
        result.setIsPaid(false);
        result.setUpdSeq(0);
        result.setRowHash(0);
        return result;
    }

    /**
     * 32 columns and 32 placeholders; createOrder passes its arguments in exactly this order, so a
     * column added here needs an argument added there.
     */
    private String getOrderInsertStringBase() {
        return "INSERT INTO HhOrder (UniqueId, Id, OrderTypeId, OrderStatusId, UserUniqueId, ClientUniqueId, FieldUniqueId, "
                + "CropAdvices, IsComplete, IsPaid, SampleCount, EcValue, SoilTemperature, SoilHumidity, DeviceSerialNumber, "
                + "Profile, MaterialType, Material, Description, LimeQuestionAnswers, "
                + "Latitude, Longitude, Barcode, ProductKeyId, "
                + "AdamsResult, RResult, ReportResult, ReportLink, "
                + "CreationDate, UpdateDate, UpdSeq, RowHash) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    }

    /**
     * 31 SET placeholders followed by the UniqueId; updateOrder passes UpdSeq before UpdateDate,
     * matching this order.
     */
    private String getOrderUpdateStringBase() {
        return "UPDATE HhOrder SET Id=?, OrderTypeId=?, OrderStatusId=?, UserUniqueId=?, ClientUniqueId=?, FieldUniqueId=?, "
                + "CropAdvices=?, IsComplete=?, IsPaid=?, ScanText=?, SampleCount=?, EcValue=?, SoilTemperature=?, SoilHumidity=?, DeviceSerialNumber=?, "
                + "Profile=?, MaterialType=?, Material=?, Description=?, LimeQuestionAnswers=?, "
                + "Latitude=?, Longitude=?, Barcode=?, ProductKeyId=?, "
                + "AdamsResult=?, RResult=?, ReportResult=?, ReportLink=?, UpdSeq=?, UpdateDate=?, RowHash=?"
                + "WHERE UniqueId=?";
    }

    /**
     * Strategy for saveViewRows: getId supplies the integer key for the existence check, and
     * create or update writes the row.
     */
    interface IViewUpdater {

        void create(BaseDto dto);

        int getId(BaseDto dto);

        void update(BaseDto dto);
    }

    /**
     * Turns one DataRow into a DTO for getViewRows; each implementation reads the column names of
     * its own query.
     */
    interface IDataRowToDto {
        BaseDto parseDataRow(DataRow row);
    }

}
