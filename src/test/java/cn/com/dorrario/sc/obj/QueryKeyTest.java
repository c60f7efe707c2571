/*
 * Tests three things about QueryKey and QueryParameter: QueryKey's cache key format, that
 * QueryKey's equality goes beyond hashCode, and that QueryParameter.merge appends vars only from a
 * parameter whose key is equal.
 */
package cn.com.dorrario.sc.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class QueryKeyTest {

	@Test
	public void buildsMemCachedKey() {
		// Parts are joined as FRMS_ns_dim_name, with _EXP added when exp is true. The second case
		// shows that an empty ns and a null dim are left out.
		assertEquals("FRMS_a_t_c_EXP", QueryKey.getMemCachedKey("c", "t", "a", true));
		assertEquals("FRMS_c", QueryKey.getMemCachedKey("c", null, "", false));
	}

	@Test
	public void keysWithEqualHashCodesDiffer() {
		// "Aa" and "BB" have the same String hash code
		QueryKey aa = new QueryKey("a", "t", "Aa", true);
		assertEquals(aa.hashCode(), new QueryKey("a", "t", "BB", true).hashCode());
		assertNotEquals(aa, new QueryKey("a", "t", "BB", true));
		assertEquals(aa, new QueryKey("a", "t", "Aa", true));
	}

	@Test
	public void mergeAppendsVarsOfEqualKeysOnly() {
		// The receiver's vars must be resizable, since merge appends to them.
		QueryParameter param = new QueryParameter(new QueryKey("a", "t", "c", true),
				new ArrayList<QueryVar>(Arrays.asList(new QueryVar("v1"))));
		param.merge(new QueryParameter(new QueryKey("a", "t", "c", true), Arrays.asList(new QueryVar("v2"))));
		// The exp flag differs, so the keys are not equal and v3 is not added, leaving v1 and v2.
		param.merge(new QueryParameter(new QueryKey("a", "t", "c", false), Arrays.asList(new QueryVar("v3"))));
		assertEquals(2, param.getVars().size());
		assertEquals("v2", param.getVars().get(1).getName());
	}
}
