/*
 * A Robolectric test that writes one value of each type SmartPref stores, reads each back through
 * its getter, and checks that all of them landed in the private preferences file named smart_pref.
 */
package com.meldatra.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldatra.cut.pref.SmartPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SmartPrefTest {

    /** Each type survives in the one private file; an unset string set is null. */
    @Test
    public void valuesOfEachTypeSurvive() {
        Context context = RuntimeEnvironment.getApplication();
        // This check runs before any write, so the null comes from a key that was never set.
        assertNull(SmartPref.getStringSet(context, "tags"));
        Set<String> tags = new HashSet<>(Collections.singleton("a"));
        assertTrue(SmartPref.setInt(context, "i", 7));
        // 1L << 40 is 1099511627776, which is above the int range, so a long stored or read as an
        // int would not match.
        assertTrue(SmartPref.setLong(context, "l", 1L << 40));
        assertTrue(SmartPref.setBoolean(context, SmartPref.KEY_SUPER_VIP, true));
        assertTrue(SmartPref.setString(context, "s", "text"));
        assertTrue(SmartPref.setStringSet(context, "tags", tags));
        assertEquals(7, SmartPref.getInt(context, "i", 0));
        assertEquals(1L << 40, SmartPref.getLong(context, "l", 0));
        assertTrue(SmartPref.getBoolean(context, SmartPref.KEY_SUPER_VIP, false));
        assertEquals("text", SmartPref.getString(context, "s", null));
        assertEquals(tags, SmartPref.getStringSet(context, "tags"));
        // Each of the five setters adds one key, so exactly five entries means every value went
        // into this one file and no extra keys were added.
        assertEquals(5, context.getSharedPreferences("smart_pref", Context.MODE_PRIVATE).getAll().size());
    }
}
