/*
 * Holds one link row's id together with its column values; getValues returns the same
 * ContentValues instance that was passed in.
 */
package app.common;

import android.content.ContentValues;

public class ReservationPetRow {
	private long id;
	private ContentValues values;
	
	public ReservationPetRow(long id, ContentValues values) {
		this.id = id;
		this.values = values;
	}
	
	public long getId(){
		return id;
	}
	
	public ContentValues getValues(){
		return values;
	}
}
