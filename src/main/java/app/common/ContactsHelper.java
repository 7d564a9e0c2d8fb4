/*
 * Moves person data between the app and the Android contacts provider. Reads return one contact's
 * name, phone, email and street as ContentValues under the keys fn, nm, tn, em and ad. Writes go
 * out as ContentProviderOperation batches through applyBatch. insertContact first asks
 * findContactIdByNameAndPhone for a match and inserts only when none exists, then maps the new raw
 * contact to its aggregate id with findContactIdByRawId. listUnlinkedContacts compares provider
 * contacts with the ids stored by UserTable, and -1 stands for "not found" or "failed" wherever an
 * int id is returned.
 */
package app.common;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsHelper {
	public static void deleteRawContact(Activity parentActivity, int rawContactId){
		ArrayList<ContentProviderOperation> ops =  new ArrayList<ContentProviderOperation>();
		// The id goes in as a selection argument string, so the provider binds it instead of
		// splicing it into the SQL.
		String[] args = new String[]{""+rawContactId};
		ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
			.withSelection(RawContacts.CONTACT_ID+"=?", args)
		    .build());
		// A failing batch is only printed, and the caller gets no signal either way.
		try{
			parentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Runs four separate queries against the Data table, one per MIME type, and reads only the
	 * first matching row of each; any kind the contact lacks stays an empty string.
	 */
	public static ContentValues getContactDetails(Activity parentActivity, int contactId){
		ArrayList<String> details = new ArrayList<String>();		
		String contctId = "";
		contctId += contactId;

		String [] projection = new String [] {Contacts._ID, Phone.NUMBER};   
		
    	Cursor pCur = null;
    	ContentValues actVals = new ContentValues(); // {name, phone, email, location}
    	
    	// obtain name
    	pCur = parentActivity.getContentResolver().query(
    			Data.CONTENT_URI,
                projection,
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactId)},
                null);
		String contactName = "";
    	if(pCur != null && pCur.moveToNext()){
    		contactName = pCur.getString(pCur.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME));
    	}
    	if(pCur != null) pCur.close();
    	// obtain phone
    	pCur = parentActivity.getContentResolver().query(
    			Data.CONTENT_URI,
                projection,
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactId)},
                null);
		String contactPhone = "";
    	if(pCur != null && pCur.moveToNext()){
    		contactPhone = pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
		}	    	
    	if(pCur != null) pCur.close();
    	// obtain email
    	pCur = parentActivity.getContentResolver().query(
    			Data.CONTENT_URI,
                projection,
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactId)},
                null);
		String contactEmail = "";
    	if(pCur != null && pCur.moveToNext()){
    		contactEmail = pCur.getString(pCur.getColumnIndex(CommonDataKinds.Email.ADDRESS));
		}	    	
    	if(pCur != null) pCur.close();    	
    	// obtain address - location
    	pCur = parentActivity.getContentResolver().query(
    			Data.CONTENT_URI,
                new String[]{Contacts._ID, CommonDataKinds.StructuredPostal.STREET},
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactId)},
                null);
		String contactLocation = "";
    	if(pCur != null && pCur.moveToNext()){
    		contactLocation = pCur.getString(pCur.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
		}	    	
    	if(pCur != null) pCur.close();    	
    	
    	// assign values
    	/* parse name */
        String firstname = "", lastname = "";
        
        // The display name splits on each space or tab: "A B C" gives fn "A" and nm "B C". A
        // one-word name leaves nm empty, and an empty name leaves both empty.
        String[] nameSegments = contactName.split("[ \t]");
        for(int i=0; i< nameSegments.length; i++){
       	 if(i==0){
       		 firstname = nameSegments[i];
       	 }else{
       		 if(lastname.length() > 0) lastname += " ";
       		 lastname += nameSegments[i];
       	 }
        } 
    	actVals.put("fn", firstname);
    	actVals.put("nm" , lastname);
    	actVals.put("tn" , contactPhone);
    	actVals.put("em" , contactEmail);
    	actVals.put("ad", contactLocation);
    	// close the cursor
		if(pCur != null){
    		pCur.close();
    	}
    	
        return actVals;

	}
	/**
	 * Returns one "name cxn:id" string, such as "Name cxn:12", for each provider contact whose _ID
	 * is not among UserTable.listPhonebookIds. The strings are sorted as plain text, so the order
	 * follows the display name first.
	 */
	public static String[] listUnlinkedContacts(Activity parentActivity, DatabaseHelper dbHelper){
		ArrayList<String> contList = new ArrayList<String>();
		int[] rawContactIds = UserTable.listPhonebookIds(parentActivity, dbHelper);
		Cursor cursor ;
		try {
			// query all contacts

			cursor= parentActivity.getContentResolver().query(Contacts.CONTENT_URI,null,null, null, null);
		    if(cursor!=null && cursor.getCount() > 0){
		        while(cursor.moveToNext()){

		            String contactId=cursor.getString(cursor.getColumnIndex(Contacts._ID));
		            String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		            // is contact already linked with record in profile
		            boolean contactLinked = false;
		            for(int linkedId : rawContactIds){
		            	// Each contact is checked against the whole linked-id array, so the cost
		            	// grows with the number of contacts times the number of linked ids.
		            	if(Integer.parseInt(contactId) == linkedId){
		            		contactLinked = true;
		            		break;
		            	}
		            }
		            if(!contactLinked){
		                // A null display name is concatenated as the text null.
		                contList.add(name + " cxn:" + contactId);
		            }
		              
		        }
		    }
		    if(cursor != null){
		    	cursor.close();
		    }
		} catch (Exception e) 
		{
		}
		
		// Any exception inside the query loop is swallowed, so the array may hold only the
		// contacts read before the failure.
		String[] contToReturn = new String[contList.size()];
		for(int i=0; i<contList.size(); i++){
			contToReturn[i] = contList.get(i);
		}
		Arrays.sort(contToReturn);
		
		return contToReturn;
	}
	/**
	 * Walks every row of the Data table and returns the CONTACT_ID of the first row whose
	 * RAW_CONTACT_ID equals the argument. Rows with no contact id are skipped, and -1 means no
	 * match or no cursor.
	 */
	private static int findContactIdByRawId(Activity parentActivity, int rawContactId){
		Cursor pCur = null;
		int contactId = -1;
	   pCur = parentActivity.getContentResolver().query(Data.CONTENT_URI, null, null, null, null);
	    if (pCur == null) {
	        return -1;
	    }else{
	        for(int ii = 0; ii < pCur.getCount(); ii++){
	        	if (pCur.moveToNext()){
	        		if(pCur.getString(pCur.getColumnIndex(Data.CONTACT_ID)) != null){
	        			if(pCur.getInt(pCur.getColumnIndex(Data.RAW_CONTACT_ID)) == rawContactId){
	        				contactId = pCur.getInt(pCur.getColumnIndex(Data.CONTACT_ID));
	        				break;
	        			}
	        		}
	        	}
	        }
	    }
	    pCur.close();
		return contactId;
	}
	/**
	 * Returns the id of an existing contact with the same name and phone. Otherwise it inserts a
	 * new local contact and returns its aggregate id, or -1 when the batch fails or the new raw
	 * contact cannot be found in Data.
	 */
	public static int insertContact(Activity parentActivity, String contactName,
			String surname, String contactPhone, String contactEmail, String contactLocation){
		int contactId = -1, rawContactId = -1;
		boolean contactExists = false;
		contactId = findContactIdByNameAndPhone(contactName, surname, contactPhone, parentActivity);
		if(contactId != -1){
			contactExists = true;
		}
		if(!contactExists){
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The raw contact insert sits at index 0, and each data-row insert uses a back
			// reference to that index, so its RAW_CONTACT_ID becomes the id the first operation
			// produces.
			int rawContactInsertIndex = ops.size();
			// A null account type and name make a device-local raw contact, and disabled
			// aggregation keeps the provider from merging it into another contact.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, contactName + " " + surname).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex).withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, contactPhone).withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex).withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Email.ADDRESS, contactEmail).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex).withValue(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredPostal.STREET, contactLocation).build());
			
			 try{
				 ContentProviderResult[] cpResults = parentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				 // The raw id is the last path segment of the first result's uri; for example, a
				 // uri ending in /57 yields 57.
				 rawContactId = Integer.parseInt(cpResults[0].uri.toString().subSequence(
						 cpResults[0].uri.toString().lastIndexOf("/") + 1, cpResults[0].uri.toString().length()).toString());
				 // Until the lookup below runs, contactId holds the raw id; if the lookup misses,
				 // it is replaced with -1.
				 contactId = rawContactId;
		      }catch(Exception e){
		    	  
		      }
			 // obtain the contactId for the new raw contact
			 if(rawContactId> 0){
				 contactId = findContactIdByRawId(parentActivity, rawContactId); 
			 }
		}
		return contactId;
	}
	/**
	 * Scans every phone row, ordered by display name, and returns the CONTACT_ID of the first row
	 * that scores two points. One point is for the phone, and one is for a display name exactly
	 * equal to the trimmed name and surname joined by a space.
	 */
	public static int findContactIdByNameAndPhone(String name, String surname, String phone, Context parentActivity){
		Cursor cursor = parentActivity.getContentResolver().query(
				CommonDataKinds.Phone.CONTENT_URI, 
				new String[] {
					CommonDataKinds.Phone._ID, 
					CommonDataKinds.Phone.CONTACT_ID,
					CommonDataKinds.Phone.DISPLAY_NAME,
					CommonDataKinds.Phone.NUMBER }, null, null, CommonDataKinds.Phone.DISPLAY_NAME);
		int contactId = -1;
		   
		   String nameToSearch = name.trim() + " " + surname.trim();
		   String phoneNumberToSearch = phone;
		   if (cursor != null) {
		    if (cursor.moveToFirst()){
		     do {
		      if (cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)) != null ){
		       int nMatches = 0;
		       
		       // A missing search phone, or a row with no number, earns the phone point for free,
		       // so in that case the name alone decides.
		       if(phoneNumberToSearch != null && !phoneNumberToSearch.isEmpty() && cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)) != null){
		    	   // toCallerIDMinMatch keeps only the trailing digits, so numbers that differ in
		    	   // country prefix or punctuation can still compare equal.
		    	   String numberPhone = PhoneNumberUtils.toCallerIDMinMatch(phoneNumberToSearch);
		    	   String phoneDatabase = PhoneNumberUtils.toCallerIDMinMatch(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
		    	   if((numberPhone).equals(phoneDatabase)){
		    		   // numbers match
		    		   nMatches++;
		    	   }
		       }else{
		    	   nMatches++;
		       }
		       if(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)).equals(nameToSearch)){
		    	   nMatches++;
		       }
		       if(nMatches == 2){
		        contactId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
		        break;
		       }
		      }
		     } while (cursor.moveToNext());
		    }
		   }
		  if(cursor != null){
			  cursor.close();  
		  }
		  
		  return contactId;
	} 
	/**
	 * Rewrites the name, phone, email and street data rows of one contact in a single batch. Each
	 * update touches only existing rows of its MIME type, so a kind the contact lacks is not
	 * added.
	 */
	public static void updateContact(Activity parentActivity, int contactId, String contactName,
			String surname, String contactPhone, String contactEmail, String contactLocation){
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
		      .withSelection(Phone.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?", new String[]{contactId+"", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
		      .withValue(StructuredName.DISPLAY_NAME, contactName + " " + surname)
		      .build()); 
		// Type 0 is the provider's custom type for phone, email and postal rows alike.
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
		      .withSelection(Phone.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?", new String[]{contactId+"", CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
		      .withValue(CommonDataKinds.Phone.NUMBER, contactPhone)
		      .withValue(CommonDataKinds.Phone.TYPE, Integer.valueOf(0))
		      .build()); 
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
		      .withSelection(Email.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?", new String[]{contactId+"", CommonDataKinds.Email.CONTENT_ITEM_TYPE})
		      .withValue(CommonDataKinds.Email.ADDRESS, contactEmail)
		      .withValue(CommonDataKinds.Email.TYPE, Integer.valueOf(0))
		      .build()); 
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
			      .withSelection(StructuredPostal.CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?", new String[]{contactId+"", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
			      .withValue(CommonDataKinds.StructuredPostal.STREET, contactLocation)
			      .withValue(CommonDataKinds.StructuredPostal.TYPE, Integer.valueOf(0))
			      .build()); 
		
		try{
			parentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    findContactIdByRawId(parentActivity, contactId);
		
	}
}
