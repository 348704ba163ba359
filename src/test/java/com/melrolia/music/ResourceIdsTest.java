package com.melrolia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** Every resource that res defines sits at the id the hand-kept R.java gives its name. */
    @Test
    public void definedResourcesHaveTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            if (type == R.styleable.class) continue;
            for (Field f : type.getFields()) {
                int built = res.getIdentifier(f.getName(), type.getSimpleName(), "com.melrolia.music");
                if (built == 0) continue;
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), built);
                checked++;
            }
        }
        assertTrue(checked > 0);
        assertEquals(0x7f010000, res.getIdentifier("itemCount", "attr", "com.melrolia.music"));
    }
}
