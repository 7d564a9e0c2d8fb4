/*
 * Backs up every app table into one encrypted text file and restores it from that file.
 * exportBackup writes a Base64 header line, then, section by section, the lines each table's
 * export method returns, through a cipher from createCipher that is keyed by the stored backup
 * password. importBackup decrypts the file with the same cipher and skips the header. It reads tag
 * lines and record lines, and dispatchRecord sends each record's fields to the import method for
 * the current tag. The restore runs inside one database transaction, which is committed only when
 * every line is accepted.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationRepository;
import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupFile {
	/**
	 * importBackup rejects any file whose caller-supplied version differs from this value.
	 */
	public static int formatVersion = 2;
	// Initialization vector:
	private static final byte[] iv = {(byte)0x70,(byte)0x57,(byte)0x7b,(byte)0x3d,(byte)0xed,(byte)0x62,(byte)0xc0,(byte)0x4f,(byte)0x5e,(byte)0xed,(byte)0xab,(byte)0x65,(byte)0x54,(byte)0x1f,(byte)0x95,(byte)0x49};

	// Returns the backup file name:
	public static String exportBackup(String folder, Activity ctx, DatabaseHelper helper){
		// Saves all database contents into a file located in folder.
		// Activity ctx - activity context.
		ctx.getResources();
		
		Calendar now = Calendar.getInstance();
		// The name is built from year, month, day, hour and minute, so two exports in the same
		// minute share a name. The existing file is then deleted first.
		String destFileName = "bcp-"+String.format(Locale.getDefault(),"%tY%tm%td-%tH%tM", now, now, now, now, now)+".phb";
		String destFilePath = folder + "/" + destFileName;
		File newFile = new File(destFilePath);
		CipherOutputStream out=null;
		if(newFile.exists()){
			newFile.delete();
		}
		try{
			// A null cipher means createCipher failed and has already printed the error, so no
			// file is created.
			Cipher cipher = createCipher(ctx, Cipher.ENCRYPT_MODE);
			if(cipher==null){
				return null;
			}
			FileOutputStream fos=new FileOutputStream(destFilePath, false);
			out = new CipherOutputStream(fos, cipher);
		}catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
		
		// Any failure in a section aborts the whole export. writeHeader and writeLines rethrow
		// write errors as RuntimeException, and these are caught below.
		try{
		// Backup header:
		writeHeader(out);
		// Configuration settings:
		ArrayList<String> backupData = ConfigBackup.exportConfig(ctx, helper);
		// Sections are written in this order, and each table's first line carries its own start
		// tag. The reader therefore tracks the current tag line by line and does not rely on this
		// order.
		writeLines(out, backupData);
		// Caretaker:
		backupData = ServantDao.exportAll(ctx, helper);
		writeLines(out, backupData);
		// Resource:
		backupData = ResourceTable.exportResources(ctx, helper);
		writeLines(out, backupData);
		// Resource charge:
		backupData = ResourcePriceDao.getPriceSummaries(ctx, helper);
		writeLines(out, backupData);
		// Service:
		backupData = ServiceDao.listServicesAsText(ctx, helper);
		writeLines(out, backupData);
		
		// Users:
		backupData = UserTable.exportAllUsers(ctx, helper);
		writeLines(out, backupData);
		// Alternative contacts:
		backupData = AltContactDao.listAllAsStrings(ctx, helper);
		writeLines(out, backupData);
		// Species:
		backupData = SpeciesDao.listSpeciesLabels(ctx, helper);
		writeLines(out, backupData);
		// Breeds:
		backupData = BreedDao.listBreeds(ctx, helper);
		writeLines(out, backupData);
		// Food:
		backupData = FoodDao.getFoodStrings(ctx, helper);
		writeLines(out, backupData);
		// Medicine:
		backupData = MedicineDb.toStringList(ctx, helper);
		writeLines(out, backupData);
		// Vaccination:
		backupData = VaccinationDao.listAsStrings(ctx, helper);
		writeLines(out, backupData);
		// Pets:
		backupData = PetDao.exportAll(ctx, helper);
		writeLines(out, backupData);
		// Pet photos:
		backupData = PetPhotoTable.serializeAll(ctx, helper);
		writeLines(out, backupData);
		// Pet food:
		backupData = PetFoodDao.getPetFoodStrings(ctx, helper);
		writeLines(out, backupData);
		// Pet medication:
		backupData = PetMedicationStore.exportAllAsStrings(ctx, helper);
		writeLines(out, backupData);
		// Pet vaccination:
		backupData = PetVaccTable.serializeAll(ctx, helper);
		writeLines(out, backupData);
		// Reservations:
		backupData = ReservationRepository.getReservationStrings(ctx, helper);
		writeLines(out, backupData);
		// Reservation tasks: 
		backupData = TodoTaskStore.listAsEncodedStrings(ctx, helper);
		writeLines(out, backupData);
		// Reservation pet: 
		backupData = ReservationPetDb.listPetStrings(ctx, helper);
		writeLines(out, backupData);
		// Reservation history: 
		backupData = HistoryTable.exportAllAsStrings(ctx, helper);
		writeLines(out, backupData);
		}catch (Exception ex){
			// The stream is closed so the file handle is released, and null tells the caller the
			// export failed.
			try{ out.close(); }catch (Exception e){}
			return null;
		}
		
		try{
			// Closing the cipher stream writes its remaining output; if that fails, the export is
			// reported as failed.
			out.flush();
			out.close();
		}catch (Exception ex){
			return null;
		}
		
		// Remove older backup copies:
		try{
			File dirFile=new File(folder);
			String[]flist = dirFile.list();
			// Every other .phb file in the folder is deleted, which leaves only the new backup.
			// Names that end with the new file's name are kept too.
			for(String name:flist){
				if(name.endsWith(".phb")&&!name.endsWith(destFileName)){
					File fileToDel=new File(folder+"/"+name);
					fileToDel.delete();
				}
			}
		}catch (Exception ex){}
		
		return destFilePath;
	}
	public static Cipher createCipher(Context ctx, int mode) {
		Cipher result = null;
		String accessKey;
		// When a password is stored, its UTF-8 bytes overwrite the start of this default key, cut
		// off at the key's length. For example, a three-byte password replaces only the first
		// three bytes, so the key length stays the same.
		byte[] appKey="BACKUP_KEY_PLACEHOLDER_32_BYTES_".getBytes(), encodedPass;
	    SecretKeySpec skeySpec;
		IvParameterSpec ivSpec;
	    try {
	    	// Let's get the app password:
			accessKey=ctx.getSharedPreferences( ctx.getPackageName(), Context.MODE_PRIVATE).getString(ctx.getString(R.string.appBackupPass_shPrefName), "");
			if(!accessKey.isEmpty()){
				encodedPass = accessKey.getBytes("UTF-8");
				System.arraycopy(encodedPass, 0, appKey, 0, (encodedPass.length<appKey.length)?encodedPass.length:appKey.length);
			}
			skeySpec = new SecretKeySpec(appKey, "AES");
			ivSpec=new IvParameterSpec(iv);
			// CFB8 needs no padding, so the encrypted output has the same length as the text
			// written.
			result = Cipher.getInstance("AES/CFB8/NoPadding");
			result.init(mode, skeySpec, ivSpec);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return result;
	}
	private static void writeHeader(CipherOutputStream out) {
		try{
			// App header: 
			out.write((BackupFile.encodeBase64("phflb")+"\n").getBytes());
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}				
	}
	private static void writeLines(CipherOutputStream out, ArrayList<String>lines) {
		// Table exports return null when they have no rows, as listBreeds does, and that section
		// is then skipped. Null lines are skipped as well.
		if(lines==null){
			return;
		}
		for(String line:lines){
			if (line==null){
				continue;
			}
			try{
				out.write((line+"\n").getBytes());
			}catch(Exception ex){
				throw new RuntimeException(ex);
			}				
		}
	}
	private static void dispatchRecord(Activity ctx, DatabaseHelper helper,
			String tag, long drid, String[] fields, boolean clearOldData) {
		
		// Tags are compared with string resources, so the tag text used on export and on import
		// comes from the same resources. A tag that matches none of these branches is ignored
		// without error.
		if(tag.equals(ctx.getResources().getString(R.string.a0f))){
			ConfigBackup.importConfig(ctx, helper, fields);
		}else if(tag.equals(ctx.getResources().getString(R.string.a1f))){
			ResourceTable.importResource(ctx, helper, drid, fields, clearOldData);
		}else if(tag.equals(ctx.getResources().getString(R.string.a22f))){
			ResourcePriceDao.savePriceFromStrings(ctx, helper, drid, fields, clearOldData);
		}else if(tag.equals(ctx.getResources().getString(R.string.a21f))){
			ServiceDao.parseAndInsertService(ctx, helper, drid, fields, clearOldData);
		}else	
		if(tag.equals(ctx.getResources().getString(R.string.a2f))){
			ServantDao.updateServantFromStrings(ctx, helper, drid, fields, clearOldData);
		}else if(tag.equals(ctx.getResources().getString(R.string.a3f))){
			UserTable.applyImportedStrings(ctx, helper, drid, fields, clearOldData);
		}else if(tag.equals(ctx.getResources().getString(R.string.a4f))){
			AltContactDao.parseAndInsert(ctx, helper, drid, fields, clearOldData);
		}else if(tag.equals(ctx.getResources().getString(R.string.a5f))){
			SpeciesDao.saveSpeciesFromLabels(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a6f))){
			BreedDao.importBreeds(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a7f))){
			PetDao.importFromStrings(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a8f))){
			FoodDao.importFood(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a9f))){
			MedicineDb.insertFromStrings(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a10f))){
			VaccinationDao.restoreFromStrings(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a11f))){
			// Pet photos
			PetPhotoTable.parseAndInsert(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a12f))){
			// Pet food
			PetFoodDao.insertFromStrings(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a13f))){
			// Pet medication
			PetMedicationStore.importFromStrings(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a14f))){
			//Pet vaccination
			PetVaccTable.parseAndInsert(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a15f))){
			//Reservations
			ReservationRepository.saveParsedReservation(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a17f))){
			//Reservation Tasks
			TodoTaskStore.restoreFromEncoded(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a23f))){
			//Reservation Pets
			ReservationPetDb.savePetsFromStrings(ctx, helper, drid, fields, clearOldData);
		}else 
		if(tag.equals(ctx.getResources().getString(R.string.a40f))){
			//Event history records:
			HistoryTable.importRecord(ctx, helper, drid, fields);
		}
	}
	/**
	 * Runs inside importBackup's transaction, so a failed restore rolls these deletes back as
	 * well.
	 */
	private static void deleteAllTables(Activity ctx, DatabaseHelper helper, boolean clearOldData) {
		if(!clearOldData){
			return;
		}
		PetVaccTable.deleteAll(ctx, helper);
		PetMedicationStore.deleteAll(ctx, helper);
		PetFoodDao.deleteAll(ctx, helper);
		PetPhotoTable.deleteAll(ctx, helper);
		VaccinationDao.deleteAll(ctx, helper);
		MedicineDb.deleteAll(ctx, helper);
		FoodDao.deleteAllFoods(ctx, helper);
		PetDao.deleteAll(ctx, helper);
		BreedDao.deleteAll(ctx, helper);
		SpeciesDao.deleteAllSpecies(ctx, helper);
		AltContactDao.deleteAll(ctx, helper);
		UserTable.deleteAllUsers(ctx, helper);
		ServantDao.deleteAll(ctx, helper);
		TodoTaskStore.deleteAll(ctx, helper);
		ResourceTable.deleteAll(ctx, helper);
		ServiceDao.deleteAllServices(ctx, helper);
		ResourcePriceDao.deleteAllResourcePrices(ctx, helper);
		ReservationRepository.deleteAllReservations(ctx, helper);
		ReservationPetDb.deleteAll(ctx, helper);
		HistoryTable.deleteAll(ctx, helper);
	}
	
	public static boolean importBackup(boolean clearOldData, int fileVersion, String filePath, Activity ctx, DatabaseHelper helper){
		try{
			if(!new File(filePath).canRead()){
				return false;
			}
		}catch(Exception ex){}
		try{
			// The reminder service is sent "RM" before the restore and "ST" after it, and a
			// failure of either call does not stop the import.
			ReminderService.dispatchAction(ctx, "RM", "");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		CipherInputStream in = null;
		FileInputStream fis=null;
		Cipher cipher;
		BufferedReader reader;
		
		String line, curTag="";
		Long currentRecordId=null;
   		try{
   			// Every delete and insert below joins this transaction, and endTransaction later
   			// commits only if setTransactionSuccessful was called.
   			helper.getWritableDatabase().beginTransaction();
   		}catch(Exception ex){
   			ex.printStackTrace();
   			return false;
   		}
		boolean isComplete=true;
		// The do/while(false) block lets any failure break straight to the transaction handling
		// below.
		do{
	   		try{
	   			cipher = createCipher(ctx,Cipher.DECRYPT_MODE);
	   			fis=new FileInputStream(filePath);
				in = new CipherInputStream(fis, cipher);
				reader = new BufferedReader(new InputStreamReader(in));
				// Delete all the old records if requested:
				deleteAllTables(ctx, helper, clearOldData);
				// Skip file header:
				reader.readLine();
				while ((line = reader.readLine()) != null){
					// A tag line can also carry the first record of its section, so after the tag
					// is read the same line is still parsed as a record.
					if(line.startsWith("<t>")){
						String start = "<t>";
						String end = "</t>";
						curTag=line.substring(line.indexOf(start)+start.length(), line.indexOf(end));
						// Check if Tag is correct, e.g. a5f:
						boolean isTagOk =false;
						// Only tags a0f through a49f are accepted. Any other tag ends the import
						// as incomplete.
						for(int i=0; i<50;i++){
							if(curTag.equals("a"+i+"f")){
								isTagOk=true;
								break;
							}
						}
						if(!isTagOk){
							isComplete=false;
							break;
						}
					}
					String start = "<dr=";
		    		String end = "<f0>";
	    			currentRecordId = null;
	    			// The id runs from just after "<dr=" to one character before "<f0>", so
	    			// "<dr=12><f0>..." gives "12". A line without a parsable id stops the import.
	    			String ids=line.substring(line.indexOf(start)+start.length(), line.indexOf(end)-1);
	    			String recordData=line.substring(line.indexOf(end), line.length());
	    			try{
	    				currentRecordId=Long.parseLong(ids);
	    			}catch(Exception ex){
	    				currentRecordId=null;
	    			}
	    			if(currentRecordId!=null){
	    				// Check current record:
	    				String[] tokens = recordData.split("</t>|</f[0-9]+>|</dr>");
	    				int index=0;
	    				for(String token:tokens){
	    					index++;
	    				}
	    				// A version mismatch is checked record by record, but the first record
	    				// that fails it ends the import as incomplete.
	    				if(fileVersion == BackupFile.formatVersion){
	    					if(curTag!=null && !curTag.equals("")){
	    						String[] values=recordData.split("</t>|</f[0-9]+>|</dr>");
			    				BackupFile.dispatchRecord(ctx, helper, curTag, currentRecordId, values, clearOldData);
	    					}
					    }else{
					    	isComplete=false;
					    	break;
					    }
    				}else{
    					isComplete=false;
    					break;
    				}
				}
	   		}catch (Exception ex){ 
	   			ex.printStackTrace(); 
	   			isComplete=false;
	   			break;
	   		}catch (Error err){
	   			// On an Error the transaction is ended without being marked successful, which
	   			// rolls it back, and the Error is then rethrown.
	   			helper.getWritableDatabase().endTransaction();
	   			throw err;
	   		}
		}while(false);
		try{
			if(isComplete){
	   			helper.getWritableDatabase().setTransactionSuccessful();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			isComplete=false;
		}
		helper.getWritableDatabase().endTransaction();
		try{
			ReminderService.dispatchAction(ctx, "ST", "");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Executed regardless of previous exceptions:
		try{
			// Both grid update stamps are set to the current time, whether or not the restore
			// succeeded.
			WebCalUpdateState state=new WebCalUpdateState();
			state.setLastGridUpdate(ctx, System.currentTimeMillis(), 1);
			state.setLastGridUpdate(ctx, System.currentTimeMillis(), 2);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// A null stream means the file was never opened, and this is reported as a failure even if
		// nothing else set isComplete false.
		if(in==null){
			isComplete=false;
		}
    	try{
        	if(in!=null){
        		in.close();
        	}
        	if(fis!=null){
        		fis.close();
        	}
    	}catch(Exception ex){
    	}
    	// Returns isComplete. True means every line was accepted and the transaction was
    	// committed.
    	return !(isComplete==false);
	}

	/** A null text, as an empty column gives, is encoded as the empty string. */
	public static String encodeBase64(String string) {
		if(string==null){
			string="";
		}
		// NO_WRAP keeps each encoded value free of line breaks, which matters because records are
		// read back one line at a time.
		return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
	}
	public static String decodeBase64(String string) {
		return new String(Base64.decode(string.getBytes(), Base64.NO_WRAP));
	}
}
