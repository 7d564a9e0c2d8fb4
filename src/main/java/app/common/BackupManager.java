/*
 * Writes the app's tables into an AES-encrypted text file, zips it into a timestamped backup
 * archive, and reads such archives back into the database. createBackup asks each table class for
 * its records as text lines, streams them through a CipherOutputStream built by createCipher,
 * prunes older archives and zips the result. restoreBackup extracts the archive, opens one
 * database transaction and hands the decrypted stream to parseFile. parseFile first clears the
 * tables or resets row ids, routes each tagged line through dispatchRecord, and in update mode
 * runs the post-restore cleanup. Backup and restore must use the same password preference and IV,
 * or the decrypted bytes will not match what was written.
 */
package app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationRepository;
import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import registration.AppRegistration;

@SuppressWarnings("unused")
public class BackupManager 
{
  /**
   * Fixed 16-byte IV, the AES block size that IvParameterSpec must match for this cipher;
   * createCipher uses it in both directions, so restore depends on it staying unchanged.
   */
  private static final byte[] cipherIv = {(byte)0x70,(byte)0x57,(byte)0x7b,(byte)0x3d,(byte)0xed,(byte)0x62,
                                          (byte)0xc0,(byte)0x4f,(byte)0x5e,(byte)0xed,(byte)0xab,(byte)0x65,
                                          (byte)0x54,(byte)0x1f,(byte)0x95,(byte)0x49};
  /**
   * Record format written by createBackup; parseFile runs the clear or id-reset handlers and
   * imports records only when the version passed to restoreBackup equals this value, and otherwise
   * just reads the lines through.
   */
  public static int formatVersion = 2;
   
  /**
   * Writes a single Base64-encoded marker line as the first plaintext line; parseFile skips the
   * first line unread, so restore does not check it. Failures here are swallowed, unlike in
   * writeLines.
   */
  private static void writeHeader(CipherOutputStream cipherOutStream)
  {
    try
    {
      String data = encodeBase64("phflb")+"\n";
      cipherOutStream.write(data.getBytes());
    }
    catch(Exception ex)    {}
  }

