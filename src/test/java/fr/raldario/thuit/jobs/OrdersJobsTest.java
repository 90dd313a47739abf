/*
 * Robolectric tests drive the order and private-sales screens end to end against a local lab
 * server. Each test logs in on the appointments screen, presses menu items and buttons, and
 * follows each started intent to the next screen. The checks cover both what the lists and alerts
 * show and the beans the server recorded. The helpers lay out RecyclerView rows to read them,
 * capture the alert that a menu press raises, and fetch server beans over HTTP with Jackson. The
 * order test also stops the server and restarts it on the same port, to show an unsent order
 * reaching the server later through the sync job.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evernote.android.job.Job;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AccountPrivateSalesActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ArticlesActivity;
import fr.raldario.thuit.activities.OrderActivity;
import fr.raldario.thuit.activities.OrdersActivity;
import fr.raldario.thuit.activities.PrivateSalesActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.SyncService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Orders and private sales, from the main screen's options menu. */
public class OrdersJobsTest extends AppTestCase {

    /**
     * Ids of the account form's fields, in the order that fill pairs them with its values by
     * index. Both arrays hold eleven entries in matching order, so adding or moving a field means
     * changing both, or a value lands in the wrong field.
     */
    private static final int[] ACCOUNT_FIELDS = {R.id.account_private_login, R.id.account_private_password,
            R.id.account_private_confirm, R.id.account_private_name, R.id.account_private_first_name,
            R.id.account_private_adr1, R.id.account_private_adr2, R.id.account_private_zip_code,
            R.id.account_private_city, R.id.account_private_phone, R.id.account_private_mobile_phone};

