/*
 * Checks the detail screens against the web service's answers: DiseaseActivity, HomeActivity's
 * intro, MapActivity, PersonsActivity and PersonActivity. Most tests reach a screen as a user
 * would, through openRow, which lists a category in ResultsActivity, clicks a row, and then starts
 * the captured intent. Other tests build the extras by hand, with desc written as fields joined by
 * %%%, to reach edge cases. Parts that fill in after the service answers are awaited with waitFor.
 * Links are checked through the intents they start or the DownloadManager request they queue.
 */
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

// disease, intro, map, physicians and person pages
public class PagesTest extends AppTestBase {

    /**
     * Reads a text view's current text as a plain string, so callers can poll views that the
     * screen fills in later.
     */
    private String text(android.app.Activity activity, int iView) {
        return ((TextView) activity.findViewById(iView)).getText().toString();
    }

    @Test
    public void diseasePageShowsTaggedTextLinkAndQueuesPdf() throws Exception {
        useLanguage("GB");
        // Row 0 of category 1 in GB is the disease checked below. The wait on the title is needed
        // because the page text loads after setup.
        DiseaseActivity activity = start(DiseaseActivity.class, openRow("1", 0));
        waitFor(() -> text(activity, R.id.txTitle).length() > 0);
        assertEquals("Diseases", activity.getTitle().toString());
        assertEquals("Juvenile idiopathic arthritis", text(activity, R.id.txTitle));
        Spanned spDisease = (Spanned) ((TextView) activity.findViewById(R.id.txDisease)).getText();
        // The tagged source text shows as formatted text: the <t= markers are gone and exactly
        // three StyleSpans remain.
        assertTrue(spDisease.toString().contains("What is it?\n"));
        assertFalse(spDisease.toString().contains("<t="));
        assertEquals(3, spDisease.getSpans(0, spDisease.length(), StyleSpan.class).length);
        TextView txDesc = activity.findViewById(R.id.iDesc);
        assertEquals("Other information: treatments and daily life", txDesc.getText().toString());
        // The description line opens the results list of category 5.
        txDesc.performClick();
        assertEquals("5", started().getStringExtra("search_type"));

        // The PDF icon queues a DownloadManager request named after the page title. The shadow
        // keeps every request, so the last one is this click's.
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
        // is_right is overwritten with 1 after useLanguage saved the service's value, and before
        // the screen opens.
        settings().edit().putInt("is_right", 1).commit();
        // Built by hand: with desc 2%%%1 the description line is shown, but because desc does not
        // end in 2 it gets no click listener.
        DiseaseActivity activity = start(DiseaseActivity.class, "page_title", "Malattie", "id", "11", "desc", "2%%%1");
        // Waits for the line itself, since it is added only after the answer arrives.
        waitFor(() -> activity.findViewById(R.id.iDesc) != null);
        assertFalse(activity.findViewById(R.id.iDesc).hasOnClickListeners());
        activity.findViewById(R.id.imPDF).performClick();
        // In Italian the toast uses the Italian wording, with the name file.pdf.
        assertEquals("file.pdf in scaricamento", waitToast());

        DiseaseActivity dsNoDesc = start(DiseaseActivity.class, "page_title", "Malattie", "id", "12", "desc", "1");
        waitFor(() -> text(dsNoDesc, R.id.txTitle).length() > 0);
        // With desc 1 no description line is added at all.
        assertNull(dsNoDesc.findViewById(R.id.iDesc));
    }