  /**
   * Null lists and null entries are skipped, and each entry gets a trailing newline so parseFile
   * can read it back with readLine; a write failure is rethrown unchecked so that createBackup's
   * catch deletes the partial file.
   */
  private static void writeLines(CipherOutputStream cipherOutStream, ArrayList<String> lines)
  {
    if(lines == null) return;
    for(String s : lines)
    {
      try
      {
        if(s == null) continue;
        cipherOutStream.write((s+"\n").getBytes()); 
      }
      catch(Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }
  
  /**
   * Expects NO_WRAP Base64 and builds the result with the platform's default charset; a null text
   * throws.
   */
  public static String decodeBase64(String text)
  {
    return new String(Base64.decode(text.getBytes(), Base64.NO_WRAP));
  }
  
  /**
   * Used for a full restore (update mode off): empties these tables before any record is read, so
   * the restored rows replace what was there instead of adding to it.
   */
  private static void runClearHandlers(Activity activity, DatabaseHelper db_, boolean update)
  {
    //clear all tables
    PetVaccTable.deleteAll(activity, db_);
    PetMedicationStore.deleteAll(activity, db_);
    PetFoodDao.deleteAll(activity, db_);
    PetPhotoTable.deleteAll(activity, db_);
    VaccinationDao.deleteAll(activity, db_);
    MedicineDb.deleteAll(activity, db_);
    FoodDao.deleteAllFoods(activity, db_);
    PetDao.deleteAll(activity, db_);
    BreedDao.deleteAll(activity, db_);
    SpeciesDao.deleteAllSpecies(activity, db_);
    AltContactDao.deleteAll(activity, db_);
    UserTable.deleteAllUsers(activity, db_);
    ServantDao.deleteAll(activity, db_);
    TodoTaskStore.deleteAll(activity, db_);
    ResourceTable.deleteAll(activity, db_);
    ServiceDao.deleteAllServices(activity, db_);
    ResourcePriceDao.deleteAllResourcePrices(activity, db_);
    ReservationRepository.deleteAllReservations(activity, db_);
    ReservationPetDb.deleteAll(activity, db_);
    HistoryTable.deleteAll(activity, db_);    
  }
  
  /**
   * Used for an update restore: runs before any record is read and is paired with
   * runPostRestoreHandlers, which runs after the last record; the importers then get bUpdateMode
   * true.
   */
  private static void runImportHandlers(Activity activity, DatabaseHelper db_, boolean update)
  {
    ReservationRepository.resetRdbIds(activity, db_);
    PetVaccTable.resetRdbIds(activity, db_);
    PetMedicationStore.resetRdbIds(activity, db_);
    PetFoodDao.resetRowIds(activity, db_);
    PetPhotoTable.resetRdbIds(activity, db_);
    VaccinationDao.clearAll(activity, db_);
    MedicineDb.resetRdbIds(activity, db_);
    FoodDao.resetRdbIds(activity, db_);
    PetDao.resetRdbIds(activity, db_);
    BreedDao.resetRdbIds(activity, db_);
    SpeciesDao.resetRdbIds(activity, db_);
    AltContactDao.resetRdbIds(activity, db_);
    UserTable.resetPhonebookIds(activity, db_);
    ServantDao.clearRdbIds(activity, db_);
    ResourceTable.resetRdbIds(activity, db_);
    TodoTaskStore.resetRdbIds(activity, db_);
  }
  
  /**
   * Returns the full path of the new archive, or null if the cipher stream cannot be opened or a
   * write or close fails, and in those cases the partial data file is deleted. The archive name is
   * bcp, then -full- or -cloud- depending on the ntbcp preference, then the local timestamp and
   * the archive suffix resource.
   */
  public static String createBackup(String backupPath, Activity activity, DatabaseHelper db_)
  {
    Resources res = activity.getResources();
    Calendar cal = Calendar.getInstance();
    SharedPreferences sPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

    String sDateTime = "";
    // With ntbcp unset a full backup is made; with it set a cloud backup holding only the data
    // file is made, which also logs an analytics event when consent is granted.
    if(!sPrefs.getBoolean("ntbcp", false)) 
      sDateTime = "-"+"full-";
    else
    {
      sDateTime = "-"+"cloud-"; 
      if(consent.ConsentChecker.isConsentGranted(activity))
      {
      // Obtain the FirebaseAnalytics instance
        try
        {
          // Any analytics failure is swallowed so it cannot stop the backup.
          FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
          Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NTB-pht-free");
          bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NTB_pht_free");
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ntb_cnt");
          firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch(Exception ex){}
      }
    }
    // Gives the four-digit year, two-digit month and day, a dash, then the 24-hour hour and
    // minute, one cal argument per conversion.
    String sTimestamp = String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", cal, cal, cal, cal, cal);

    String uwFileName = "bcp"+sDateTime+sTimestamp+activity.getString(R.string.text_bcp_zipFileSuffix);
    String cipherFileName = activity.getString(R.string.text_bcp_DbDataFileName);
    // A leftover data file from an earlier run is removed first; the FileOutputStream below also
    // opens in overwrite mode.
    File file = new File(backupPath+"/"+cipherFileName);
    if(file.exists()) 
      file.delete();
    
    Cipher cipher = null;
    FileOutputStream fileOutputStream = null;
    CipherOutputStream cipherOutStream = null;
    
    try
    {
      cipher = createCipher(activity, Cipher.ENCRYPT_MODE);
      fileOutputStream = new FileOutputStream(backupPath+"/"+cipherFileName, false);
      cipherOutStream = new CipherOutputStream(fileOutputStream, cipher); 
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
     
    try
    {
    // Restore reads lines in the order written here, so changing this order changes the order in
    // which dispatchRecord inserts rows.
    writeHeader(cipherOutStream);
    writeLines(cipherOutStream, ConfigBackup.exportConfig(activity, db_));  
    writeLines(cipherOutStream, ServantDao.exportAll(activity, db_));
    writeLines(cipherOutStream, ResourceTable.exportResources(activity, db_));
    writeLines(cipherOutStream, ResourcePriceDao.getPriceSummaries(activity, db_));
    writeLines(cipherOutStream, ServiceDao.listServicesAsText(activity, db_));
    writeLines(cipherOutStream, UserTable.exportAllUsers(activity, db_));
    writeLines(cipherOutStream, AltContactDao.listAllAsStrings(activity, db_));
    writeLines(cipherOutStream, SpeciesDao.listSpeciesLabels(activity, db_));
    writeLines(cipherOutStream, BreedDao.listBreeds(activity, db_));
    writeLines(cipherOutStream, FoodDao.getFoodStrings(activity, db_));
    writeLines(cipherOutStream, MedicineDb.toStringList(activity, db_));
    writeLines(cipherOutStream, VaccinationDao.listAsStrings(activity, db_));
    writeLines(cipherOutStream, PetDao.exportAll(activity, db_));
    writeLines(cipherOutStream, PetPhotoTable.serializeAll(activity, db_));
    writeLines(cipherOutStream, PetFoodDao.getPetFoodStrings(activity, db_));
    writeLines(cipherOutStream, PetMedicationStore.exportAllAsStrings(activity, db_));
    writeLines(cipherOutStream, PetVaccTable.serializeAll(activity, db_));
    writeLines(cipherOutStream, ReservationRepository.getReservationStrings(activity, db_));
    writeLines(cipherOutStream, TodoTaskStore.listAsEncodedStrings(activity, db_));
    writeLines(cipherOutStream, ReservationPetDb.listPetStrings(activity, db_));
    writeLines(cipherOutStream, HistoryTable.exportAllAsStrings(activity, db_));
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      try { cipherOutStream.close(); } catch(Exception e) {}
      try { fileOutputStream.close(); } catch(Exception e) {}
      file.delete();
      return null;
    }
    
    try
    {
      // Closing the CipherOutputStream finishes the cipher and closes the file stream too; the
      // data file is complete only after this.
      cipherOutStream.flush();
      cipherOutStream.close();
    }
    catch(Exception ex)
    {
      try { fileOutputStream.close(); } catch(Exception e) {}
      file.delete();
      return null;
    }

    //remove older backup archives; with ntbcp set, full backups are kept
    try
    {
      // Runs before the new archive is zipped, so it cannot remove it. Files ending in the archive
      // suffix are deleted, except full archives when ntbcp is set; with ntbcp unset, earlier full
      // and cloud archives both go. A missing directory makes list return null, and the resulting
      // exception is ignored.
      File filesPath = new File(backupPath);
      String[] fileNames = filesPath.list();
      for (String fileName : fileNames) 
      {
        if(fileName.endsWith(activity.getString(R.string.text_bcp_zipFileSuffix)))
        {
          if(sPrefs.getBoolean("ntbcp", false) == true)
          {
            if(fileName.contains("-"+"full-")) 
              continue;
          }

          if(fileName.endsWith(cipherFileName))
            continue;
          File toDelete = new File(backupPath+"/"+fileName);
          toDelete.delete();
        }
      }
    }
    catch(Exception ex) 
    {}
    
    String[] bcp_content = null;
    // A full backup adds the photo directory resource and an HTML entry to the data file; a cloud
    // backup holds the data file only.
    if(!sPrefs.getBoolean("ntbcp", false)) //full backup: data file, photos and HTML
    {
      bcp_content = new String[]{ activity.getString(R.string.text_bcp_DbDataFileName),
                                      activity.getString(R.string.photo_dir),
                                      "HTML"
                                    };
    }
    else //data file only
    {
      bcp_content = new String[]{ activity.getString(R.string.text_bcp_DbDataFileName) };
    }
    ZipArchive.createZip(backupPath, uwFileName, bcp_content);
    
    
    //delete intermediate cipher file
    file = new File(backupPath+File.separator+activity.getString(R.string.text_bcp_DbDataFileName));
    // Plaintext is never written to disk here, and the encrypted data file is removed once zipped
    // so only the archive remains.
    file.delete();

    AppRegistration appReg = new AppRegistration();
    appReg.registerBackup(activity, backupPath, uwFileName);
    return backupPath + File.separator + uwFileName;
  }
  
    
  /**
   * Builds AES/CFB8/NoPadding with the shared IV. The key starts as fixed default bytes; a
   * non-empty backup password preference overwrites the first bytes with its UTF-8 bytes, and a
   * longer password is cut off, so the key length stays the same. For example, password abc
   * replaces bytes 0 to 2 and leaves the rest. CFB8 works byte by byte, so the encrypted file has
   * the same length as the text. Returns null if setup fails.
   */
  private static Cipher createCipher(Context ctx, int opmode)
  {
    // getBytes returns a fresh array on each call, so copying the password over it does not change
    // the default for later calls.
    byte[] defaultKey = "BACKUP_KEY_PLACEHOLDER_32_BYTES!".getBytes();
    Cipher cipher = null;

    try
    {
      SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
      String userPass = sharedPreferences.getString(ctx.getString(R.string.appBackupPass_shPrefName), "");
      if(!userPass.isEmpty())
      {
        byte[] userKey = userPass.getBytes("UTF-8");
        System.arraycopy(userKey, 0, defaultKey, 0, (userKey.length < defaultKey.length) ? userKey.length : defaultKey.length);
      }

      SecretKeySpec secret = new SecretKeySpec(defaultKey, "AES");

      IvParameterSpec iv = new  IvParameterSpec(cipherIv); 
      cipher = Cipher.getInstance("AES/CFB8/NoPadding");
      cipher.init(opmode, secret, iv);
    }
    catch (Exception ex) 
    {
      ex.printStackTrace();
    }
        
    return cipher;
  }

  /**
   * Compares the tag with the string resource values named a0f, a1f and so on, and hands the
   * record's id and tokens to the matching table importer; a tag matching none of them is ignored
   * without error. The config and history importers get no update flag, and the config importer
   * gets no id either.
   */
  private static void dispatchRecord(Activity activity, DatabaseHelper db_, String tag, long rawId, String[] tokens, boolean bUpdateMode)
  {
    if(tag.equals(activity.getResources().getString(R.string.a0f)))
      ConfigBackup.importConfig(activity, db_, tokens); 
    else if(tag.equals(activity.getResources().getString(R.string.a1f)))
      ResourceTable.importResource(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a22f)))
      ResourcePriceDao.savePriceFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a21f)))
      ServiceDao.parseAndInsertService(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a2f)))
      ServantDao.updateServantFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a3f)))
      UserTable.applyImportedStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a4f)))
      AltContactDao.parseAndInsert(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a5f)))
      SpeciesDao.saveSpeciesFromLabels(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a6f)))
      BreedDao.importBreeds(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a7f)))
      PetDao.importFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a8f)))
      FoodDao.importFood(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a9f)))
      MedicineDb.insertFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a10f)))
      VaccinationDao.restoreFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a11f)))
      PetPhotoTable.parseAndInsert(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a12f)))
      PetFoodDao.insertFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a13f)))
      PetMedicationStore.importFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a14f)))
      PetVaccTable.parseAndInsert(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a15f)))
      ReservationRepository.saveParsedReservation(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a17f)))
      TodoTaskStore.restoreFromEncoded(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a23f)))
      ReservationPetDb.savePetsFromStrings(activity, db_, rawId, tokens, bUpdateMode);
    else if(tag.equals(activity.getResources().getString(R.string.a40f)))
      HistoryTable.importRecord(activity, db_, rawId, tokens);
  }
  
  /**
   * Runs only in update mode and only when the loop reached end of file without a stop; it
   * finishes the sequence started by runImportHandlers.
   */
  private static void runPostRestoreHandlers(Activity activity, DatabaseHelper db_)
  {
    ReservationRepository.deleteUnsyncedReservations(activity, db_);
    PetVaccTable.deleteUnsynced(activity, db_);
    PetMedicationStore.deleteUnassigned(activity, db_);
    PetFoodDao.deleteUnsaved(activity, db_);
    PetPhotoTable.deleteUnsynced(activity, db_);
    VaccinationDao.deleteUnsent(activity, db_);
    MedicineDb.deleteUnlinked(activity, db_);
    FoodDao.deleteUnsyncedFoods(activity, db_);
    PetDao.deleteUnsynced(activity, db_);
    BreedDao.deleteUnsynced(activity, db_);
    SpeciesDao.deleteUnsyncedSpecies(activity, db_);
    AltContactDao.deleteUnsaved(activity, db_);
    UserTable.deleteTemporaryUser(activity, db_);
    ServantDao.deleteUnsynced(activity, db_);
    ResourceTable.removeTempRow(activity, db_);
    TodoTaskStore.deleteUnsynced(activity, db_); 
  }
  
  /**
   * Must run inside a transaction opened by the caller: it marks the transaction successful only
   * when every line parsed, and restoreBackup's endTransaction then commits, otherwise everything
   * including the table clear rolls back. Returns true on success. With a version other than
   * formatVersion nothing is cleared or imported, yet a well-formed file still returns true.
   */
  private static boolean parseFile(Activity activity, int version, boolean updateMode, InputStream instream, DatabaseHelper db_)
  {
    BufferedReader inFileReader = new BufferedReader(new InputStreamReader(instream));
    boolean bIsDataOk = true;
    boolean bQuit = false;
    boolean bUpdateMode = updateMode; 
    try
    {
      if(version == formatVersion && updateMode == true)
      {
        runImportHandlers(activity, db_, updateMode);
      }
      else if(version == formatVersion && updateMode == false)
      {
        runClearHandlers(activity, db_, updateMode);
      }
      
      //noinspection UnusedAssignment
      String sTag = "", sData = "";
      // This is the header written by writeHeader, and it is not checked.
      inFileReader.readLine(); //skip the header line
      while (true)
      {
        String line = inFileReader.readLine();
        if(line == null) break;
        else
        {
          // A line starting with <t> sets the current tag; a line without one keeps the last tag
          // seen, and before any tag line the tag stays empty and the record is skipped below.
          if(line.startsWith("<t>"))
          {
            sTag = line.substring(line.indexOf("<t>")+3, line.indexOf("</t>"));

            //only tags a0f..a49f are accepted
            boolean bIsTagValid = false;
            // Only tags a0f through a49f pass; any other tag stops the whole parse and makes it
            // fail.
            for(int i=0; i<50; i++)
            {
              if(sTag.equals("a"+i+"f"))
              {
                bIsTagValid = true;
                break;
              }
            }

            if(bIsTagValid == false) { bQuit = true; break; }
          }
          
          String sRawId = null; Long rawId = null; String[] tokens;
          // The id runs from after <dr= to the character before <f0>, dropping the character in
          // between. For example, <t>a7f</t><dr=12><f0>Rex</f0> gives id 12 and sData
          // <f0>Rex</f0>.
          sRawId = line.substring(line.indexOf("<dr=")+4, line.indexOf("<f0>")-1);
          sData = line.substring(line.indexOf("<f0>"), line.length());
          try
          { 
            rawId = Long.parseLong(sRawId); 
          }
          catch(Exception exp) {}
          
          // A non-numeric id stops the parse as a failure.
          if(rawId == null) { bQuit = true; break; }
          // Splitting on the closing markers leaves each field with its opening marker, and split
          // drops trailing empty strings: <f0>Rex</f0> gives the single token <f0>Rex, which is
          // the form the importers receive.
          tokens = (Pattern.compile("</t>|</f[0-9]+>|</dr>")).split(sData);

          for(String s : tokens)
          {
            if(s == null) { bQuit = true; break; }
          }
          if(bQuit) break;
          
          
          String[] parsed = (Pattern.compile("</t>|</f[0-9]+>|</dr>")).split(sData);
          if(version == formatVersion)
          {
            // Reached only for data lines that come before any <t> line, because an invalid tag
            // has already ended the loop.
            if(sTag == null || sTag.equals("")) continue;//ignore records without a tag
            dispatchRecord(activity, db_, sTag, rawId, parsed, bUpdateMode);
          }
        }
     }

      if(!bQuit && version == formatVersion && updateMode == true)
      {
        runPostRestoreHandlers(activity, db_);
      }

      if(bQuit) bIsDataOk = false;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      bIsDataOk = false;
    }
    
    if(bIsDataOk == true)
    {
      try
      {
        // setTransactionSuccessful throws if no transaction is open on this thread, and that is
        // turned into a failure result.
        db_.getWritableDatabase().setTransactionSuccessful();
      }
      catch(Exception exp) { exp.printStackTrace(); bIsDataOk = false; }
    }
    return bIsDataOk;
  }
  
  
  /**
   * Returns true only when the data file was decrypted and parsed without error. The backup
   * directory comes from the app config. The archive is extracted twice, first for info.dat, whose
   * presence is the only check made on it, then for the data file. On failure the extracted files
   * stay in the backup directory.
   */
  public static boolean restoreBackup(boolean updateMode, int fileVersion, Uri inputDataInUri, Activity activity, DatabaseHelper db_)
  {
    boolean boolRetVal = false;
    ContentValues cv = DbInitializer.loadConfigValues(activity);
    if(cv == null) return false;
    
    String sBackupPath = cv.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));

    int fileExtractionCase = ZipArchive.EXTRACT_INFO;
    ZipArchive.extract(activity, inputDataInUri, sBackupPath, fileExtractionCase);
    if(!(new File(sBackupPath+File.separator+"info.dat")).exists()) return false;
    
    FileInputStream fis = null;
    CipherInputStream cis = null;
    
    fileExtractionCase = ZipArchive.EXTRACT_DATA;
    if(!ZipArchive.extract(activity, inputDataInUri, sBackupPath, fileExtractionCase)) return false;
    
    String sFullDbDataFileName = sBackupPath+File.separator+activity.getString(R.string.text_bcp_DbDataFileName);
    if(!(new File(sFullDbDataFileName)).exists()) return false;

    try 
    {
      // The reminder service gets RM before the import and ST after it, whatever the import
      // result; failures of either are only logged.
      ReminderService.dispatchAction(activity, "RM", "");
    }
    catch(Exception exp)   { exp.printStackTrace();}

    try
    {
      // The transaction spans the whole parse so that the changes made through db_ commit together
      // or not at all; the finally below ends it on every path.
      db_.getWritableDatabase().beginTransaction();
    }
    catch(Exception ex) 
    {
      ex.printStackTrace();
      return false;
    }

    boolean bImportResult = false;
    Cipher cipher;
    try
    { 
      cipher = createCipher(activity, Cipher.DECRYPT_MODE);
      fis = new FileInputStream(sFullDbDataFileName);
      cis = new CipherInputStream(fis, cipher);
      bImportResult = parseFile(activity, fileVersion, updateMode, cis, db_);
    }
    catch(Exception f) 
    { 
      f.printStackTrace();
    }   
    finally
    {
      // Commits only if parseFile called setTransactionSuccessful; otherwise it rolls back.
      db_.getWritableDatabase().endTransaction();
    }

    try
    {
      if(cis != null) cis.close();
      if(fis != null) fis.close();
    }
    catch(Exception ex) {}

    try 
    {
      ReminderService.dispatchAction(activity, "ST", "");
    }
    catch(Exception exp)   { exp.printStackTrace();}

    //mark both data sets as changed for the web calendar
    try
    {
      // Both web calendar data types, 1 and 2, get the current time as their last change, which
      // also requests an upload for each, even when the import failed.
      WebCalUpdateState webUpdateState = new WebCalUpdateState();
      webUpdateState.setLastGridUpdate(activity, System.currentTimeMillis(), 1);
      webUpdateState.setLastGridUpdate(activity, System.currentTimeMillis(), 2);
    }
    catch(Exception exp)   { exp.printStackTrace();}

    if(bImportResult == false)
    {
      boolRetVal = false;
    }
    else
    {
      //delete intermediate cipher file
      File file = new File(sFullDbDataFileName);
      if(file.exists())
        file.delete();
      
      //delete info.dat extraction
      file = new File(sBackupPath+File.separator+"info.dat");
      if(file.exists())
        file.delete();
      
      boolRetVal = (cis != null);
    }
   
    return boolRetVal;
  }
  
  
  /**
   * Delegates to BackupFile; writeHeader uses it for the header line.
   */
  public static String encodeBase64(String text)
  {
    return BackupFile.encodeBase64(text);
  }

}