    /**
     * Follows one order from the article choice to the server. The list starts with the one order
     * the server already holds, and saving with no article chosen is refused. A search narrows the
     * articles to one, whose quantity is set. The order is then saved while the server is down,
     * and it reaches the server only when the sync job runs.
     */
    @Test
    public void anOrderIsChosenSavedSentAndListed() throws IOException {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_orders);
        // The intent started by the menu is replayed with buildActivity and kept as a controller,
        // so the order list can later be paused and resumed to make it reload.
        final ActivityController<OrdersActivity> ordersScreen = Robolectric.buildActivity(OrdersActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final OrdersActivity orders = ordersScreen.get();
        final RecyclerView orderList = orders.findViewById(R.id.orders_list);
        // The single row is the order already on the server before this test adds one.
        waitFor(() -> orderList.getAdapter().getItemCount() == 1);
        assertEquals("Commandée", text(row(orderList, 0), R.id.row_orders_status));

        orders.findViewById(R.id.orders_add).performClick();
        final ArticlesActivity articles = next(orders, ArticlesActivity.class);
        final RecyclerView articleList = articles.findViewById(R.id.articles_list);
        // The wait also covers the second row's image becoming visible, so image loading has
        // settled before any menu is pressed.
        waitFor(() -> articleList.getAdapter().getItemCount() == 2
                && row(articleList, 1).findViewById(R.id.row_article_image).getVisibility() == View.VISIBLE);
        // Pressing save before any quantity is chosen must raise the empty-order alert instead of
        // opening the order screen.
        assertEquals(msg(R.string.articles_error_empty), menuDialog(articles, R.id.action_save));

        // The search view is the action view of the search item in the toolbar menu, which is
        // reached through the appcompat action bar id.
        final SearchView search = (SearchView) ((Toolbar) articles.findViewById(androidx.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("edta", false);
        waitFor(() -> articleList.getAdapter().getItemCount() == 1);
        final View edta = row(articleList, 0);
        assertEquals("ART-EDTA", text(edta, R.id.row_article_code));
        // Three presses up and one down: starting from zero this leaves 2, as the next assertion
        // expects, so both buttons are exercised.
        for (final int button : new int[]{R.id.row_article_plus, R.id.row_article_plus, R.id.row_article_plus, R.id.row_article_minus}) {
            edta.findViewById(button).performClick();
        }
        assertEquals("2", text(edta, R.id.row_article_quantity));

        shadowOf(articles).clickMenuItem(R.id.action_save);
        final OrderActivity order = next(articles, OrderActivity.class);
        // text with id 0 reads the view itself; the date field must already hold a value when the
        // screen opens.
        assertTrue(text(order.findViewById(R.id.order_date), 0).length() > 0);
        ((EditText) order.findViewById(R.id.order_comment)).setText("Avant jeudi");

        // Saved while the server is away (the screen's own attempt to send it ends refused): the list shows it unsent,
        // until the sync job sends it and its SYNC_ORDER broadcast refreshes the list.
        final int port = URI.create(String.format(Environment.URL, "")).getPort();
        // The port was read from the environment URL before the stop, so the server can come back
        // on the address the app still points to.
        LabServer.stop();
        shadowOf(order).clickMenuItem(R.id.action_save);
        // The article screen started the order screen for a result, so that result is handed back
        // by hand and both screens can finish.
        shadowOf(articles).receiveResult(shadowOf(articles).getNextStartedActivityForResult().intent,
                shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        assertTrue(order.isFinishing() && articles.isFinishing());
        // Pause and resume make the list read the device again. It now has 2 rows, with the new,
        // unsent order in row 0.
        ordersScreen.pause().resume();
        assertEquals(2, orderList.getAdapter().getItemCount());
        assertEquals("Validée", text(row(orderList, 0), R.id.row_orders_status));
        // Black text marks the unsent row. The wait after the job watches for this color to
        // change.
        assertEquals(Color.BLACK, status(orderList).getCurrentTextColor());
        // Pending background work is drained before the server returns, so the send that reaches
        // the server comes from the sync job run below.
        awaitTasks();
        LabServer.start(port);
        assertEquals(Job.Result.SUCCESS, runJob(SyncService.TAG));
        waitFor(() -> status(orderList).getCurrentTextColor() != Color.BLACK);
        // Bean 1 is the order sent here; bean 0 is the order the list showed at the start.
        final JsonNode sent = server("order/sampler/100").get(1);
        assertEquals("Avant jeudi", sent.path("comment").asText());
        assertEquals("10", sent.path("laboratoryCareId").asText());
        assertEquals("530", sent.path("orderLineList").path(0).path("articleId").asText());
        assertEquals(2, sent.path("orderLineList").path(0).path("quantity").asInt());

        // A sent order is duplicated into a new one, sent at once.
        row(orderList, 0).performClick();
        // Row 0 is the order just sent, the same row whose status color changed after the job.
        final OrderActivity sentOrder = next(orders, OrderActivity.class);
        shadowOf(sentOrder).clickMenuItem(R.id.action_duplicate);
        final ArticlesActivity copy = next(sentOrder, ArticlesActivity.class);
        shadowOf(copy).clickMenuItem(R.id.action_save);
        // The duplicate is saved while the server is up, so the screen's own send succeeds and a
        // third bean appears without running the job again.
        shadowOf(next(copy, OrderActivity.class)).clickMenuItem(R.id.action_save);
        waitFor(() -> server("order/sampler/100").size() == 3);
        // Bean 2 is the copy, which keeps the comment and the quantity of 2 from the order it was
        // made from.
        final JsonNode duplicate = server("order/sampler/100").get(2);
        assertEquals("Avant jeudi", duplicate.path("comment").asText());
        assertEquals(2, duplicate.path("orderLineList").path(0).path("quantity").asInt());
    }

    /**
     * Lists the two discounts, refreshes them through the pull gesture's callback, then opens the
     * partner shop with a view intent that carries the account key.
     */
    @Test
    public void privateSalesListTheDiscountsAndOpenTheShop() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_private_sales);
        final PrivateSalesActivity sales = next(main, PrivateSalesActivity.class);
        final RecyclerView discounts = sales.findViewById(R.id.discount_list);
        waitFor(() -> discounts.getAdapter().getItemCount() == 2);
        assertEquals("Blouses -20 %", text(row(discounts, 0), R.id.row_discount_title));
        // a pull refresh asks again and still lists them all
        final SwipeRefreshLayout swipe = sales.findViewById(R.id.discount_swipe_container);
        // setRefreshing(true) stands in for the gesture, so the spinner switching off afterwards
        // shows that onRefresh finished its reload.
        swipe.setRefreshing(true);
        sales.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, discounts.getAdapter().getItemCount());

        shadowOf(sales).clickMenuItem(R.id.action_websit);
        // The shop intent is started only after an asynchronous step, so the test waits for it
        // instead of reading it at once.
        waitFor(() -> shadowOf(sales).peekNextStartedActivity() != null);
        final Intent shop = shadowOf(sales).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("discounts/login?account=VP550", shop.getDataString());
    }

