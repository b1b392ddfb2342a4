/*
 * Checks under Robolectric that each public int field of DrawableIds, LayoutIds and StringIds is a
 * resource ID. Each ID's entry name must equal the field name, and its type must match its table.
 * A few IDs are then spot-checked by loading the string, layout or bitmap they point to.
 */
package a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void everyIdNamesTheResourceOfItsName() throws Exception {
        Resources resources = mContext.getResources();
        // tables and types are parallel arrays: index i pairs each class with the resource type
        // all its IDs must have.
        Class<?>[] tables = { DrawableIds.class, LayoutIds.class, StringIds.class };
        String[] types = { "drawable", "layout", "string" };
        for (int i = 0; i < tables.length; i++) {
            for (Field field : tables[i].getFields()) {
                // getInt(null) only works for static fields; an instance field would throw
                // NullPointerException and fail the test.
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(types[i], resources.getResourceTypeName(id));
            }
        }
        assertEquals("Search…", mContext.getString(StringIds.abc_search_hint));
        assertEquals("999+", mContext.getString(StringIds.status_bar_notification_info_overflow));
        assertNotNull(LayoutInflater.from(mContext).inflate(LayoutIds.custom_dialog, null));
        // Compares the top-left pixel of two drawables, so the IDs must lead to visibly different
        // images, not just different numbers.
        assertNotEquals(color(DrawableIds.btn_checkbox_checked_mtrl),
                color(DrawableIds.notification_bg));
    }

    private int color(int id) {
        // The cast throws ClassCastException if the ID resolves to anything but a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) mContext.getDrawable(id)).getBitmap();
        return bitmap.getPixel(0, 0);
    }
}
