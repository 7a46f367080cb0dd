/*
 * Shows one person's details taken from the launching intent: name, hospital, up to two phone
 * numbers, an email link and a photo. The "desc" extra is split on "%%%"; field 0 is the first
 * phone, 1 the second phone, 3 gates the email link and 4 names the photo file. A connectivity
 * check runs first and sends the user to NoConnectActivity if there is no network or the
 * background check fails. Optional views are stacked in a RelativeLayout by passing one anchor id
 * from view to view. The action bar menu offers search, home and language.
 */
package it.printo.prdsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

// Activity for the detail of a person
public class PersonActivity extends AppCompatActivity {

    /**
     * Read again in onCreateOptionsMenu and the click listener, so it is kept as a field.
     */
    SharedPreferences spSettings;
    Context ctxThis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create the settings
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        ctxThis = this;
        // check if there is a connection
        ifNotConnected();
        // get icon/titles
        aGlobals.setIconMenu(getSupportActionBar());
        // footer for text
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", ""));
        Intent itBundle = getIntent();
        Bundle buResults = itBundle.getExtras();
        // Without a limit, split drops trailing empty fields, which is why indexes 1, 3 and 4 are
        // length-checked. Index 0 always exists because split returns at least one element. For
        // example, "0110%%%%%%%%%1%%%p.jpg" gives ["0110", "", "", "1", "p.jpg"], which has length
        // 5.
        String sDetails[] = aGlobals.setString(buResults.getString("desc"), "").split("%%%");
        setTitle(buResults.getString("page_title"));
        // get health name and hospital
        TextView txHealthName = (TextView) findViewById(R.id.txName);
        txHealthName.setText(buResults.getString("title"));
        TextView txHospital = (TextView) findViewById(R.id.txHospital);
        txHospital.setText(buResults.getString("result"));
        // set views under
        int iBelow = R.id.txHospital, iRight = R.id.imPhoto;
        RelativeLayout rlPerson = (RelativeLayout) findViewById(R.id.rlPage);
        // The email link appears only when field 3 has non-blank text. Its content is not used,
        // only whether it is present.
        if (sDetails.length > 3 && !sDetails[3].trim().equals("")) {
            TextView txSend = new TextView(ctxThis);
            txSend.setText(aGlobals.setUnderlineText(spSettings.getString("email_send", "")));
            // The listener reads the name and id back from this tag rather than from the bundle.
            txSend.setTag(new String[]{buResults.getString("title"), buResults.getString("id")});
            txSend.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_email, 0, 0, 0);
            RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpTemp.addRule(RelativeLayout.LEFT_OF, iRight);
            lpTemp.addRule(RelativeLayout.BELOW, iBelow);
            lpTemp.setMargins(8, 5, 8, 5);
            // The id is set on the view so the next view's BELOW rule can find it. Without setId,
            // that rule would point at an id no child has.
            iBelow = R.id.iEmail;
            txSend.setId(iBelow);
            txSend.setLayoutParams(lpTemp);
            txSend.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txSend.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txSend.setTextColor(getResources().getColor(R.color.green));
            txSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // post info and open activity for posting
                    String[] asEmails = (String[]) v.getTag();
                    Intent itBundle = new Intent(ctxThis, EmailActivity.class);
                    itBundle.putExtra("email_name", asEmails[0]);
                    itBundle.putExtra("email", asEmails[1]);
                    // MapActivity passes 0 here for a center, so 1 tells EmailActivity that the
                    // recipient is a person.
                    itBundle.putExtra("email_center", 1);
                    startActivity(itBundle);
                }
            });
            rlPerson.addView(txSend);
        }
        // Field 0 always exists after the split, so no length check is needed here.
        if (!sDetails[0].trim().equals("")) {
            TextView txPhone = new TextView(ctxThis);
            txPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_phone, 0, 0, 0);
            txPhone.setText(sDetails[0].trim());
            RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpTemp.addRule(RelativeLayout.LEFT_OF, iRight);
            lpTemp.addRule(RelativeLayout.BELOW, iBelow);
            lpTemp.setMargins(8, 5, 8, 5);
            iBelow = R.id.iPhone;
            txPhone.setId(iBelow);
            txPhone.setLayoutParams(lpTemp);
            txPhone.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txPhone.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txPhone.setTextColor(getResources().getColor(R.color.black));
            // Linkify.ALL makes the number tappable, and also any web, email or map text it
            // contains.
            Linkify.addLinks(txPhone, Linkify.ALL);
            rlPerson.addView(txPhone);
        }
        // The second phone gets its own id, so it chains below the first phone or below whichever
        // view came last.
        if (sDetails.length > 1 && !sDetails[1].trim().equals("")) {
            TextView txPhone = new TextView(ctxThis);
            txPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_phone, 0, 0, 0);
            txPhone.setText(sDetails[1].trim());
            RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpTemp.addRule(RelativeLayout.LEFT_OF, iRight);
            lpTemp.addRule(RelativeLayout.BELOW, iBelow);
            lpTemp.setMargins(8, 5, 8, 5);
            iBelow = R.id.iPhone2;
            txPhone.setId(iBelow);
            txPhone.setLayoutParams(lpTemp);
            txPhone.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txPhone.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txPhone.setTextColor(getResources().getColor(R.color.black));
            Linkify.addLinks(txPhone, Linkify.ALL);
            rlPerson.addView(txPhone);
        }
        //  if there is a photo, it will start a task to download it
        ImageView imPhoto = (ImageView) findViewById(R.id.imPhoto);
        // Field 4 is appended to a fixed image path; "NOPIC" marks a person with no photo. If the
        // field is absent, the layout's default image stays.
        if (sDetails.length > 4 && !sDetails[4].equals("NOPIC"))
            new DownloadImageTask(imPhoto).execute("http://www.clinic-directory.example/img/photo/" + sDetails[4]);

    }

    // task to download the photo and show it in the image view
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The target view, captured when the task is created and filled in onPostExecute.
         */
        ImageView imPhoto;

        public DownloadImageTask(ImageView imPhoto) {
            this.imPhoto = imPhoto;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bmPhoto = null;
            try {
                // This is a blocking network read, which is why it runs in doInBackground off the
                // main thread.
                InputStream in = new URL(urldisplay).openStream();
                bmPhoto = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.toString());
                e.printStackTrace();
            }
            // This is null if the download failed or decodeStream could not read the data.
            return bmPhoto;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread with whatever doInBackground returned, including null.
            imPhoto.setImageBitmap(result);
        }
    }


    // check if  there is an internet connection
    private void ifNotConnected() {
        // A null active network means no connection at all, so the screen is closed at once.
        // Otherwise the background task confirms the connection, because an active network may
        // still not reach the server.
        ConnectivityManager connMgr = (ConnectivityManager) ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }

    // open when there is connection error
    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        // CLEAR_TOP removes activities above an existing NoConnectActivity instead of stacking
        // another copy.
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        // Finishing keeps Back from returning to a screen that has no connection.
        finish();
    }

    // class to make a request to see if the connection is active
    private class DoRequest extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... sVar) {
            // The check runs off the main thread, as a network call must.
            return aNetwork.isConnected();
        }

        // if there is a connection error, it will open that activity
        @Override
        protected void onPostExecute(Boolean isConnect) {
            // This runs on the UI thread after the check, so starting an activity and finishing
            // are allowed here.
            if (!isConnect)
                openNoConnect();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The language item's title comes from saved settings, falling back to an empty string.
        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title", ""));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search view is tied to this activity's searchable configuration, so queries go
        // through the system search flow.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Further styling of the search view is done by aGlobals using the resources and saved
        // settings.
        aGlobals.changeSearchView(searchView, getResources(), spSettings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bRet;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            onSearchRequested();
            bRet = true;
        } else if (id == R.id.action_home) {
            // go to the home page
            Intent itBundle = new Intent(ctxThis, SearchActivity.class);
            // CLEAR_TOP returns to an existing SearchActivity and drops the screens above it.
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
            bRet = true;
        } else if (id == R.id.action_language) {
            // go to the language page
            Intent itBundle = new Intent(this, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }
}
