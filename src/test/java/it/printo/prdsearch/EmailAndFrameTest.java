/*
 * Drives the e-mail form, the no-connection screen, and the footer and options menu through
 * Robolectric. AppTestBase's helpers load the service's texts and drain the main looper while
 * background answers arrive. Each test starts a screen and acts on it. It then checks the next
 * started intent, the latest toast and whether the screen is finishing; for a sent mail it also
 * checks the file written under target/outbox.
 */
package it.printo.prdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.view.menu.MenuBuilder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// the e-mail form, the no-connection screen, the footer and menu of every screen
public class EmailAndFrameTest extends AppTestBase {

    /**
     * Loads the GB texts first so that labels and toasts are the English ones. It then opens
     * EmailActivity with the recipient's display name, the id given as the recipient, and the int
     * center flag.
     */
    private EmailActivity form(String sId, int iCenter) throws Exception {
        useLanguage("GB");
        Intent itEmail = new Intent(RuntimeEnvironment.getApplication(), EmailActivity.class);
        // Intent.putExtra returns the intent, so the three extras chain. email_center is an int
        // extra; these tests pass 0, while PagesTest expects 1 for physicians and contributors.
        itEmail.putExtra("email_name", "Recipient").putExtra("email", sId).putExtra("email_center", iCenter);
        return start(EmailActivity.class, itEmail);
    }

    private void fill(EmailActivity activity, String sFrom, String sSubject, String sText) {
        ((EditText) activity.findViewById(R.id.etxFrom)).setText(sFrom);
        ((EditText) activity.findViewById(R.id.etxSubject)).setText(sSubject);
        ((EditText) activity.findViewById(R.id.etxMsg)).setText(sText);
        // The check toasts are read straight after this click, while the send's result arrives
        // later. That is why the other tests wait with waitToast or started.
        activity.findViewById(R.id.btSend).performClick();
    }

    @Test
    public void emailReachesTheRecipientsOutbox() throws Exception {
        // Id 202 is the recipient whose mail should land in the outbox under the address checked
        // below.
        EmailActivity activity = form("202", 0);
        assertEquals("E-mail", activity.getTitle().toString());
        assertEquals("Recipient", ((TextView) activity.findViewById(R.id.etxTo)).getText().toString());
        // nanoTime makes the subject unique, so the outbox scan finds this run's mail among files
        // left by earlier runs. The accented letters check that non-ASCII text arrives intact.
        String sSubject = "Grüße " + System.nanoTime();
        fill(activity, "parent@example.org", sSubject, "Ça va? Ciao");
        // A successful send opens SearchActivity, shows the sent toast and finishes the form.
        // started() has already waited for the looper, so the toast is in place.
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Your e-mail has been sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        String sMail = null;
        // Reads each outbox file as UTF-8 and keeps the one whose text holds the subject. If no
        // file matches, sMail stays null and the comparison fails.
        for (File fMail : new File("target/outbox").listFiles()) {
            String sFile = new String(Files.readAllBytes(fMail.toPath()), StandardCharsets.UTF_8);
            if (sFile.contains(sSubject)) sMail = sFile;
        }
        // The expected file has To, From and Subject header lines, a blank line, then the message,
        // each ending in a newline.
        assertEquals("To: families.manchester@example.org\nFrom: parent@example.org\nSubject: " + sSubject + "\n\nÇa va? Ciao\n", sMail);
    }

    @Test
    public void formIsCheckedBeforeSending() throws Exception {
        EmailActivity activity = form("202", 0);
        // Each row breaks one rule: an address with no top-level domain, an empty subject, or an
        // empty message.
        String[][] asForms = {{"parent@example", "Subject", "Text"}, {"parent@example.org", "", "Text"}, {"parent@example.org", "Subject", ""}};
        for (String[] asForm : asForms) {
            // Resetting the toasts makes each assertion see only the toast of its own click.
            ShadowToast.reset();
            fill(activity, asForm[0], asForm[1], asForm[2]);
            assertEquals("Fill in a valid e-mail address, a subject and a message.", ShadowToast.getTextOfLatestToast());
        }
        // Sleeping and then draining the looper gives any screen a click might have started time
        // to show up before the null check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refusedSendKeepsTheForm() throws Exception {
        // Id 203 gets a refusal, so the form must stay open and show the failure toast.
        EmailActivity activity = form("203", 0);
        fill(activity, "parent@example.org", "Subject", "Text");
        assertEquals("The e-mail could not be sent.", waitToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noNetworkOpensNoConnectionScreenWhichRestarts() {
        ConnectivityManager cmNetwork = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes HomeActivity hand off to NoConnectActivity and finish
        // itself.
        shadowOf(cmNetwork).setActiveNetworkInfo(null);
        HomeActivity activity = start(HomeActivity.class);
        Intent itNoConnect = started();
        assertEquals(NoConnectActivity.class.getName(), itNoConnect.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The captured intent is started by hand, because Robolectric only records the activities
        // an app starts.
        NoConnectActivity ncActivity = start(NoConnectActivity.class, itNoConnect);
        assertEquals("No connection to the service. Check the network and try again.", ((TextView) ncActivity.findViewById(R.id.txMsg)).getText().toString());
        ncActivity.findViewById(R.id.imbRefresh).performClick();
        Intent itRestart = started();
        assertEquals(MainActivity.class.getName(), itRestart.getComponent().getClassName());
        // The refresh button restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which is checked
        // by masking the flag bits.
        assertTrue((itRestart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ncActivity.isFinishing());
    }

    @Test
    public void footerAndMenuOnEveryScreen() throws Exception {
        useLanguage("GB");
        HomeActivity activity = start(HomeActivity.class);
        // The footer is a view of its own. Its four logos are clicked in the order assertLogoLinks
        // uses, and each must open its page.
        View vFooter = activity.findViewById(R.id.iFooter);
        assertEquals("Supported by the European Union", ((TextView) vFooter.findViewById(R.id.txSupported)).getText().toString());
        assertLogoLinks(vFooter, "http://www.project-site.example/", "http://www.project-site.example/share/",
                "http://ec.europa.eu/chafea/projects/database.html?prjno=20111202", "http://www.partner-site.example/");
        // the menu as the action bar builds it
        Menu menu = new MenuBuilder(activity);
        // Calling onCreateOptionsMenu on a MenuBuilder inflates the same items the action bar
        // would, with no real action bar needed.
        activity.onCreateOptionsMenu(menu);
        SearchView svSearch = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The hint is the saved title text that changeSearchView reads, which useLanguage stored
        // for GB.
        assertEquals("Paediatric Rheumatology", svSearch.getQueryHint().toString());
        assertEquals("Language", menu.findItem(R.id.action_language).getTitle().toString());
        // Home leads to SearchActivity and Language to LanguageActivity. Each started() consumes
        // one intent, so the two checks do not mix.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_home));
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_language));
        assertEquals(LanguageActivity.class.getName(), started().getComponent().getClassName());
    }
}
