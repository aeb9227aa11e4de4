/*
 * Static helpers that give an activity its per-event context menu: one builds the menu from
 * resources without the SMS entry, the other sends a chosen item to edit, delete or send for the
 * given event id.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Toast;

public class EventContextMenuHelper {
    /**
     * A null menu is left as is. The SMS item is removed after inflating, so it never appears.
     */
    public static void onCreateContextMenu(Activity parent, ContextMenu menu) {
        if (menu != null) {
            menu.setHeaderTitle(R.string.edittodo_title);
            parent.getMenuInflater().inflate(R.menu.event_item_ctx_menu, menu);
            menu.removeItem(R.id.menu_send_by_sms);
        }
    }

    /**
     * Returns false for item ids it does not handle, so the caller can pass them on to other
     * handlers.
     */
    public static boolean onContextItemSelected(Activity parent, MenuItem item, int eventId) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_edit: {
                EditEventUtil editEventUtil = new EditEventUtil(parent, eventId);
                editEventUtil.showEditEventUI();
                break;
            }
            case R.id.menu_delete: {
                DeleteEventUtil deleteEventUtil = new DeleteEventUtil(parent, eventId);
                deleteEventUtil.showDeleteEventUI();
                break;
            }
            case R.id.menu_send: {
				// A failed send shows a long toast on the application context.
				boolean sendResult = EventManager.sendEventById(parent, eventId);
				if (!sendResult) {
                    Toast.makeText(parent.getApplication(),
                            parent.getResources().getString(R.string.str_send_fail),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                result = false;
        }

        return result;
    }
}
