/*
 * Shows the rows returned by a SOAP "getPRDsearch" call as a list, and sends a tap on a row to a
 * detail screen. onCreate reads language, country and display strings from the "settingsFile"
 * preferences, takes the search type and text from the launching intent, and starts the service
 * task. The task's background call builds four-string rows (id, title, result, desc). Its
 * onPostExecute stores them in alaResults and calls createViewResults, which sets the title, the
 * list and the click handlers. Types "3" and "4" also get a link line above the list.
 */
package it.printo.prdsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ResultsActivity extends AppCompatActivity {

    /**
     * SOAP operation name, used both as the request method name and in the SOAP action that
     * service sends.
     */
    String METHOD_NAME = "getPRDsearch";

    /**
     * Index of the last tapped row, set in the row click handler before alaResults is read.
     */
    int iRow=-1;
    /**
     * sType "0" is a free-text search; "1" to "5" select list pages, and createViewResults
     * switches on these values. sNoCountry is the message shown when no rows come back.
     */
    String sType="", sResults="", sSearch="", sNoCountry="";
    /**
     * Defaults used when the preferences hold nothing; for type "0" onCreate overwrites sCountry
     * with the language prefix.
     */
    String sLang="NOTAV", sCountry="ALL";
    /**
     * 1 puts the row count after the title text, any other value before it.
     */
    int iRight=0;
    Context ctxThis;
    ListView lvResults;

    SharedPreferences spSettings;
    /**
     * One entry per response row, always four strings in the order id, title, result, desc; null
     * until the service task has finished.
     */
    ArrayList<List<String>> alaResults;
    /**
     * True when the language code starts with the country code, e.g. "en_GB" with country "en"; it
     * picks the wording and target of the other-countries link.
     */
    Boolean isOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        spSettings=getSharedPreferences("settingsFile", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        ctxThis=this;
        // If there is no active network this opens NoConnectActivity and finishes. onCreate still
        // carries on, but the search task below is then not started.
        ifNotConnected();

        aGlobals.setIconMenu(getSupportActionBar());

        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by",""));

        lvResults=(ListView) findViewById(R.id.lvResults);

        sLang=spSettings.getString("language", "NOTAV");
        sCountry=spSettings.getString("country", "ALL");
        sNoCountry=spSettings.getString("no_country_result", "");
        iRight=spSettings.getInt("is_right", 0);

        Intent itBundle = getIntent();
        Bundle buResults = itBundle.getExtras();
        sType=buResults.getString("search_type");

        // A missing type is treated as a text search.
        if (sType==null) { sType="0"; }
        // For text searches the country sent to the service is the part of the language before
        // "_", e.g. "en_GB" gives "en", replacing the stored country.
        if (sType.equals("0")) { sCountry=sLang.split("_")[0]; }

        sSearch=buResults.getString("search_text");
        // When the search widget launches this screen, the typed query replaces the search_text
        // extra.
        if (Intent.ACTION_SEARCH.equals(itBundle.getAction())) {
            sSearch = itBundle.getStringExtra(SearchManager.QUERY);
        }
        if (sSearch==null) { sSearch=""; }

        isOther=sLang.startsWith(sCountry);

        // ifNotConnected may already have called finish(); in that case no request is started for
        // the closing screen.
        if (!isFinishing()) new service().execute(sSearch, sLang, sCountry, sType);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Rows are saved under "search" only once the task has delivered them.
        if (alaResults!=null) {
            savedInstanceState.putParcelableArrayList("search", getSearchResults());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Wraps each four-string row in an aSearchResult, keeping the row order.
     */
    private ArrayList<aSearchResult> getSearchResults() {
        ArrayList<aSearchResult> alsrResults=new ArrayList<aSearchResult>();

        for (List<String> alsRow: alaResults) {
            alsrResults.add(new aSearchResult(alsRow));
        }

        return alsrResults;
    }

    /**
     * Called from service.onPostExecute once alaResults is set; builds one ViewResults display row
     * per result, then sets the title and attaches the adapter and click listener.
     */
    private void createViewResults() {

        // Add the TextView for more results in other countries
        if (this.sType.equals("3") || this.sType.equals("4")) { createTxOtherCountries(); }

        ArrayList<ViewResults> alvrResults=new ArrayList<ViewResults>();

        for (int i=0;i<alaResults.size();i++) {
            ViewResults srRow=new ViewResults();
            // By default the title column is shown as the title and the result column as the
            // description.
            srRow.setTitle(alaResults.get(i).get(1));
            srRow.setDescription(alaResults.get(i).get(2));
            if (this.sType.equals("3") || this.sType.equals("4")) {
                // Family (3) and center (4) lists take the title from the desc column split on
                // "%%%". The -1 limit keeps trailing empty fields, so indexes stay fixed. Type "3"
                // reads field 6 and type "4" field 4, e.g. "a%%%b%%%c%%%d%%%e" with type "4" gives
                // "e". The row's own title then becomes the description.
                srRow.setTitle(alaResults.get(i).get(3).split("%%%", -1)[ (this.sType.equals("3") ? 6 : 4) ] );
                srRow.setDescription( alaResults.get(i).get(1) );
            }
            alvrResults.add(srRow);
        }

        sResults="";
        isOther=sLang.startsWith(sCountry);

        switch (this.sType) {
            case "0":
                sResults = spSettings.getString("search_result", "");
                // In the search_result template XXX becomes the row count and $$$ the query, e.g.
                // "XXX found for $$$" with 7 rows and "abc" gives "7 found for abc".
                sResults = sResults.replace("XXX", "" + alvrResults.size());
                sResults = sResults.replace("$$$", sSearch);
                setTitle(sResults);
                break;
            case "1":
            case "5": sResults = spSettings.getString("info_title", ""); break;
            case "2": sResults = spSettings.getString("contributors_title", ""); break;
            case "3": sResults = spSettings.getString("family_title", ""); break;
            case "4": sResults = spSettings.getString("center_title", ""); break;
        }

        if (!this.sType.equals("0")) {
            // With iRight 1, a title "T" and 3 rows give "T 3"; otherwise "3 T".
            if (iRight==1) { setTitle( sResults+" "+alvrResults.size() ); }
            else { setTitle(alvrResults.size() + " " + sResults); }
        }

        // The count in the title was taken before this, so it reads 0. The list then holds one
        // message row: no_country_result, or for text searches search_no_result with $$$ replaced
        // by the query.
        if (alaResults.size()==0) {
            ViewResults srRow=new ViewResults();
            if (this.sType.equals("0")) { sNoCountry=spSettings.getString("search_no_result", "").replace("$$$", sSearch); }

            srRow.setTitle(sNoCountry);
            srRow.setDescription("");
            alvrResults.add(srRow);

            lvResults.setAdapter(new ViewAdapter(ctxThis, alvrResults));

            // Outside text searches, tapping the message opens CountryActivity with the same type.
            if (!this.sType.equals("0")) {
                lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> avRow, View v, int indexRow, long id) {
                        Intent itBundle = new Intent(ctxThis, CountryActivity.class);
                        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        itBundle.putExtra("search_type", sType);
                        startActivity(itBundle);
                    }
                });
            }

        } else {
            lvResults.setAdapter(new ViewAdapter(ctxThis, alvrResults));

            lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> avRow, View v, int indexRow, long id) {
                    // Each tap rechecks connectivity, and nothing opens if that check already
                    // finished the activity.
                    ifNotConnected();
                    if (isFinishing()) return;

                    Class<?> cPage = MapActivity.class;
                    iRow=indexRow;

                    String sTempType=sType;
                    String[] asOtherFields = new String[0];
                    // For text searches the row's own type is the last "%%%" field of desc.
                    // Without a limit, trailing empty fields are dropped, so "x%%%0%%%2" gives
                    // type "2" and next-to-last field "0".
                    if (sType.equals("0")) {
                        asOtherFields = alaResults.get(iRow).get(3).split("%%%");
                        sTempType = asOtherFields[asOtherFields.length-1];
                    }

                    // "1" or "5" open DiseaseActivity and "2" PersonActivity. "3", "4" and any
                    // other value keep MapActivity; for an unlisted value sResults keeps its
                    // earlier text.
                    switch (sTempType) {
                        case "1":
                        case "5":
                            sResults = spSettings.getString("info_title", "");
                            cPage = DiseaseActivity.class;
                            break;
                        case "2":
                            sResults = spSettings.getString("contributors_title", "");
                            // In text searches a next-to-last field of "0" keeps
                            // contributors_title; any other value uses person_title.
                            if (sType.equals("0")) { sResults = spSettings.getString( ( asOtherFields[asOtherFields.length-2].equals("0") ? "contributors_title" : "person_title"), "" ); }
                            cPage = PersonActivity.class;
                            break;
                        case "3":
                            sResults = spSettings.getString("family_title", "");
                            break;
                        case "4":
                            sResults = spSettings.getString("center_title", "");
                            break;
                    }

                    Intent itBundle = new Intent(ctxThis, cPage);
                    itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itBundle.putExtra("page_title", sResults);
                    // All four columns of the tapped row are passed on, keyed by their column
                    // names.
                    itBundle.putExtra("id", alaResults.get(iRow).get(0));
                    itBundle.putExtra("title", alaResults.get(iRow).get(1));
                    itBundle.putExtra("result", alaResults.get(iRow).get(2));
                    itBundle.putExtra("desc", alaResults.get(iRow).get(3));
                    startActivity(itBundle);
                }
            });
        }
    }

    /**
     * Builds an underlined link line above the list. The text comes from centers_* for type "4"
     * and families_* otherwise, using the *_other key when isOther.
     */
    private void createTxOtherCountries() {
        String sInfo = "";
        if (sType.equals("4")) {
            sInfo = spSettings.getString( (isOther ? "centers_other" : "centers_language"), "");
        } else {
            sInfo = spSettings.getString( (isOther ? "families_other" : "families_language"), "");
        }

        TextView txOtherCountries=new TextView(ctxThis);
        txOtherCountries.setText(aGlobals.setUnderlineText(sInfo));

        final int iBelow=R.id.iDesc;
        // The view takes the id iDesc so the list can be placed BELOW it at the end of this
        // method.
        txOtherCountries.setId(iBelow);

        RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTemp.setMargins(0,3,0,13);
        txOtherCountries.setLayoutParams(lpTemp);

        txOtherCountries.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        txOtherCountries.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        txOtherCountries.setTextColor(getResources().getColor(R.color.green));
        txOtherCountries.setTypeface(null, Typeface.BOLD);

        txOtherCountries.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When isOther, the link opens CountryActivity. Otherwise it stores the language
                // prefix as the country, relaunches this activity for the same type with an empty
                // search, and finishes this instance.
                if (isOther) {
                    Intent itBundle = new Intent(ctxThis, CountryActivity.class);
                    itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itBundle.putExtra("search_type", sType);
                    startActivity(itBundle);
                } else {
                    SharedPreferences.Editor editor = spSettings.edit();
                    editor.putString("country", sLang.split("_")[0]);
                    // apply() updates the in-memory preferences at once, so the relaunched
                    // activity's onCreate already reads the new country.
                    editor.apply();
                    Intent itBundle = new Intent(ctxThis, ResultsActivity.class);
                    itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itBundle.putExtra("search_text", "");
                    itBundle.putExtra("search_type", sType);
                    startActivity(itBundle);
                    finish();
                }

            }
        });

        RelativeLayout rlResults = (RelativeLayout) findViewById(R.id.lMain);
        rlResults.addView(txOtherCountries);

        RelativeLayout.LayoutParams lpTemp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // New layout params replace any rules the list had from the layout file; only the BELOW
        // rule remains.
        lpTemp1.addRule(RelativeLayout.BELOW, iBelow);
        lvResults.setLayoutParams(lpTemp1);
    }

    /**
     * With no active network, NoConnectActivity opens at once. Otherwise DoRequest calls
     * aNetwork.isConnected in the background and opens it when that returns false.
     */
    private void ifNotConnected() {
        ConnectivityManager cm=(ConnectivityManager) ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo niwifi = cm.getActiveNetworkInfo();
        if (niwifi!=null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }

    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Clearing the top and finishing removes this screen, so back does not return to it.
        startActivity(itBundle);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title", ""));

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        aGlobals.changeSearchView(searchView, getResources(), spSettings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // Automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bFlag = true;

        int id = item.getItemId();

        // Handled items return true; any other item goes to the superclass.
        if (id==R.id.action_search) {
            onSearchRequested();
        } else if (id == R.id.action_home) {
            Intent itBundle = new Intent(ctxThis, SearchActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else if (id==R.id.action_language) {
            Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else {
            bFlag = super.onOptionsItemSelected(item);
        }

        return bFlag;
    }

    /**
     * Second stage of ifNotConnected: the check runs off the UI thread and its result comes back
     * on it.
     */
    private class DoRequest extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return aNetwork.isConnected();
        }

        @Override
        protected void onPostExecute(Boolean bIsConnected) {
            if (!bIsConnected) {
                openNoConnect();
            }
        }
    }

    /**
     * Expects params in the order search text, language, country, type, as passed from onCreate.
     */
    private class service extends AsyncTask<String, Void, ArrayList<List<String>>> {

        public service() {}

        protected ArrayList<List<String>> doInBackground(String... params) {

            SoapObject soRequest = new SoapObject("http://www.service.example/webservices", METHOD_NAME);
            PropertyInfo piSearch = new PropertyInfo();
            piSearch.setName("search");
            piSearch.setValue(params[0]);
            piSearch.setType(String.class);
            soRequest.addProperty(piSearch);
            PropertyInfo piLanguage = new PropertyInfo();
            piLanguage.setName("lang");
            piLanguage.setValue(params[1]);
            piLanguage.setType(String.class);
            soRequest.addProperty(piLanguage);
            PropertyInfo piCountry = new PropertyInfo();
            piCountry.setName("country");
            piCountry.setValue(params[2]);
            piCountry.setType(String.class);
            soRequest.addProperty(piCountry);
            PropertyInfo piType = new PropertyInfo();
            piType.setName("type");
            // params[3] must be a numeric string; parseInt runs before the try block, so other
            // text throws inside the background task.
            piType.setValue( Integer.parseInt(params[3]) );
            piType.setType(Integer.class);
            soRequest.addProperty(piType);

            SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc="http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd="http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi="http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(soRequest); // set Request
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(soRequest); // set Request

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.service.example/webservices?wsdl");

            ArrayList<List<String>> alaResponse=new ArrayList<List<String>>();

            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true; // To see Request and Response Come as XML
                // Blocks until the response arrives, which is why it runs in doInBackground.
                androidHttpTransport.call("http://www.service.example/webservices/" + METHOD_NAME, ssEnvelope);

                SoapObject soResponse = (SoapObject) ssEnvelope.bodyIn;
                // The first property of the response body is read as a Vector holding one
                // SoapObject per result row.
                Vector soResults = (Vector) soResponse.getProperty(0);

                int iCount = soResults.size();

                SoapObject soRow;
                ArrayList<String> alsRow;

                for (int i = 0; i < iCount; i++) {
                    soRow = (SoapObject) soResults.get(i);
                    alsRow = new ArrayList<String>();

                    alsRow.add( soRow.getProperty("id").toString() );
                    alsRow.add( soRow.getProperty("title").toString() );
                    // A missing result property becomes "", so every row has four entries and
                    // index 2 can always be read.
                    if ( !soRow.hasProperty("result") ) {
                        alsRow.add("");
                    } else {
                        alsRow.add( soRow.getProperty("result").toString() );
                    }
                    alsRow.add( soRow.getProperty("desc").toString() );

                    alaResponse.add(alsRow);
                }

            } catch (Exception e) {
                e.printStackTrace();
                openNoConnect();
            }

            return alaResponse;
        }

        protected void onPostExecute(ArrayList<List<String>> alaResponse) {

            // Runs on the UI thread, so it can build views directly.
            alaResults=alaResponse;

            createViewResults();

        }
    }
}
