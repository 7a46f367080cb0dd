package it.printo.prdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

// jobs 8 to 12: disease, intro, map, physicians and person pages
public class PagesTest extends AppTestBase {

    private String text(android.app.Activity activity, int iView) {
        return ((TextView) activity.findViewById(iView)).getText().toString();
    }

    @Test
    public void diseasePageShowsTaggedTextLinkAndQueuesPdf() throws Exception {
        useLanguage("GB");
        DiseaseActivity activity = start(DiseaseActivity.class, openRow("1", 0));
        waitFor(() -> text(activity, R.id.txTitle).length() > 0);
        assertEquals("Diseases", activity.getTitle().toString());
        assertEquals("Juvenile idiopathic arthritis", text(activity, R.id.txTitle));
        Spanned spDisease = (Spanned) ((TextView) activity.findViewById(R.id.txDisease)).getText();
        assertTrue(spDisease.toString().contains("What is it?\n"));
        assertFalse(spDisease.toString().contains("<t="));
        assertEquals(3, spDisease.getSpans(0, spDisease.length(), StyleSpan.class).length);
        TextView txDesc = activity.findViewById(R.id.iDesc);
        assertEquals("Other information: treatments and daily life", txDesc.getText().toString());
        txDesc.performClick();
        assertEquals("5", started().getStringExtra("search_type"));

        activity.findViewById(R.id.imPDF).performClick();
        assertEquals("Juvenile idiopathic arthritis.pdf is downloading", waitToast());
        ShadowDownloadManager sdmManager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request drPdf = sdmManager.getRequest(sdmManager.getRequestCount() - 1);
        assertEquals("http://www.rheumainfo.example/pediatric-rheumatology/GB/info/pdf/1/", shadowOf(drPdf).getUri().toString());
        assertEquals("Juvenile idiopathic arthritis.pdf", shadowOf(drPdf).getTitle().toString());
    }

    @Test
    public void diseaseDescLinksOnlyWhenRowDescEndsWith2() throws Exception {
        useLanguage("IT");
        settings().edit().putInt("is_right", 1).commit();
        DiseaseActivity activity = start(DiseaseActivity.class, "page_title", "Malattie", "id", "11", "desc", "2%%%1");
        waitFor(() -> activity.findViewById(R.id.iDesc) != null);
        assertFalse(activity.findViewById(R.id.iDesc).hasOnClickListeners());
        activity.findViewById(R.id.imPDF).performClick();
        assertEquals("file.pdf in scaricamento", waitToast());

        DiseaseActivity dsNoDesc = start(DiseaseActivity.class, "page_title", "Malattie", "id", "12", "desc", "1");
        waitFor(() -> text(dsNoDesc, R.id.txTitle).length() > 0);
        assertNull(dsNoDesc.findViewById(R.id.iDesc));
    }

