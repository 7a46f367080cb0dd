/*
 * Shows one disease entry fetched from a SOAP web service and lets the user download it as a PDF.
 * onCreate checks the network, reads the title, result type and id passed in the intent, then
 * starts the service task with the stored language and that id. The task's background step returns
 * the first returned row or null. Its UI step fills the title and body, rewrites the service's
 * custom <t> and <q> tags into HTML, may add a description line, and wires the PDF icon. The PDF
 * listener reads sId, sTitle and sLang, so it depends on onPostExecute having set them first; the
 * options menu leads to the search, home and language screens.
 */
package it.printo.prdsearch;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DiseaseActivity extends AppCompatActivity {
    /********************************/
    Context ctxThis;
    /********************************/
    SharedPreferences spSettings;
    /********************************/
    // service parameters
    /********************************/
    String METHOD_NAME="getDisease";
    /**
     * sLang comes from preferences in onCreate. sId, sTitle and sDesc are filled from the response
     * in onPostExecute and read later by the PDF click handler. sResult holds the "desc" extra,
     * and only its last character is checked.
     */
    String sLang="NOTAV", sCountry="ALL", sId="", sTitle="", sResult="", sDesc="";
    /********************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease);
        ctxThis = this;
        // check if connected
        ifNotConnected();
        // change the icon menu
        aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", ""));
        // get params from results activity
        Intent itBundle = getIntent();
        // getExtras is used without a null check, so this screen expects to be started with extras
        // holding "page_title", "desc" and "id".
        Bundle buResults = itBundle.getExtras();
        setTitle(buResults.getString("page_title"));
        sLang = spSettings.getString("language", "NOTAV");
        sCountry = spSettings.getString("country", "ALL");
        sResult = buResults.getString("desc");
        // start service in asynchronous task
        // The id extra must parse as an integer inside the task.
        if (!isFinishing()) new service().execute(sLang, buResults.getString("id"));
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    // check if there is connection
    private void ifNotConnected() {
        // With no active network the no-connection screen opens at once; otherwise DoRequest
        // confirms the connection in the background.
        ConnectivityManager cmCheck = (ConnectivityManager)ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        // if not connect to no connect activity
        if (cmCheck.getActiveNetworkInfo()!=null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }
    private void openNoConnect() { // open no connect activity
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the no-connection screen and
        // closes the activities above it; finish then closes this one.
        Intent itBundle=new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        finish();
    }
    // check the connection in background
    private class DoRequest extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            return aNetwork.isConnected();
        }
        @Override
        protected void onPostExecute(Boolean isConnected) {
            // if not connect to no connect activity
            if (!isConnected) {
                openNoConnect();
            }
        }
    }
    /***** add menu *****/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The language item's title comes from the "language_title" preference; the search view is
        // tied to this activity's searchable configuration and then passed to
        // aGlobals.changeSearchView.
        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title", ""));
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        aGlobals.changeSearchView(searchView, getResources(), spSettings);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean blReturn=true;
        // The search, home and language items are handled here and return true; home and language
        // open their screens with CLEAR_TOP without finishing this one, and other items go to the
        // superclass.
        int id = item.getItemId();
        if (id == R.id.action_search) {
            onSearchRequested();
        } else if (id == R.id.action_home) {
            Intent itBundle=new Intent(ctxThis, SearchActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else if (id == R.id.action_language) {
            Intent itBundle=new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else {
            blReturn=super.onOptionsItemSelected(item);
        }
        return (blReturn);
    }
    /***** service class *****/
    private class service extends AsyncTask<String, Void, SoapObject> {
        /**
         * arg0[0] is sent as the string "lang" and arg0[1] as the integer "disease". Only the
         * first returned row is used; an empty row list makes get(0) throw, and the catch then
         * requests the no-connection screen and returns null.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected SoapObject doInBackground(String... arg0) {
            // prepare request for service
            SoapObject soRequest=new SoapObject("http://www.rheumainfo.example/webservices", METHOD_NAME);
            PropertyInfo piLanguage = new PropertyInfo();
            piLanguage.setName("lang");
            piLanguage.setValue(arg0[0]);
            piLanguage.setType(String.class);
            soRequest.addProperty(piLanguage);
            PropertyInfo piDisease = new PropertyInfo();
            piDisease.setName("disease");
            piDisease.setValue(Integer.parseInt(arg0[1]));
            piDisease.setType(Integer.class);
            soRequest.addProperty(piDisease);
            SoapSerializationEnvelope ssEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(soRequest);
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(soRequest);
            HttpTransportSE androidHttpTransport=new HttpTransportSE("https://www.rheumainfo.example/webservices?wsdl");
            SoapObject soResults=null;
            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                androidHttpTransport.call("http://www.rheumainfo.example/webservices/" + METHOD_NAME, ssEnvelope);
                // read response from service
                Vector<SoapObject> soRows=(Vector<SoapObject>) ((SoapObject)ssEnvelope.bodyIn).getProperty(0);
                soResults=soRows.get(0);
            } catch (Exception e) {
                e.printStackTrace();
                openNoConnect();
            }
            return (soResults);
        }
        protected void onPostExecute(SoapObject soRow) {
            // request failed, no connect activity already opened
            if (soRow == null) {
                return;
            }
            // load result (title + disease)
            sId=soRow.getProperty("id").toString();
            sTitle=soRow.getProperty("title").toString();
            sDesc=soRow.getProperty("desc").toString();
            TextView txTitle=(TextView) findViewById(R.id.txTitle);
            txTitle.setText(sTitle);
            TextView txDisease=(TextView) findViewById(R.id.txDisease);
            // find custom html tag
            String sText=soRow.getProperty("result").toString();
            // Each <t=x>y</t> becomes y in bold with two line breaks before and after it, and x is
            // dropped; e.g. <t=1>Symptoms</t> becomes <br /><br /><strong>Symptoms</strong><br
            // /><br />. The matcher scans the text as it was when the matcher was created, while
            // replace rewrites every identical occurrence in the new string.
            Pattern pattern = Pattern.compile("<t=(.+?)>(.+?)</t>");// bold only
            Matcher matcher = pattern.matcher(sText);
            while (matcher.find()) {
                sText = sText.replace(matcher.group(0), "<br /><br /><strong>" + matcher.group(2) + "</strong><br /><br />");
            }
            // Each <q=x>y</q> becomes y in bold followed by one line break; e.g. <q=a>Why?</q>
            // gives <strong>Why?</strong><br />.
            pattern = Pattern.compile("<q=(.+?)>(.+?)</q>");
            matcher = pattern.matcher(sText);
            while (matcher.find()) {
                sText = sText.replace(matcher.group(0), "<strong>" + matcher.group(2) + "</strong><br />");
            }
            // Html.fromHtml renders the inserted strong and br tags along with any HTML already in
            // the result.
            txDisease.setText(Html.fromHtml(sText));
            // add desc
            if (!sDesc.trim().equals("")) {
                TextView txDesc=new TextView(ctxThis);
                txDesc.setText(sDesc);
                RelativeLayout.LayoutParams lpTemp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The new view sits left of the PDF icon and below the title; it takes the
                // resource id iDesc so txDisease can be placed below it.
                lpTemp.addRule(RelativeLayout.LEFT_OF, R.id.imPDF);
                lpTemp.addRule(RelativeLayout.BELOW, R.id.txTitle);
                int iDesc=R.id.iDesc;
                txDesc.setId(iDesc);
                txDesc.setLayoutParams(lpTemp);
                // when the result type ends with 2, the desc links to the results
                if(sResult.endsWith("2")) {
                    // The text is underlined and coloured green, and a tap opens the results with
                    // search type "5" and an empty search text; finish is not called, so this
                    // screen stays open.
                    txDesc.setText(aGlobals.setUnderlineText(sDesc));
                    txDesc.setTextColor(getResources().getColor(R.color.green));
                    txDesc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent itBundle=new Intent(ctxThis, ResultsActivity.class);
                            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            itBundle.putExtra("search_text", "");
                            itBundle.putExtra("search_type", "5");
                            startActivity(itBundle);
                        }
                    });
                }
                RelativeLayout bbButtons = (RelativeLayout)findViewById(R.id.bbButtons);
                bbButtons.addView(txDesc);
                // Fresh params replace txDisease's existing ones, leaving only the BELOW rule, so
                // the body sits under the desc line.
                lpTemp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpTemp.addRule(RelativeLayout.BELOW, iDesc);
                txDisease.setLayoutParams(lpTemp);
            }
            // add listener to pdf image
            ImageView imPDF=(ImageView)findViewById(R.id.imPDF);
            imPDF.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // With "is_right" equal to 1 the file is named file.pdf; any other value,
                    // including a missing key, uses the entry title, e.g. title Fever gives
                    // Fever.pdf. The same name is used for the toast, the download title and the
                    // saved file.
                    String sTitle2 = "file.pdf";
                    if (spSettings.getInt("is_right", 0) != 1) {
                        sTitle2 = sTitle + ".pdf"; // can have right to show title
                    }
                    // show pdf message
                    Toast.makeText (ctxThis, sTitle2 + spSettings.getString("downloading", ""), Toast.LENGTH_SHORT).show();
                    // create url for pdf
                    String sUrl = "http://www.rheumainfo.example/pediatric-rheumatology/" + sLang + "/info/pdf/" + sId + "/";
                    // create download manager request object
                    DownloadManager.Request drRequest = new DownloadManager.Request(Uri.parse(sUrl));
                    // download manager set some info about download process
                    drRequest.setDescription(spSettings.getString("downloading", ""));
                    drRequest.setTitle(sTitle2);
                    // Media scanning and the completion notification are set only on API level 11
                    // and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        drRequest.allowScanningByMediaScanner();
                        drRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    // The file is saved in the public Downloads directory under sTitle2, and the
                    // DownloadManager service fetches it in the background after enqueue.
                    drRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sTitle2);
                    // get download service and enqueue file
                    DownloadManager dmManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dmManager.enqueue(drRequest);
                }
            });
        }
    } // service class
}
