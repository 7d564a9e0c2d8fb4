/*
 * Shows a list dialog where the user picks one pet, species or breed, and reports the picked row
 * id to a Handler.Callback. showSelectDialog builds the dialog and chooses a DAO by type. It calls
 * addItemButton for each loaded row that has a non-empty name. Each item button's click goes
 * through sendSelectionResult, which posts the id as a Long in Message.obj and then dismisses the
 * dialog. The cancel button and the back key only close the dialog, so the callback is not run on
 * those paths.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dialog.StyledDialog;
import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;

public class PetSelectDialog
{
	 /**
	  * Selector values for the type argument of showSelectDialog; PET_TYPE and BREED_TYPE need a
	  * chosenId other than -1, SPECIES_TYPE ignores it.
	  */
	 public static int PET_TYPE = 0;
	    public static int SPECIES_TYPE = 1;
	    public static int BREED_TYPE = 2;
	    
		/**
		 * ARGB colour with partial alpha, shared by every divider line in the list.
		 */
		private static int dividerColor = 0x77AAAAAA;
		
		/**
		 * Appends one full-width, single-line, end-ellipsized button for a row to items_list_ll,
		 * then a divider under it; lp1 gives the button its margins and lp2 gives the divider its
		 * height and margins.
		 */
		private static  void addItemButton(Activity activity, final Dialog dialog, String petName, 
				final Handler.Callback callback, LinearLayout.LayoutParams lp1, final long petId, boolean enabled, LinearLayout.LayoutParams lp2)
		{
			Button itemBtn = new Button(activity);
			
			ThemeUtils.applyTextStyle( activity, itemBtn, R.style.dialog_menu_item_style );
			itemBtn.setBackgroundResource(R.drawable.td_row_selector);
			
			itemBtn.setMinWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
			itemBtn.setTextColor(ThemeUtils.getAttrColor( activity, R.attr.textWhiteColor));
			itemBtn.setSingleLine();
			itemBtn.setEllipsize(TextUtils.TruncateAt.END);
			itemBtn.setMinHeight(activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
			itemBtn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight ), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding ), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight ), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding ));
			// Theme ids above 3 get the alternate pet-mark icon; the first argument puts the icon
			// at the left edge, and the three zeros leave the other sides empty.
			itemBtn.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemeId(activity) > 3 ? R.drawable.ic_pet_mark_thl : R.drawable.ic_pet_mark, 
					0, 
					0, 
					0);
			itemBtn.setText(petName);
			// petId and callback are captured for each button, so every item reports its own row
			// id.
			itemBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// send chooser callback
				
					sendSelectionResult(v, dialog, callback, petId);
				}
			});
			((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(itemBtn, lp1);

			// A plain Button with only a background colour acts as a thin horizontal rule; its
			// height is the one set in the layout params passed in.
			Button divider = new Button(  activity );
			divider.setBackgroundColor( dividerColor );
			( (LinearLayout)dialog.findViewById( R.id.items_list_ll )).addView( divider, lp2 ); 
			
		}
		/**
		 * The new Handler is bound to the calling thread's Looper, so the callback runs later from
		 * that thread's message queue, not inside this call; the return value is always true.
		 */
		public static boolean sendSelectionResult(View v, Dialog dialog,  Handler.Callback callback, long petId)
		{
			Handler h = new Handler( callback );
			Message msg = new Message();
			// Receivers read the selection from msg.obj as a Long; what and arg1 stay 0.
			msg.obj =new Long(petId);
			h.sendMessage( msg );
			dialog.dismiss();
			return true;
		}
		public static void showSelectDialog( final Activity activity, final DatabaseHelper dbHelper, int type, long chosenId,  final Handler.Callback callback)
	    {
	    	// Pets are loaded by owner id and breeds by a key id, so -1 means there is nothing to
	    	// list and no dialog is shown.
	    	if(type == PET_TYPE && chosenId == -1 )
	    		return ;
	    	if(type == BREED_TYPE && chosenId == -1 )
	    		return ;
	    	final StyledDialog dialog = new StyledDialog( activity , R.style.custom_dialog_style  );
			dialog.setContentView(R.layout.cu_group_select_dialog);
			ThemeUtils.applyDialogStyle(dialog);
			dialog.setCancelable(true);
			// The dialog is shown before the items are added, so the list is filled while it is
			// already on screen.
			dialog.show();
			
			Resources r = activity.getResources();
			// lp1 is used by every item button: full width, with dialog_btn_margin on all four
			// sides.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			lp1.setMargins(r.getDimensionPixelSize(R.dimen.dialog_btn_margin ), r.getDimensionPixelSize(R.dimen.dialog_btn_margin ), 
					r.getDimensionPixelSize(R.dimen.dialog_btn_margin ), r.getDimensionPixelSize(R.dimen.dialog_btn_margin ));
			
			// lp2 is used only for the divider above the first item and adds a top margin; lp4,
			// used for the divider after each item, has no vertical margin.
			LinearLayout.LayoutParams lp2   = new LinearLayout.LayoutParams (  LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
			lp2.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight ), activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin ),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight ), 0 );
			
			LinearLayout.LayoutParams lp4   = new LinearLayout.LayoutParams (  LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
			lp4.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight ), 0,
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight ), 0 );
			((LinearLayout)dialog.findViewById(R.id.items_list_ll)).removeAllViews();
                             
			// Template children are cleared first, so the list holds only this top divider and the
			// rows added below.
			Button divider = new Button(  activity );
            divider.setBackgroundColor( dividerColor );
			( (LinearLayout)dialog.findViewById( R.id.items_list_ll )).addView( divider,lp2 ); 

            
			// Filled by the branch that matches type; if type matches none of the three constants,
			// the list shows only the top divider.
			ArrayList<ReservationPetRow> petRecords= null;
			if(type == PET_TYPE)
			{
				dialog.setTitle(activity.getString(R.string.text_pet));
				petRecords = PetDao.loadByOwner(chosenId, activity, dbHelper);
				for(ReservationPetRow pet:petRecords)
				{
					long petId = pet.getId();
					String petName = pet.getValues().getAsString(r.getString(R.string.tc_pet_name));
					
					// Rows whose name column is empty are skipped, so they get no button and no
					// divider.
					if(petName.isEmpty())
						continue;
					
					boolean enabled = false;
				
					addItemButton(activity , dialog, petName, callback, lp1, petId, enabled, lp4);
				}
				
			}
			else if(type == SPECIES_TYPE)
			{
				dialog.setTitle(activity.getString(R.string.text_pet_species));
				// Species are listed in full; chosenId takes no part in this branch.
				petRecords = SpeciesDao.getAllSpecies(activity, dbHelper);
				for(ReservationPetRow pet:petRecords)
				{
					long petId = pet.getId();
					String petName = pet.getValues().getAsString(r.getString(R.string.tc_species_name));
					if(petName.isEmpty())
						continue;
					
					boolean enabled = false;
				
					addItemButton(activity , dialog, petName, callback, lp1, petId, enabled, lp4);
				}
			}
			else if(type == BREED_TYPE)
			{
				dialog.setTitle(activity.getString(R.string.text_pet_breed));
				// For breeds, chosenId is passed as the key for listBreeds.
				petRecords = BreedDao.listBreeds(chosenId, activity, dbHelper);
			    // Same steps as the pet branch, reading the breed name column instead.
			    for(ReservationPetRow pet:petRecords)
				    {
					long petId = pet.getId();
					String petName = pet.getValues().getAsString(r.getString(R.string.tc_breed_name));
					if(petName.isEmpty())
						continue;
					
					boolean enabled = false;
				
					addItemButton(activity , dialog, petName, callback, lp1, petId, enabled, lp4);
				}
			}
			
			// Cancel only dismisses the dialog, so no Message is sent and the callback never runs
			// on this path.
			View cancelBtn = dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
	    }

}