    @Test
    public void unusableAnswerOpensNoConnection() throws Exception {
        useLanguage("GB");
        DiseaseActivity activity = start(DiseaseActivity.class, "page_title", "Diseases", "id", "11", "desc", "1");
        assertEquals(NoConnectActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introShowsLinkedHtmlAndOpensContributors() throws Exception {
        useLanguage("GB");
        HomeActivity activity = start(HomeActivity.class);
        TextView txIntro = activity.findViewById(R.id.txIntro);
        waitFor(() -> txIntro.getText().length() > 0);
        assertTrue(txIntro.getText().toString().startsWith("Welcome to the paediatric rheumatology directory"));
        URLSpan[] ausLinks = ((Spanned) txIntro.getText()).getSpans(0, txIntro.length(), URLSpan.class);
        assertEquals("http://www.project-site.example/", ausLinks[0].getURL());
        assertTrue(txIntro.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("Home", activity.getTitle().toString());
        TextView txContributors = activity.findViewById(R.id.txContributors);
        assertEquals("Contributors", txContributors.getText().toString());
        txContributors.performClick();
        assertEquals("2", started().getStringExtra("search_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void centreMapShowsMarkerWebAndPhysicians() throws Exception {
        useLanguage("GB");
        MapActivity activity = start(MapActivity.class, openRow("4", 2));
        assertEquals("Children's Hospital London", text(activity, R.id.txHospital));
        assertEquals("1 Great Road, London WC1N 3JH", text(activity, R.id.txAddress));
        GoogleMap gmMap = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
        MarkerOptions moMarker = gmMap.getMarkers().get(0);
        assertEquals("Children's Hospital London", moMarker.getTitle());
        assertEquals(51.5224, moMarker.getPosition().latitude, 1e-9);
        assertEquals(-0.1205, gmMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(14, gmMap.getCameraPosition().zoom, 0);
        activity.findViewById(R.id.iWeb).performClick();
        assertEquals("https://www.childrens-london.example/", started().getDataString());
        TextView txDoctors = activity.findViewById(R.id.iDesc);
        assertEquals("Physicians", txDoctors.getText().toString());
        txDoctors.performClick();
        Intent itPersons = started();
        assertEquals(PersonsActivity.class.getName(), itPersons.getComponent().getClassName());
        assertEquals("103", itPersons.getStringExtra("idcenter"));
        assertNull(activity.findViewById(R.id.iEmail));
    }

    @Test
    public void familyMapLinksEmailPhoneAndBareWebSite() throws Exception {
        useLanguage("IT");
        MapActivity activity = start(MapActivity.class, openRow("3", 0));
        activity.findViewById(R.id.iWeb).performClick();
        assertEquals("http://www.famiglie-roma.example", started().getDataString());
        assertEquals("+39 06 5550201", text(activity, R.id.iPhone));
        assertNull(activity.findViewById(R.id.iDesc));
        activity.findViewById(R.id.iEmail).performClick();
        Intent itEmail = started();
        assertEquals(EmailActivity.class.getName(), itEmail.getComponent().getClassName());
        assertEquals("201", itEmail.getStringExtra("email"));
        assertEquals("Associazione Famiglie Reumatologia", itEmail.getStringExtra("email_name"));
        assertEquals(0, itEmail.getIntExtra("email_center", -1));

        settings().edit().putString("country", "CH").commit();
        MapActivity mpNoEmail = start(MapActivity.class, openRow("3", 0));
        assertNull(mpNoEmail.findViewById(R.id.iEmail));
        assertEquals("+41 31 555 02 03", text(mpNoEmail, R.id.iPhone));
        settings().edit().putString("country", "GB").commit();
        assertNull(start(MapActivity.class, openRow("3", 0)).findViewById(R.id.iWeb));
    }

    @Test
    public void physiciansListHighlightsDirectorWithPhotoAndEmail() throws Exception {
        useLanguage("IT");
        PersonsActivity activity = start(PersonsActivity.class, "page_title", "Medici", "idcenter", "101");
        waitFor(() -> text(activity, R.id.txTitle).length() > 0);
        assertEquals("Medici", activity.getTitle().toString());
        assertEquals("Ospedale Pediatrico di Genova", text(activity, R.id.txTitle));
        android.widget.RelativeLayout rlPhysicians = activity.findViewById(R.id.rlPhysicians);
        TextView txDirector = (TextView) rlPhysicians.getChildAt(1);
        assertEquals("Dr. Anna Rossi", txDirector.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.white), txDirector.getCurrentTextColor());
        ImageView imPhoto = (ImageView) rlPhysicians.getChildAt(0);
        waitFor(() -> shadowOf(imPhoto.getDrawable()).getCreatedFromResId() != R.drawable.img_nopic);
        assertEquals("+39 010 5550301", ((TextView) rlPhysicians.getChildAt(3)).getText().toString());
        rlPhysicians.getChildAt(2).performClick();
        Intent itEmail = started();
        assertEquals("301", itEmail.getStringExtra("email"));
        assertEquals(1, itEmail.getIntExtra("email_center", -1));
        TextView txOther = (TextView) rlPhysicians.getChildAt(6);
        assertEquals("Dr. Marco Bianchi", txOther.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.black), txOther.getCurrentTextColor());
        assertEquals(R.drawable.img_nopic, shadowOf(((ImageView) rlPhysicians.getChildAt(5)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void personPageShowsDetailsAndPhoto() throws Exception {
        useLanguage("IT");
        PersonActivity activity = start(PersonActivity.class, openRow("2", 0));
        assertEquals("Collaboratori", activity.getTitle().toString());
        assertEquals("Prof. Giulia Verdi", text(activity, R.id.txName));
        assertEquals("Clinica Pediatrica di Milano", text(activity, R.id.txHospital));
        assertEquals("+39 02 5550401", text(activity, R.id.iPhone));
        assertEquals("+39 333 5550401", text(activity, R.id.iPhone2));
        ImageView imPhoto = activity.findViewById(R.id.imPhoto);
        waitFor(() -> shadowOf(imPhoto.getDrawable()).getCreatedFromResId() != R.drawable.img_nopic);
        activity.findViewById(R.id.iEmail).performClick();
        Intent itEmail = started();
        assertEquals("401", itEmail.getStringExtra("email"));
        assertEquals(1, itEmail.getIntExtra("email_center", -1));
        assertNotEquals(null, itEmail.getStringExtra("email_name"));
    }
}
