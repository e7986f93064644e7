/*
 * Robolectric tests for ticket reprinting. From a signed-in Home, the reprint tile opens the lot's
 * spot list, a spot cell opens that spot's orders, and an order's detail button opens the print
 * screen. setUp waits until the spot adapter holds six items. Each test then picks a cell by
 * adapter position and checks its label text before tapping it.
 */
package com.dorreno.pos.pages.ticketReprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.attendance.StaffAttendanceActivity;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.pages.printTicket.PrintTicketActivity;
import com.dorreno.pos.pages.ticketReprint.OrderList.TicketReprintOrdersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

/** J34 reprint a ticket: Home's tile after signing in, the lot's spots, a spot's orders, print. */
@RunWith(RobolectricTestRunner.class)
public class TicketReprintJobsTest {

    private BackendServer backend;
    private TicketReprintActivity reprint;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
        HomeActivity home = AppHost.signedHome();
        home.findViewById(R.id.ll_tickets_reprint).performClick();
        reprint = AppHost.next(home, TicketReprintActivity.class);
        RecyclerView spots = reprint.findViewById(R.id.rv_ticket_reprint_spot);
        AppHost.waitFor("the lot's spots", () -> spots.getAdapter().getItemCount() == 6);
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /**
     * Robolectric runs no real layout pass, so the list is measured and laid out at a fixed
     * 720x8000 to bind holders. findViewHolderForAdapterPosition returns null for a position with
     * no bound holder.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 8000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Checking the label before the click makes a changed spot order fail on a readable mismatch,
     * instead of silently opening another spot.
     */
    private TicketReprintOrdersActivity openSpot(int row, int cell, int label, String spotId) {
        View r = row(reprint.findViewById(R.id.rv_ticket_reprint_spot), row);
        assertEquals(spotId, ((TextView) r.findViewById(label)).getText().toString());
        r.findViewById(cell).performClick();
        return AppHost.next(reprint, TicketReprintOrdersActivity.class);
    }

    @Test
    public void reprintsTheTicketOfAnOrderOfTheTappedSpot() {
        TicketReprintOrdersActivity orders = openSpot(0, R.id.rv_reprint_spot_right_cell, R.id.rv_reprint_spot_right_cell_tv_top, "A002");
        RecyclerView rv = orders.findViewById(R.id.rv_ticket_reprint_orders);
        // The orders adapter is only set once the spot's orders have arrived.
        AppHost.waitFor("the spot's orders", () -> rv.getAdapter() != null);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The second order (position 1) is the one with plate 粤B12345.
        View order = row(rv, 1);
        assertEquals("粤B12345", ((TextView) order.findViewById(R.id.tv_parking_order_plate)).getText().toString());
        order.findViewById(R.id.bt_parking_order_detail).performClick();

        PrintTicketActivity print = AppHost.next(orders, PrintTicketActivity.class);
        // The print screen reports back through /print-ticket, and the backend keeps the record
        // id, here rec-0903.
        AppHost.waitFor("reported printed", () -> backend.printedRecords().contains("rec-0903"));
        assertEquals("打印成功", ((TextView) print.findViewById(R.id.tv_print_ticket_status)).getText().toString());
        String printed = String.join("", PrinterServiceStandIn.TEXTS);
        assertTrue(printed, printed.contains("粤B12345") && printed.contains("A002"));
    }

    @Test
    public void aSpotWithoutOrdersShowsTheEmptyPlaceholder() {
        TicketReprintOrdersActivity orders = openSpot(4, R.id.rv_reprint_spot_right_cell, R.id.rv_reprint_spot_right_cell_tv_top, "A010");
        View empty = orders.findViewById(R.id.ll_ticket_reprint_orders_null);
        // A spot without orders shows the placeholder and hides the list.
        AppHost.waitFor("no orders", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, orders.findViewById(R.id.rv_ticket_reprint_orders).getVisibility());
    }
}
