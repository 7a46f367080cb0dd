/*
 * Shows the staff list of one center. onCreate checks connectivity, then the service task sends a
 * SOAP request with the center id and language from the launching intent, and its onPostExecute
 * sets the heading and builds one box per person in the relative layout. Boxes stack through the
 * shared iBelow field: createPerson reads it as the anchor and moves it down as it adds each view,
 * and the service task resets it before the first person. View ids come from findUnusedId's rising
 * counter, and photos arrive later through a download task that replaces the placeholder.
 */
package it.printo.prdsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PersonsActivity extends AppCompatActivity {
    Context ctxThis;
    SharedPreferences spSettings;
    /**
     * Each row holds four strings in the order id, title, result, desc, as built by the service
     * task; createPerson uses index 1 as the name, index 0 for the email screen and index 3 as the
     * %%%-joined extra fields, and the first row's index 2 becomes the page heading.
     */
    ArrayList<List<String>> alaResults;
    /**
     * Serves both as the SOAP operation name and as the suffix of the SOAPAction URL, so changing
     * it changes both.
     */
    String METHOD_NAME = "getPhysicians";
    String sLang = "NOTAV";
    /**
     * iPhoto is the id of the current person's photo, which every text view uses as its LEFT_OF
     * anchor; iBelow is the id the next view is placed under; tempId is the last id handed out by
     * findUnusedId.
     */
    int iPhoto, iBelow, tempId = 0;
    boolean noWarn = false;
    RelativeLayout rlPhysicians;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spSettings = getSharedPreferences("settingsFile", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persons);

        ctxThis = this;

        // With no active network this finishes the activity at once, and the isFinishing check
        // below then keeps the request from starting; otherwise the deeper check runs in the
        // background.
        ifNotConnected();

        aGlobals.setIconMenu(getSupportActionBar());

        // "NOTAV" is the fallback when no language is stored, and it is sent to the service as is.
        sLang = spSettings.getString("language", "NOTAV");

        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", ""));

        rlPhysicians = (RelativeLayout) findViewById(R.id.rlPhysicians);

        Intent itBundle = getIntent();
        // The launching intent must carry extras with page_title and idcenter; without any extras
        // buResults is null and the next line throws.
        Bundle buResults = itBundle.getExtras();

        setTitle(buResults.getString("page_title"));

        // The center id reaching the task must be a decimal integer string, because the task
        // parses it with Integer.parseInt before its try block.
        if (!isFinishing()) new service().execute(aGlobals.setString(buResults.getString("idcenter"),"0"), sLang);
    }

    private void createPerson(List<String> asRow) {
        // A limit of -1 keeps trailing empty strings, so empty fields keep their positions:
        // "a%%%%%%b" gives ["a", "", "b"]. The row needs at least five fields, since index 4 is
        // read.
        String[] asOtherFields = asRow.get(3).split("%%%", -1);
        //  0 center phone
        //  1 personal phone
        //  3 email
        //  4 photo filename ("NOPIC" when missing)
        //  second to last: position ("Director" = director)

        Boolean is_dir = (asOtherFields[asOtherFields.length-2].equals("Director"));

        // Each person's photo and texts sit in a box of their own, so the next person starts
        // below the taller of the two.
        RelativeLayout rlPerson = new RelativeLayout(ctxThis);
        RelativeLayout.LayoutParams lpPerson = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // On entry iBelow is the previous person's box, or the list container for the first
        // person.
        lpPerson.addRule(RelativeLayout.BELOW, iBelow);
        rlPerson.setId(findUnusedId());
        rlPerson.setLayoutParams(lpPerson);
        rlPhysicians.addView(rlPerson);

        ImageView imgProfile = new ImageView(ctxThis);
        RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTemp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The photo sits at the right edge, level with this person's name: both start at the top
        // of the box, as their BELOW anchor, the previous box, lies outside it.
        lpTemp.addRule(RelativeLayout.BELOW, iBelow);

        // Saved so that each text row added to this box can sit to the left of the photo.
        iPhoto = findUnusedId();
        imgProfile.setId(iPhoto);
        imgProfile.setLayoutParams(lpTemp);
        // Fixed size of 160 by 160 pixels, not density-independent units.
        imgProfile.getLayoutParams().width = 160;
        imgProfile.getLayoutParams().height = 160;
        // The placeholder stays when the photo field is NOPIC or the download returns no bitmap.
        imgProfile.setImageResource(R.drawable.img_nopic);

        rlPerson.addView(imgProfile);

        // Populate with profile photo
        if(!asOtherFields[4].equals("NOPIC"))
            new DownloadImageTask(imgProfile).execute("http://www.clinic-registry.example/img/photo/" + asOtherFields[4]);

        // Name
        TextView txName = new TextView(ctxThis);
        txName.setText(asRow.get(1).trim());
        lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTemp.addRule(RelativeLayout.LEFT_OF, iPhoto);
        lpTemp.addRule(RelativeLayout.BELOW, iBelow);
        lpTemp.setMargins(8, 8, 8, 8);

        // From here iBelow follows the last row added, so rows chain name, email, desk phone,
        // personal phone, and any empty field is skipped without leaving a gap.
        iBelow = findUnusedId();
        txName.setId(iBelow);
        txName.setLayoutParams(lpTemp);
        txName.setPadding(8, 8, 8, 8);
        txName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        txName.setGravity(Gravity.CENTER);
        // Directors get the orange background with white text, and everyone else the light one
        // with black text.
        txName.setBackgroundResource(is_dir ? R.drawable.shape_orange_light : R.drawable.shape_light);
        txName.setTextColor(getResources().getColor(is_dir ? R.color.white : R.color.black));

        rlPerson.addView(txName);

        // Email
        if(!asOtherFields[3].trim().equals("")) {
            TextView txEmail = new TextView(ctxThis);
            // The row shows a label taken from settings, not the address itself.
            txEmail.setText(aGlobals.setUnderlineText(spSettings.getString("email_send", "")));
            txEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_email, 0, 0, 0);
            // The tag stores the name and the row's first field, which the click handler reads
            // back and passes to EmailActivity as email_name and email.
            txEmail.setTag(new String[] {asRow.get(1), asRow.get(0)});
            lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpTemp.addRule(RelativeLayout.LEFT_OF, iPhoto);
            lpTemp.addRule(RelativeLayout.BELOW, iBelow);
            lpTemp.setMargins(8, 5, 8, 5);

            iBelow = findUnusedId();
            txEmail.setId(iBelow);
            txEmail.setLayoutParams(lpTemp);
            txEmail.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txEmail.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txEmail.setTextColor(getResources().getColor(R.color.green));
            txEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] asEmails = (String[]) v.getTag();

                    Intent itBundle = new Intent(ctxThis, EmailActivity.class);
                    itBundle.putExtra("email_name", asEmails[0]);
                    itBundle.putExtra("email", asEmails[1]);
                    itBundle.putExtra("email_center", 1);
                    startActivity(itBundle);
                }
            });

            rlPerson.addView(txEmail);
        }

        // Desk phone
        if(!asOtherFields[0].trim().equals("")) {
            TextView txPhone = new TextView(ctxThis);
            txPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_phone, 0, 0, 0);
            txPhone.setText(asOtherFields[0].trim());
            lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpTemp.addRule(RelativeLayout.LEFT_OF, iPhoto);
            lpTemp.addRule(RelativeLayout.BELOW, iBelow);
            lpTemp.setMargins(8, 5, 8, 5);

            iBelow = findUnusedId();
            txPhone.setId(iBelow);
            txPhone.setLayoutParams(lpTemp);
            txPhone.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txPhone.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txPhone.setTextColor(getResources().getColor(R.color.black));
            // Linkify turns the number into a tappable link.
            Linkify.addLinks(txPhone, Linkify.ALL);

            rlPerson.addView(txPhone);
        }

        // Personal phone
        if(!asOtherFields[1].trim().equals("")) {
            TextView txPhone = new TextView(ctxThis);
            txPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_phone, 0, 0, 0);
            txPhone.setText(asOtherFields[1].trim());
            lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpTemp.addRule(RelativeLayout.LEFT_OF, iPhoto);
            lpTemp.addRule(RelativeLayout.BELOW, iBelow);
            lpTemp.setMargins(8, 5, 8, 5);

            iBelow = findUnusedId();
            txPhone.setId(iBelow);
            txPhone.setLayoutParams(lpTemp);
            txPhone.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txPhone.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txPhone.setTextColor(getResources().getColor(R.color.black));
            Linkify.addLinks(txPhone, Linkify.ALL);

            rlPerson.addView(txPhone);
        }
        // The next person is anchored under this whole box rather than under its last text row,
        // which can be shorter than the photo beside it.
        iBelow = rlPerson.getId();
    }

    /**
     * Pre-increments tempId and skips any id already present in the activity's views; with ids 1
     * and 2 taken and tempId at 0, it returns 3. Because tempId only grows, no id is handed out
     * twice, even before its view is attached.
     */
    public int findUnusedId() {
        while(findViewById(++tempId) != null) {
            noWarn = true;
        }
        return tempId;
    }

    private class DoRequest extends AsyncTask<String, Void, Boolean> {
        /**
         * Runs off the main thread; onPostExecute then runs on the UI thread and opens the
         * no-connection screen only when this returns false.
         */
        protected Boolean doInBackground(String... args) {
        /*
		 * Check network state
		 */
            return aNetwork.isConnected();
        }

        protected void onPostExecute(Boolean isConnected) {
            if (!isConnected) {
                openNoConnect();
            }
        }
    }

    private void ifNotConnected() {
        ConnectivityManager cm = (ConnectivityManager) ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection at all, so the no-connection screen opens at
        // once without starting the background check.
        if (cm.getActiveNetworkInfo()!=null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }

    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Foreground this activity (and slays other ones)
        startActivity(itBundle);
        // Finishing keeps the back button from returning to this empty screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The language item's title comes from settings, and is empty when none is stored.
        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title", ""));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Links the search view to this activity's searchable configuration, so submitted queries
        // go through the system search flow.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        aGlobals.changeSearchView(searchView, getResources(), spSettings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Returning true marks the item handled; ids not matched here fall through to the
            // superclass.
            onSearchRequested();

            return true;
        } else if (id == R.id.action_home) {
            Intent itBundle = new Intent(ctxThis, SearchActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Forground this activity (and slays other ones)
            startActivity(itBundle);

            return true;
        } else if (id == R.id.action_language) {
            Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Forground this activity (and slays other ones)
            startActivity(itBundle);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imPhoto;

        public DownloadImageTask(ImageView imPhoto) {
            this.imPhoto = imPhoto;
        }

        /**
         * Any failure while opening or decoding is logged and yields null, which onPostExecute
         * ignores, so the placeholder stays.
         */
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bmPhoto = null;
            try {
                InputStream in = new java.net.URL(url).openStream();
                bmPhoto = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.toString());
                e.printStackTrace();
            }
            return bmPhoto;
        }

        protected void onPostExecute(Bitmap result) {
            if(result != null)
                imPhoto.setImageBitmap(result);
        }
    }

    private class service extends AsyncTask<String, Void, ArrayList<List<String>>> {
        /**
         * params[0] is the center id and params[1] the language code, in that order.
         */
        protected ArrayList<List<String>> doInBackground(String... params) {
            SoapObject soRequest = new SoapObject("http://www.clinic-registry.example/webservices", METHOD_NAME);
            PropertyInfo piType;
            SoapSerializationEnvelope ssEnvelope;
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.clinic-registry.example/webservices?wsdl");

            // Append properties
            piType=new PropertyInfo(); piType.setName("center"); piType.setValue(Integer.parseInt(params[0])); piType.setType(Integer.class); soRequest.addProperty(piType);
            // The center goes out typed as Integer and the language as String.
            piType=new PropertyInfo(); piType.setName("lang"); piType.setValue(params[1]); piType.setType(String.class); soRequest.addProperty(piType);

            // For ksoap2
            ssEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // With implicit types, ksoap2 leaves out xsi:type attributes on the request's
            // properties.
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(soRequest);
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(soRequest);

            // To return from method
            ArrayList<List<String>> alaResponse = new ArrayList<>();

            try {
                // Sets the XML declaration written at the top of the request.
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;

                // Go online
                androidHttpTransport.call("http://www.clinic-registry.example/webservices/" + METHOD_NAME, ssEnvelope);

                // The response's first property must be a vector of row objects, each with id,
                // title, result and desc; a missing property or a different shape throws and lands
                // in the catch.
                Vector<?> soResults = (Vector<?>)((SoapObject)ssEnvelope.bodyIn).getProperty(0);

                SoapObject soRow;
                ArrayList<String> alsRow;
                for(int i = 0, count = soResults.size(); i < count; i++) {
                    soRow = (SoapObject)soResults.get(i);

                    // Add result to response
                    alsRow = new ArrayList<>();
                    alsRow.add(soRow.getProperty("id").toString());
                    alsRow.add(soRow.getProperty("title").toString());
                    alsRow.add(soRow.getProperty("result").toString());
                    alsRow.add(soRow.getProperty("desc").toString());

                    alaResponse.add(alsRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
                openNoConnect();
            }

            // Output result
            return alaResponse;
        }

        protected void onPostExecute(ArrayList<List<String>> alaResponse) {
            // Runs on the UI thread, so building views here is allowed.
            alaResults = alaResponse;

            // The first person's box anchors to this id. Each box created afterwards becomes the
            // anchor for the next, so people stack in list order.
            iBelow = R.id.rlPhysicians;

            // Nothing to show when the request failed
            if (alaResults.isEmpty())
                return;

            // The heading comes from the first row's result field.
            TextView txTitle = (TextView) findViewById(R.id.txTitle);
            txTitle.setText(alaResults.get(0).get(2));

            for(int i = 0; i < alaResults.size(); i++)
                createPerson(alaResults.get(i));
        }
    }
}
