/*
 * Exercises RecordCache directly on an RMS store of its own, cleared first so that earlier runs
 * leave nothing behind. Entries are found by their full text: duplicates can coexist, updating a
 * text that matches nothing changes nothing, and removeEntries drops every copy of a text.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The RMS store behind the portfolio and the settings. */
public class RecordCacheTest {

	@Test
	public void entriesAreAddedUpdatedAndRemovedByTheirText() throws Exception {
		App.start();
		RecordCache cache = new RecordCache();
		cache.open("test-cache");
		cache.clearAll();
		// addEntry returns 0 for the first entry after clearAll.
		assertEquals(0, cache.addEntry("SH@600000@1000@200@0@0@0"));
		cache.addEntry("SZ@000002@800@100@0@0@0");
		cache.addEntry("SZ@000002@800@100@0@0@0");
		assertEquals(Arrays.asList("SH@600000@1000@200@0@0@0", "SZ@000002@800@100@0@0@0", "SZ@000002@800@100@0@0@0"), sorted(cache));

		cache.updateEntry("SH@600000@1000@200@0@0@0", "SH@600000@1000@200@250000@50000@1250");
		cache.updateEntry("no such entry", "x");
		assertEquals(Arrays.asList("SH@600000@1000@200@250000@50000@1250", "SZ@000002@800@100@0@0@0", "SZ@000002@800@100@0@0@0"), sorted(cache));

		// A single call removes both duplicate copies.
		cache.removeEntries("SZ@000002@800@100@0@0@0");
		assertEquals(Arrays.asList("SH@600000@1000@200@250000@50000@1250"), sorted(cache));

		cache.addEntry("SH@600036@招商银行");
		// Entries with non-ASCII text are matched and updated in the same way.
		cache.updateEntry("SH@600036@招商银行", "SH@600036@招商银行@1");
		assertEquals(Arrays.asList("SH@600000@1000@200@250000@50000@1250", "SH@600036@招商银行@1"), sorted(cache));
		cache.removeEntries("SH@600036@招商银行@1");
		assertEquals(Arrays.asList("SH@600000@1000@200@250000@50000@1250"), sorted(cache));

		cache.clearAll();
		assertEquals(0, cache.listEntries().size());
		cache.close();
	}

	/** The store's order is undefined. */
	static java.util.List sorted(RecordCache cache) throws Exception {
		// A copy of listEntries is sorted, so the comparison does not depend on the store's order.
		java.util.List list = new java.util.ArrayList(cache.listEntries());
		java.util.Collections.sort(list);
		return list;
	}
}
