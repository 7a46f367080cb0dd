/*
 * Builds a footer bar from the footer layout, pins it to the bottom of a given RelativeLayout page
 * and wires four image buttons to open web pages through ACTION_VIEW intents. The caption text
 * comes from the supplied string. All the work happens in the constructor: the footer gets its id
 * first, then the optional child view is anchored above it by that id.
 */
package it.printo.prdsearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewFooter {

	Intent itBrowser;
     
     public ViewFooter(Context context, View vMain, View vChild, String sSupported) {

     // vMain must be a RelativeLayout; any other view type throws ClassCastException here.
     final RelativeLayout rlPage = (RelativeLayout) vMain;
     //Footer
     View vFooter = LayoutInflater.from(context).inflate(R.layout.footer, null);
   
     // Inflating with a null parent drops the layout's own root params, so they are built here:
     // full width, fixed to the bottom-left edge.
     RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
     lpTemp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
     lpTemp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
     vFooter.setLayoutParams(lpTemp);
     // Replaces the WRAP_CONTENT height with the standard action bar height in pixels.
     vFooter.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
     // The ABOVE rule added to vChild below refers to this id.
     vFooter.setId(R.id.iFooter);
     ImageView imbTemp = (ImageView) vFooter.findViewById(R.id.imbPrinto);
     imbTemp.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View v) {
    		 // Every button's click overwrites this same itBrowser field.
    		 itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.project-site.example/"));
    		 context.startActivity(itBrowser);
    	 }
     });
     imbTemp = (ImageView) vFooter.findViewById(R.id.imbShare);
     imbTemp.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View v) {
    		 itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.project-site.example/share/"));
    		 context.startActivity(itBrowser);
    	 }
     });
     imbTemp = (ImageView) vFooter.findViewById(R.id.imbEU);
     imbTemp.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View v) {
    		 itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ec.europa.eu/chafea/projects/database.html?prjno=20111202"));
    		 context.startActivity(itBrowser);
    	 }
     });
     imbTemp = (ImageView) vFooter.findViewById(R.id.imbPres);
     imbTemp.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View v) {
    		 itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partner-site.example/"));
    		 context.startActivity(itBrowser);
    	 }
     });
     TextView txSupported = (TextView) vFooter.findViewById(R.id.txSupported);
     txSupported.setText(sSupported);
     rlPage.addView(vFooter);
     
     if(vChild != null) {
    	 // vChild must already hold RelativeLayout params, or this cast fails.
    	 RelativeLayout.LayoutParams lpTemp1 = (RelativeLayout.LayoutParams) vChild.getLayoutParams();
         lpTemp1.addRule(RelativeLayout.ABOVE, R.id.iFooter);
         vChild.setLayoutParams(lpTemp1);     
     }
    }
}