    @Test
    public void unusableAnswerOpensNoConnection() throws Exception {
        useLanguage("GB");
        // Id 11 with desc 1 in GB gets an answer the screen cannot show, so it opens
        // NoConnectActivity and finishes instead.
        DiseaseActivity activity = start(DiseaseActivity.class, "page_title", "Diseases", "id", "11", "desc", "1");
        assertEquals(NoConnectActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introShowsLinkedHtmlAndOpensContributors() throws Exception {
        useLanguage("GB");
        HomeActivity activity = start(HomeActivity.class);
        TextView txIntro = activity.findViewById(R.id.txIntro);
        // The intro arrives after setup, so the test waits for any text before reading it.
        waitFor(() -> txIntro.getText().length() > 0);
        assertTrue(txIntro.getText().toString().startsWith("Welcome to the paediatric rheumatology directory"));
        // The intro is HTML turned into spans. Its first URLSpan, together with the
        // LinkMovementMethod, is what makes the link tappable.
        URLSpan[] ausLinks = ((Spanned) txIntro.getText()).getSpans(0, txIntro.length(), URLSpan.class);
        assertEquals("http://www.project-site.example/", ausLinks[0].getURL());
        assertTrue(txIntro.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("Home", activity.getTitle().toString());
        TextView txContributors = activity.findViewById(R.id.txContributors);
        assertEquals("Contributors", txContributors.getText().toString());
        // The Contributors line opens the list for category 2 and closes the home screen.
        txContributors.performClick();
        assertEquals("2", started().getStringExtra("search_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void centreMapShowsMarkerWebAndPhysicians() throws Exception {
        useLanguage("GB");
        // Row 2 of category 4 opens the map page with the name and address already set in its text
        // views.
        MapActivity activity = start(MapActivity.class, openRow("4", 2));
        assertEquals("Children's Hospital London", text(activity, R.id.txHospital));
        assertEquals("1 Great Road, London WC1N 3JH", text(activity, R.id.txAddress));
        // getMarkers and getCameraPosition expose what the screen placed on the map. The marker's
        // latitude and the camera's longitude are compared to within 1e-9, and the zoom must be
        // exactly 14.
        GoogleMap gmMap = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
        MarkerOptions moMarker = gmMap.getMarkers().get(0);
        assertEquals("Children's Hospital London", moMarker.getTitle());
        assertEquals(51.5224, moMarker.getPosition().latitude, 1e-9);
        assertEquals(-0.1205, gmMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(14, gmMap.getCameraPosition().zoom, 0);
        // The web line opens the browser on the centre's site.
        activity.findViewById(R.id.iWeb).performClick();
        assertEquals("https://www.childrens-london.example/", started().getDataString());
        TextView txDoctors = activity.findViewById(R.id.iDesc);
        assertEquals("Physicians", txDoctors.getText().toString());
        // The physicians line opens PersonsActivity with the centre's id 103 as idcenter. Centres
        // get no e-mail line.
        txDoctors.performClick();
        Intent itPersons = started();
        assertEquals(PersonsActivity.class.getName(), itPersons.getComponent().getClassName());
        assertEquals("103", itPersons.getStringExtra("idcenter"));
        assertNull(activity.findViewById(R.id.iEmail));
    }

    @Test
    public void familyMapLinksEmailPhoneAndBareWebSite() throws Exception {
        useLanguage("IT");
        // Row 0 of category 3 in Italian: the site, given without a scheme, opens with http added.
        MapActivity activity = start(MapActivity.class, openRow("3", 0));
        activity.findViewById(R.id.iWeb).performClick();
        assertEquals("http://www.famiglie-roma.example", started().getDataString());
        assertEquals("+39 06 5550201", text(activity, R.id.iPhone));
        assertNull(activity.findViewById(R.id.iDesc));
        activity.findViewById(R.id.iEmail).performClick();
        Intent itEmail = started();
        // The e-mail line opens EmailActivity with the association's id 201, its name and
        // email_center 0.
        assertEquals(EmailActivity.class.getName(), itEmail.getComponent().getClassName());
        assertEquals("201", itEmail.getStringExtra("email"));
        assertEquals("Associazione Famiglie Reumatologia", itEmail.getStringExtra("email_name"));
        assertEquals(0, itEmail.getIntExtra("email_center", -1));

        // With country CH saved, the same row shows no e-mail line and a different phone. Once GB
        // is restored, it shows no web line.
        settings().edit().putString("country", "CH").commit();
        MapActivity mpNoEmail = start(MapActivity.class, openRow("3", 0));
        assertNull(mpNoEmail.findViewById(R.id.iEmail));
        assertEquals("+41 31 555 02 03", text(mpNoEmail, R.id.iPhone));
        settings().edit().putString("country", "GB").commit();
        assertNull(start(MapActivity.class, openRow("3", 0)).findViewById(R.id.iWeb));
    }

    // where a view ends on the screen, or starts when bBottom is false
    private int edge(android.view.View vView, boolean bBottom) {
        // getLocationInWindow fills in x and then y. Only y is used, plus the height when the
        // bottom edge is wanted.
        int[] aiWhere = new int[2];
        vView.getLocationInWindow(aiWhere);
        return aiWhere[1] + (bBottom ? vView.getHeight() : 0);
    }

    @Test
    public void physiciansListHighlightsDirectorWithPhotoAndEmail() throws Exception {
        useLanguage("IT");
        // Centre 101 in Italian lists two physicians. Each child of rlPhysicians is one person's
        // group, holding photo, name, e-mail and phone as children 0 to 3.
        PersonsActivity activity = start(PersonsActivity.class, "page_title", "Medici", "idcenter", "101");
        waitFor(() -> text(activity, R.id.txTitle).length() > 0);
        assertEquals("Medici", activity.getTitle().toString());
        assertEquals("Ospedale Pediatrico di Genova", text(activity, R.id.txTitle));
        android.widget.RelativeLayout rlPhysicians = activity.findViewById(R.id.rlPhysicians);
        ViewGroup vgDirector = (ViewGroup) rlPhysicians.getChildAt(0);
        TextView txDirector = (TextView) vgDirector.getChildAt(1);
        assertEquals("Dr. Anna Rossi", txDirector.getText().toString());
        // The first person is drawn in white, and their photo replaces img_nopic once it has
        // downloaded. The second keeps black text and img_nopic.
        assertEquals(activity.getResources().getColor(R.color.white), txDirector.getCurrentTextColor());
        ImageView imPhoto = (ImageView) vgDirector.getChildAt(0);
        waitFor(() -> shadowOf(imPhoto.getDrawable()).getCreatedFromResId() != R.drawable.img_nopic);
        assertEquals("+39 010 5550301", ((TextView) vgDirector.getChildAt(3)).getText().toString());
        // A physician's e-mail carries email_center 1, unlike the association's 0.
        vgDirector.getChildAt(2).performClick();
        Intent itEmail = started();
        assertEquals("301", itEmail.getStringExtra("email"));
        assertEquals(1, itEmail.getIntExtra("email_center", -1));
        ViewGroup vgOther = (ViewGroup) rlPhysicians.getChildAt(1);
        TextView txOther = (TextView) vgOther.getChildAt(1);
        assertEquals("Dr. Marco Bianchi", txOther.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.black), txOther.getCurrentTextColor());
        assertEquals(R.drawable.img_nopic, shadowOf(((ImageView) vgOther.getChildAt(0)).getDrawable()).getCreatedFromResId());

        // a person with one phone line: the next one starts below the photo
        PersonsActivity asShort = start(PersonsActivity.class, "page_title", "Ärzte", "idcenter", "104");
        waitFor(() -> text(asShort, R.id.txTitle).length() > 0);
        // Advancing the looper by a second lets the posted layout work run before any positions
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        rlPhysicians = asShort.findViewById(R.id.rlPhysicians);
        TextView txNext = (TextView) ((ViewGroup) rlPhysicians.getChildAt(1)).getChildAt(1);
        assertEquals("Dr. Sara Keller", txNext.getText().toString());
        // The second name must start at or below the bottom of the first person's photo, so a
        // one-line entry does not overlap the next one.
        assertTrue(edge(txNext, false) >= edge(((ViewGroup) rlPhysicians.getChildAt(0)).getChildAt(0), true));
    }

    @Test
    public void personPageShowsDetailsAndPhoto() throws Exception {
        useLanguage("IT");
        // Row 0 of category 2 in Italian opens a contributor with two phone lines, a photo loaded
        // later, and an e-mail line.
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

        // empty e-mail and photo fields at the end of desc
        PersonActivity psShort = start(PersonActivity.class, "page_title", "Ärzte", "title", "Dr. Lukas Meier", "result", "Kinderspital Zürich",
                "id", "304", "desc", "+41 44 555 03 04%%%%%%CH%%%%%%");
        // The first field of desc is the phone. With the e-mail field left empty, no e-mail line
        // appears, and no second phone line appears either.
        assertEquals("+41 44 555 03 04", text(psShort, R.id.iPhone));
        assertNull(psShort.findViewById(R.id.iEmail));
        assertNull(psShort.findViewById(R.id.iPhone2));
    }

    @Test
    public void mapWithShortDescShowsWhatItHas() throws Exception {
        useLanguage("GB");
        MapActivity activity = start(MapActivity.class, "page_title", "Family associations", "title", "Families Arthritis Group",
                "result", "2 Mill Street", "id", "202", "desc", "53.48%%%-2.24%%%www.families.example%%%1%%%%%%");
        // A desc that ends in empty fields gives a map page without e-mail or phone lines.
        assertNull(activity.findViewById(R.id.iEmail));
        assertNull(activity.findViewById(R.id.iPhone));
        MapActivity mpWebOnly = start(MapActivity.class, "page_title", "Centres", "title", "Children's Hospital London",
                "result", "1 Great Road", "id", "103", "desc", "51.52%%%-0.12%%%www.childrens-london.example");
        // With only coordinates and a site, the page has no physicians line, and the site opens
        // with http added.
        assertNull(mpWebOnly.findViewById(R.id.iDesc));
        mpWebOnly.findViewById(R.id.iWeb).performClick();
        assertEquals("http://www.childrens-london.example", started().getDataString());
    }
}
