/*
 * Shows one image file full screen with zoom, taking its path from the "ifp" extra and its title
 * from the file name. onCreate accepts the path only if it names a readable file that is not a
 * directory. onStart shows the spinner and, 100 ms later, loads the image through loadImage and
 * raises the zoom limit to 10. loadImage uses Picasso with caching turned off and hides the
 * spinner whether the load succeeds or fails.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import app.common.ThemeUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class PhotoView2Act extends Activity {
	
   Activity activity = this;
   private String filePath = null;
   @Override
   protected  void onCreate(Bundle savedInstanceState){
     super.onCreate(savedInstanceState);
     ThemeUtils.applyTheme(activity);
     requestWindowFeature(Window.FEATURE_NO_TITLE);
     setContentView(R.layout.act_photo_viewer);
     
     // The info panel is hidden because this screen has no description to show.
     activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
     
     if ( getIntent().hasExtra("ifp" ) && 
    		 getIntent().getStringExtra("ifp") != null &&
    		 !getIntent().getStringExtra("ifp").isEmpty() 	) {
    	 File f = new File(getIntent().getStringExtra("ifp"));
    	 // An unreadable path or a directory leaves filePath null.
    	 if ( f.canRead() && !f.isDirectory()) {
    		 filePath = getIntent().getStringExtra("ifp");
    		 ((TextView)findViewById(R.id.title_tv)).setText(f.getName() );
    	 }
     }
     //----------------------------
     findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
	    @Override public void onClick(View v) {
    		 finish();}});
   }
   
   @Override
   protected void onDestroy() {
     super.onDestroy();
   }

   @Override
   protected void onResume() {
     super.onResume();
   }

   @Override
   protected void onStart() {
     super.onStart();
      // The load is posted 100 ms after onStart. filePath is still null when the extra was missing,
      // empty, unreadable or a directory.
      findViewById(R.id.running_circle_progress_rl).setVisibility( View.VISIBLE );
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
      loadImage(  activity, filePath,
 	   (ImageView)findViewById(R.id.imageView1),
 	   findViewById(R.id.running_circle_progress_rl) ) ;
		  
	    ((ZoomImageView)(PhotoView2Act.this.activity).findViewById(
	    		R.id.imageView1)).setMaxZoom(10f);
          }  }, 100);
   }
   public static void loadImage(Context activity, final String filePath,
		   final ImageView imageView, final View progressCircle ) {
	   Picasso.with( activity )
			   .load("file:///" + filePath)
			   .fit()
			   .memoryPolicy(
				   MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
			   .into(imageView, new com.squareup.picasso.Callback() {

				   @Override
				   public void onSuccess() {
					   progressCircle.setVisibility(View.GONE);
				   }

				   @Override
				   public void onError() {
					   progressCircle.setVisibility(View.GONE);
				   }

			   });
   }
	   
}
