/*
 * Uses reflection to check that each int constant in each nested class of R, except styleable,
 * resolves to a resource whose type name and entry name equal that class name and field name.
 */
package net.fenrilix.intellego.liveview.contactcall;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyIdOfRNamesAResourceOfItsTypeAndName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				if (field.getType() == int.class && !type.getSimpleName().equals("styleable")) {
					int id = field.getInt(null);
					assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(field.getName(), res.getResourceEntryName(id));
					checked++;
				}
			}
		}
		// Pins the number of ids checked, so adding or removing a resource means changing this
		// count; it also fails if reflection finds nothing to check.
		assertEquals(104, checked);
	}
}
