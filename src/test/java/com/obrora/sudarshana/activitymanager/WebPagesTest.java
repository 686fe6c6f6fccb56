/*
 * Robolectric tests for the drawer entries that show a web page in WebViewFragment, and for the
 * ActivityInterface object handed to that page under the name "ActivityHandler". Each test opens a
 * drawer item, then calls the bridge methods directly, as the page's script would. settle() runs
 * the queued work, and the dialogs the calls raise are answered. Results are read from toasts,
 * from the fragment shown afterwards, from the URLs and text of PDFs the app opens, and from the
 * mail outbox. Approvals are repeated to check that a second one is refused, and stopServer is
 * called late in a test to check how a lost connection is reported.
 */
package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/** The drawer's web pages (WebViewFragment) and their bridge into the app (ActivityInterface, "ActivityHandler"). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppHarness {
    /**
     * QUERY is appended to every page URL: this device's id and the Fabric commodity.
     */
    static final String QUERY = "?deviceid=" + DEVICE + "&comm=Fabric";

    static WebView webView(MainActivity main) {
        // Finds wvAnalysis inside whichever fragment is shown now, so after a reload it returns
        // the new page's WebView.
        return find(shown(main), R.id.wvAnalysis);
    }

    /** The bridge the page on screen was given, as its script sees it. */
    static ActivityInterface bridge(MainActivity main) {
        // The shadow gives back the object registered under that name; bridge methods are called
        // on it directly, in place of script calls.
        return (ActivityInterface) shadowOf(webView(main)).getJavascriptInterface("ActivityHandler");
    }

    static void drag(SwipeRefreshLayout view, int action, float y) {
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState); x stays at 100
        // so that only y changes, making a vertical drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    @Test
    public void drawerPageOpensWithDeviceAndCommodityAndSwipeReloadsIt() throws Exception {
        MainActivity main = launch(DEVICE);
        // Opening nav_outstanding loads OutStandings.php plus QUERY, sets the title and logo, and
        // registers the bridge.
        WebViewFragment page = (WebViewFragment) open(main, R.id.nav_outstanding);
        WebView web = webView(main);
        String url = "https://portal.example/ActivityManager/OutStandings.php" + QUERY;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(" Outstandings", main.getSupportActionBar().getTitle().toString());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_outstanding, shadowOf(toolbar.getLogo()).getCreatedFromResId());
        assertTrue(shadowOf(web).getJavascriptInterface("ActivityHandler") instanceof ActivityInterface);
        // the progress dialog is shown until the page has loaded
        View progress = page.prgWDialog.getWindow().getDecorView();
        assertTrue(page.prgWDialog.isShowing() && progress.getVisibility() == View.VISIBLE);
        // The client's onPageFinished is called by hand, because the shadow WebView loads nothing;
        // it hides the progress view (GONE).
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());

        // the user pulls the page down
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        // The reload count is kept as a baseline, so exactly one more reload can be expected
        // below.
        int reloads = shadowOf(web).getReloadInvocations();
        // The page's load callbacks are driven to completion before the pull.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        drag(swipe, MotionEvent.ACTION_DOWN, 50);
        // Twenty moves from y 60 to 630 in steps of 30, then the release at 650; the pull is long
        // enough that isRefreshing becomes true.
        for (int y = 60; y <= 650; y += 30) drag(swipe, MotionEvent.ACTION_MOVE, y);
        drag(swipe, MotionEvent.ACTION_UP, 650);
        assertTrue(swipe.isRefreshing());
        // its spinner's animation ends: Robolectric runs the animation but never calls View.onAnimationEnd,
        // which SwipeRefreshLayout's spinner waits for before it tells the app, so it is called as the framework does
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected in View, so it is reached through reflection.
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1));
        settle();
        // Exactly one reload, of the same URL, and the spinner stops once it is done.
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(swipe.isRefreshing());
    }

    /** Approves through the bridge of the page on screen (the page's button), answering Yes. */
    static void approve(MainActivity main, Consumer<ActivityInterface> call) {
        // The call goes to the bridge of the page shown now, which is a new one after each
        // successful approval; settle() lets its dialog appear.
        call.accept(bridge(main));
        settle();
        // Some calls first show a dialog with an approve button; when that button is there it is
        // tapped before the Yes/No confirmation.
        if (ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.approve) != null) {
            tapInDialog(R.id.approve);
        }
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void eachApprovalIsApprovedOnceThenRefused() {
        MainActivity main = launch(DEVICE);
        // Columns: drawer item, page file, the document name used in the toast, and the bridge
        // call; the despatch entry goes through ApproveDI, and the rest through Approve.
        Object[][] kinds = {
                {R.id.nav_plapproval, "PLApproval.php", "Packing list PL/2026/0520 SH-1002 Chambray White",
                        (Consumer<ActivityInterface>) b -> b.Approve("PLApproval", "PL/2026/0520", "SH-1002 Chambray White", "FIRST")},
                {R.id.nav_proapproval, "ProApproval.php", "Proforma PRO/2026/0077 SU-2001 Worsted Grey DOWN",
                        (Consumer<ActivityInterface>) b -> b.Approve("ProApproval", "PRO/2026/0077", "SU-2001 Worsted Grey", "DOWN")},
                {R.id.nav_poapproval, "POApproval.php", "Production order PO/2026/0311 DN-3001 Indigo Denim",
                        (Consumer<ActivityInterface>) b -> b.Approve("POApproval", "PO/2026/0311", "DN-3001 Indigo Denim", "")},
                {R.id.nav_oaapproval, "OrderAmendmentApproval.php", "Order amendment OA/2026/0015",
                        (Consumer<ActivityInterface>) b -> b.Approve("OrderApproval", "OA/2026/0015", "", "")},
                {R.id.nav_diapproval, "DespatchApproval5.php", "Despatch DI/2026/0101",
                        (Consumer<ActivityInterface>) b -> b.ApproveDI("DI/2026/0101", "SO", "SO/2026/0042")},
        };
        for (Object[] kind : kinds) {
            // The unchecked cast takes back the lambda type that was lost by storing it in
            // Object[].
            @SuppressWarnings("unchecked") Consumer<ActivityInterface> call = (Consumer<ActivityInterface>) kind[3];
            Fragment page = open(main, (Integer) kind[0]);
            approve(main, call);
            assertEquals(kind[2] + " approved.", ShadowToast.getTextOfLatestToast());
            // the approval page is loaded afresh
            Fragment reloaded = shown(main);
            assertTrue(reloaded != page && reloaded instanceof WebViewFragment);
            assertEquals(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem((Integer) kind[0])
                    .getTitle(), main.getSupportActionBar().getTitle());
            assertEquals("https://activity-portal.example/ActivityManager/" + kind[1] + QUERY,
                    shadowOf(webView(main)).getLastLoadedUrl());

            // The same call a second time is refused with "already approved by"; the page is not
            // reloaded, so the same fragment stays shown.
            approve(main, call);
            assertEquals(kind[2] + " is already approved by Ravi Kumar.", ShadowToast.getTextOfLatestToast());
            assertSame(reloaded, shown(main));
        }
        // The production order number just approved, paired with a different style, is reported as
        // not pending, so the number and the style are matched together.
        approve(main, b -> b.Approve("POApproval", "PO/2026/0311", "SU-2001 Worsted Grey", ""));
        assertEquals("Production order PO/2026/0311 SU-2001 Worsted Grey is not pending approval.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsAreRenderedAndOpened() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_diapproval);
        // a despatch of a sales-return order: viewed by its order's number
        bridge(main).ApproveDI("DI/2026/0102", "RSO", "RSO/2026/0007");
        settle();
        tapInDialog(R.id.docview);
        String di = openedPdf(main);
        assertTrue(di, di.startsWith("https://activity-portal.example/ActivityManager/report/DIForApproval/"));
        String text = pdfText(di);
        assertTrue(text, text.contains("DI/2026/0102") && text.contains("Raymond & Sons")
                && text.contains("SU-2001 Worsted Grey") && text.contains("450"));

        // Invoice opens its PDF at once, with no dialog tapped first.
        bridge(main).Invoice("01", "2025-26", "SI", "06-03-2026", "1184");
        settle();
        String invoice = openedPdf(main);
        assertTrue(invoice, invoice.startsWith("https://activity-portal.example/ActivityManager/report/Invoice"));
        text = pdfText(invoice);
        assertTrue(text, text.contains("1184") && text.contains("Arvind Stores") && text.contains("SH-1002 Chambray White"));

        // getInfo opens its PDF directly as well; its text holds the given number.
        bridge(main).getInfo("StockSales", "SS/2026/0033");
        settle();
        text = pdfText(openedPdf(main));
        assertTrue(text, text.contains("SS/2026/0033") && text.contains("DN-3001 Indigo Denim"));
    }

    @Test
    public void digitalSamplesOfATrunkOpenAndOfACollectionAreMailed() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_trunklist);
        // A trunk's digital sheet is opened through the dialog's pdf choice.
        bridge(main).ShowDigital("T07", "Trunk");
        settle();
        tapInDialog(R.id.pdf);
        String text = pdfText(openedPdf(main));
        assertTrue(text, text.contains("Summer Shirting Trunk") && text.contains("SH-1001 Oxford Blue"));

        open(main, R.id.nav_collectionlist);
        // A collection's samples are mailed through the e-mail choice, to the typed address; the
        // toast and the mail subject use the collection's name, and the mail lists its styles.
        bridge(main).ShowDigital("C12", "Collection");
        settle();
        tapInDialog(R.id.email);
        ((EditText) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.txtEmail)).setText("buyer@raymond.example");
        tapInDialog(R.id.mailsend);
        assertEquals("Digital samples of Winter Suiting Collection 2026 sent to buyer@raymond.example.",
                ShadowToast.getTextOfLatestToast());
        String mail = outboxLastMail(1);
        assertTrue(mail, mail.startsWith("To: buyer@raymond.example\nSubject: Digital samples: Winter Suiting Collection 2026")
                && mail.contains("SU-2001 Worsted Grey") && mail.contains("DN-3001 Indigo Denim"));

        // the server gone, a PDF asked for after that mail fails: said so, nothing opened
        stopServer();
        // After stopServer, the PDF choice shows a toast and starts no activity.
        bridge(main).ShowDigital("C12", "Collection");
        settle();
        tapInDialog(R.id.pdf);
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void openFileHandsEachKindToAViewer() {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_mktassets);
        String base = "https://portal.example/ActivityManager/assets/";
        // Columns: the kind passed to openFile, the file name, and the MIME type the intent must
        // carry.
        String[][] kinds = {{"PDF", "brochure.pdf", "application/pdf"}, {"Image", "swatch.jpg", "image/*"},
                {"Video", "launch.mp4", "video/*"}, {"Audio", "jingle.mp3", "audio/*"}};
        for (String[] kind : kinds) {
            bridge(main).openFile(kind[0], base + kind[1]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(base + kind[1], intent.getDataString());
            assertEquals(kind[2], intent.getType());
            // A PDF intent carries no action, while the other kinds use ACTION_VIEW; every
            // intent's data is the URL as given.
            if (kind[0].equals("PDF")) {
                assertNull(intent.getAction());
            } else {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
            }
        }
        // A kind not in the table, "Text", starts no activity.
        bridge(main).openFile("Text", base + "notes.txt");
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
