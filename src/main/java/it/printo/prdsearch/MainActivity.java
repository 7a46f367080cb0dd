/*
 * Splash screen: with a saved language it shows the title, footer and four image links that open
 * pages in a browser, then a background task waits 3000 ms and replaces the screen with
 * SearchActivity. With no saved language it hands over to LanguageActivity instead and the timer
 * is not started.
 */
package it.printo.prdsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    Context ctxThis;
    SharedPreferences spSettings;
    String sLang = "NOTAV";
    String sCountry = "ALL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Opened before the views are built because titles and footer text come from it, each with
		// a bundled string as fallback.
		spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
		
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ctxThis = MainActivity.this;

		aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", getResources().getString(R.string.supported_by)));

        sLang = spSettings.getString("language", "NOTAV");
        // With no saved language the picker takes the place of this screen, and the timer below
        // is not started.
        if (sLang.equals("NOTAV")) {
            Intent itBundle = new Intent(this, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
            // The rest of onCreate still runs after finish(); only the timer start checks
            // isFinishing.
            finish();
        }
        sCountry = spSettings.getString("country", "ALL");

        setTitle(spSettings.getString("title", getResources().getString(R.string.title)));
        TextView txSupported = (TextView) findViewById(R.id.txSupported);
        txSupported.setText(spSettings.getString("supported_by", getResources().getString(R.string.supported_by)));

        ImageView imbTemp = (ImageView) findViewById(R.id.imbPrinto);
        imbTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each image opens a fixed address through ACTION_VIEW, leaving the choice of app
                // to the system.
                Intent itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service-host.example/"));
                startActivity(itBrowser);
            }
        });
        ImageView imbTemp1 = (ImageView) findViewById(R.id.imbShare);
        imbTemp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service-host.example/share/"));
                startActivity(itBrowser);
            }
        });
        ImageView imbTemp2 = (ImageView) findViewById(R.id.imbEU);
        imbTemp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ec.europa.eu/chafea/projects/database.html?prjno=20111202"));
                startActivity(itBrowser);
            }
        });
        ImageView imbTemp3 = (ImageView) findViewById(R.id.imbPres);
        imbTemp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pres.eu/"));
                startActivity(itBrowser);
            }
        });
        // The delay in milliseconds is passed as params[0].
        if (!isFinishing()) new TimeoutOperation().execute(3000);
	}
	
	private class TimeoutOperation extends AsyncTask<Integer, Void, Void> {
	    protected Void doInBackground(Integer... params) {
	        // Sleeps off the main thread so the screen stays responsive; an interrupt only ends
	        // the wait early, and SearchActivity still opens.
	        try { Thread.sleep(params[0]);
	        } catch (InterruptedException e) { e.printStackTrace(); }
	        return null;
	    }
	 
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
            // finish() below takes the splash off the back stack, so Back from SearchActivity does
            // not return to it.
            Intent itBundle = new Intent(MainActivity.this, SearchActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
            finish();
	    }
	}
}