    /**
     * Takes a sampler with no partner account through the offer and the form. The account the
     * server then stores carries the typed values and a generated key starting with VP.
     */
    @Test
    public void withoutAnAccountOneIsOfferedAndCreated() {
        final AccountPrivateSalesActivity account = accountOffered();
        fill(account, "luc.bernard@labodemo.test", "Soleil2024");
        assertEquals(msg(R.string.account_private_sales_success_title_create), menuDialog(account, R.id.action_valid_account));

        final JsonNode created = server("samplerPasserelle/sampler/101").path(0);
        assertEquals("luc.bernard@labodemo.test", created.path("login").asText());
        assertEquals("BERNARD", created.path("name").asText());
        assertEquals("Lyon", created.path("town").asText());
        assertTrue(created.path("vpPk").asText().startsWith("VP"));

        // Validating again updates the account just created instead of creating a second one.
        assertEquals(msg(R.string.account_private_sales_success_title_update), menuDialog(account, R.id.action_valid_account));
        // The second validation updated the first account, so this sampler still has exactly one
        // bean on the server.
        assertEquals(1, server("samplerPasserelle/sampler/101").size());
    }

    /**
     * A sampler who already has an account sees its login filled in and locked, and the fields
     * changed here reach the server on validation.
     */
    @Test
    public void theAccountIsUpdated() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_private_sales);
        final PrivateSalesActivity sales = next(main, PrivateSalesActivity.class);
        // The account item is pressed only after the discounts have loaded.
        waitFor(() -> ((RecyclerView) sales.findViewById(R.id.discount_list)).getAdapter().getItemCount() == 2);
        shadowOf(sales).clickMenuItem(R.id.action_account);
        final AccountPrivateSalesActivity account = next(sales, AccountPrivateSalesActivity.class);
        final EditText login = account.findViewById(R.id.account_private_login);
        assertEquals("claire.martin@labodemo.test", login.getText().toString());
        assertTrue(!login.isEnabled());

        ((EditText) account.findViewById(R.id.account_private_city)).setText("Montreuil");
        ((EditText) account.findViewById(R.id.account_private_phone)).setText("0102030405");
        assertEquals(msg(R.string.account_private_sales_success_title_update), menuDialog(account, R.id.action_valid_account));
        assertEquals("Montreuil", server("samplerPasserelle/sampler/100").path(0).path("town").asText());
    }

    /**
     * Each case starts from a complete, valid form and breaks one field, so the alert shown
     * belongs to that field's rule alone. Weak passwords and a login the server refuses come
     * after.
     */
    @Test
    public void theAccountFormChecksEachFieldAndShowsAServerRefusal() {
        final AccountPrivateSalesActivity account = accountOffered();
        final Object[][] cases = {
                {R.id.account_private_login, "luc.bernard@", R.string.account_private_sales_error_mail_control},
                {R.id.account_private_password, "", R.string.account_private_sales_error_password_require},
                {R.id.account_private_confirm, "Soleil2025", R.string.account_private_sales_error_password_control},
                {R.id.account_private_name, "", R.string.account_private_sales_error_name_require},
                {R.id.account_private_first_name, "", R.string.account_private_sales_error_first_name_require},
                {R.id.account_private_adr1, "", R.string.account_private_sales_error_adr1_require},
                {R.id.account_private_zip_code, "", R.string.account_private_sales_error_zip_code_require},
                {R.id.account_private_city, "", R.string.account_private_sales_error_city_require},
                {R.id.account_private_phone, "", R.string.account_private_sales_error_phone_require},
                {R.id.account_private_mobile_phone, "", R.string.account_private_sales_error_cell_phone_require}};
        for (final Object[] wrong : cases) {
            // fill rewrites every field on each pass, so the value broken in the previous case
            // does not carry over.
            fill(account, "luc.bernard@labodemo.test", "Soleil2024");
            ((EditText) account.findViewById((Integer) wrong[0])).setText((String) wrong[1]);
            assertEquals(msg((Integer) wrong[2]), menuDialog(account, R.id.action_valid_account));
        }
        // Three kinds of character are needed, from eight characters on.
        for (final String weak : new String[]{"soleil2024", "Sol2024", "SOLEILLEVANT"}) {
            // Password and confirmation both get the weak value, so only the strength rule can
            // fail. soleil2024 has no capital, Sol2024 has seven characters, and SOLEILLEVANT has
            // capitals only.
            fill(account, "luc.bernard@labodemo.test", weak);
            // The weak password is passed as the assertion's message, so a failure shows which one
            // was accepted.
            assertEquals(weak, msg(R.string.account_private_sales_error_password_regex), menuDialog(account, R.id.action_valid_account));
        }

        // The partner site refuses a login already used by another account, with its own message.
        fill(account, "claire.martin@labodemo.test", "Soleil2024");
        // This text comes from the server's refusal, not from a string resource.
        assertEquals("Login already used", menuDialog(account, R.id.action_valid_account));
        // path(0) on an empty bean list gives a missing node, which shows that no account was
        // stored for this sampler.
        assertTrue(server("samplerPasserelle/sampler/101").path(0).isMissingNode());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in as the sampler without a partner account, opens private sales and accepts the account offered. */
    private AccountPrivateSalesActivity accountOffered() {
        final AppointmentsActivity main = login("ide2", "secret2");
        shadowOf(main).clickMenuItem(R.id.action_apps_private_sales);
        final PrivateSalesActivity sales = next(main, PrivateSalesActivity.class);
        // The offer comes up as an AlertDialog after loading, so the test waits for it before
        // reading its message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        final AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(msg(R.string.private_sales_no_account_message), text(offer.findViewById(android.R.id.message), 0));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer starts the account screen asynchronously; next is called only once
        // that intent is queued.
        waitFor(() -> shadowOf(sales).peekNextStartedActivity() != null);
        return next(sales, AccountPrivateSalesActivity.class);
    }

    /**
     * Reads the status view of row 0, the row whose text color the order test watches.
     */
    private static TextView status(final RecyclerView pOrders) {
        return row(pOrders, 0).findViewById(R.id.row_orders_status);
    }

    /** Runs the scheduled sync job as the job service would, off the main thread. */
    /** Types a complete account form. */
    private static void fill(final Activity pAccount, final String pMail, final String pPassword) {
        final String[] values = {pMail, pPassword, pPassword, "BERNARD", "Luc", "4 rue Neuve", "", "69002", "Lyon",
                "0478000000", "0605060708"};
        for (int i = 0; i < ACCOUNT_FIELDS.length; i++) {
            ((EditText) pAccount.findViewById(ACCOUNT_FIELDS[i])).setText(values[i]);
        }
    }

    /** Lays the list out and gives its row at that position. */
    private static View row(final RecyclerView pList, final int pPosition) {
        // Measures and lays out at a fixed 1080 by 4000 pixels, so the RecyclerView binds the rows
        // that fit. A position outside that frame has no holder and fails the assertNotNull.
        pList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 1080, 4000);
        final RecyclerView.ViewHolder row = pList.findViewHolderForAdapterPosition(pPosition);
        assertNotNull("no row " + pPosition, row);
        return row.itemView;
    }

    private static String text(final View pView, final int pId) {
        // An id of 0 means pView is itself the TextView, as with a dialog's message or title view
        // passed in directly.
        return ((TextView) (pId == 0 ? pView : pView.findViewById(pId))).getText().toString();
    }

    /** Presses that menu item, waits for the alert it leads to and gives its message, else its title. */
    private String menuDialog(final Activity pActivity, final int pItem) {
        // The dialog shown before the press is remembered, so an older alert that is still the
        // latest is not taken for the new one.
        final Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(pActivity).clickMenuItem(pItem);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView message = dialog.findViewById(android.R.id.message);
        // The message wins when it is non-empty; otherwise the title is read, for example for the
        // account success alerts, which are compared with title strings.
        final String shown = message != null && message.getText().length() > 0 ? message.getText().toString()
                : text(dialog.findViewById(androidx.appcompat.R.id.alertTitle), 0);
        // Dismissed so that a later call, or a later dialog check, starts from a closed alert.
        dialog.dismiss();
        return shown;
    }

    private static String msg(final int pId) {
        // Resolves a string resource in the application's current locale, so expectations match
        // what the screens display.
        return RuntimeEnvironment.getApplication().getString(pId);
    }

    /** The beans the stand-in lists at that path, read as any client of the server would. */
    private static JsonNode server(final String pPath) {
        try {
            // The environment URL template is filled with the laboratory from LabServer, and the
            // REST path is appended. Basic authentication uses the ide1 credentials for every
            // read.
            final HttpURLConnection connection = (HttpURLConnection) new URL(
                    String.format(Environment.URL, LabServer.laboratory()) + "/cxf/5.5/" + pPath).openConnection();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("ide1:secret1".getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = connection.getInputStream()) {
                // The beans field is returned. path yields a missing node rather than null when
                // the field is absent, so callers can chain path and size safely.
                return new ObjectMapper().readTree(in).path("beans");
            }
        } catch (final IOException e) {
            // Any connection or parse failure becomes an AssertionError, failing the test that
            // asked.
            throw new AssertionError(e);
        }
    }
}
