/*
 * Tests the solution vector store, which the start-up's schedule builds by portal and which is
 * kept in one Kryo file. The setup deletes that file, makes task 141 due and waits until the
 * scheduler writes it again. Searches go through search_chunks with a score threshold and a result
 * limit. Changes go through modifySolutionVectorUsingChunks and are checked by reading the file
 * back, where the map is keyed by helpdesk ID and then by chunk ID. The tests share the built
 * file, and entries they add under helpdesk 1 stay in it.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static com.calvodex.testutil.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;
import com.zlabs.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Solution vectors built by the start-up's schedule from the seed solutions of each portal, searched and updated; the AI schedules of the start-up. */
public class VectorSolutionSearchTest {

	private static final File VECTORS = new File("target/server/ZIA/bot/solution_vectors.kryo.sz");

	@BeforeClass
	public static void buildBySchedule() throws Exception {
		TestServer.start();
		VECTORS.delete();
		// Schedule time 0 makes the existing vector task due, so runDueTasks starts it now instead
		// of at its planned time.
		TestDb.update("UPDATE Task_Input SET SCHEDULE_TIME = 0 WHERE TASK_ID = 141");
		AdminUtil.getInstance().getScheduler().runDueTasks();
		assertTrue(TestDb.await(VECTORS::exists));
	}

	@Test
	public void searchFindsTheBestMatchingApprovedPublicSolutionNearestFirst() throws Exception {
		// Searches with threshold 0.95 and at most 10 results; the seed solution 140's first chunk
		// must come first.
		List<JSONObject> found = VectorSolutionSearch.getInstance().search_chunks("the printer has a paper jam in tray 2", 0.95, 10);
		assertEquals("140_chunk_1", found.get(0).getString("id"));
		for (int i = 0; i < found.size(); i++) {
			// Solutions 142 and 143 are in the seed data but must never be returned.
			assertTrue(found.get(i).getString("id"), !found.get(i).getString("id").matches("14[23]_.*"));
			// Scores never fall along the list, so the lowest score is the nearest match.
			assertTrue(i == 0 || found.get(i - 1).getDouble("score") <= found.get(i).getDouble("score"));
		}
		// Text unrelated to any solution yields no result at threshold 0.9.
		assertTrue(VectorSolutionSearch.getInstance().search_chunks("zebra quantum", 0.9, 10).isEmpty());
	}

	@Test
	public void aSolutionIsCutInOverlappingChunksAndDeletedWhole() throws Exception {
		// The 2000 characters are cut into chunks of up to 1000 that start every 900 characters.
		// That gives 0–1000, 900–1900 and 1800–2000, each overlapping the previous by 100, and no
		// fourth chunk.
		String text = "a".repeat(900) + "b".repeat(900) + "c".repeat(200);
		VectorSolutionSearch.getInstance().modifySolutionVectorUsingChunks("9140", "ADD", text, 1L);
		Map<String, Map> chunks = (Map<String, Map>) KryoWrapper.fileToObject("target/server/ZIA/bot/solution_vectors", HashMap.class).get(1L);
		assertEquals(text.substring(0, 1000), chunks.get("9140_chunk_1").get("chunk"));
		assertEquals(text.substring(900, 1900), chunks.get("9140_chunk_2").get("chunk"));
		assertEquals(text.substring(1800), chunks.get("9140_chunk_3").get("chunk"));
		assertTrue(!chunks.containsKey("9140_chunk_4"));
		// Deleting by solution ID removes every chunk of that solution while the seed solution's
		// chunks stay.
		VectorSolutionSearch.getInstance().modifySolutionVectorUsingChunks("9140", "DELETE", null, 1L);
		Map<String, Map> left = (Map<String, Map>) KryoWrapper.fileToObject("target/server/ZIA/bot/solution_vectors", HashMap.class).get(1L);
		assertTrue(left.keySet().stream().noneMatch(k -> k.startsWith("9140_")) && left.containsKey("140_chunk_1"));
	}

	@Test
	public void solutionsAddedAtTheSameTimeAreAllKept() throws Exception {
		List<Thread> threads = new ArrayList<>();
		// The latch holds all eight threads until each is started, so their adds run at the same
		// time. Any add lost by an overlapping write would be missing below.
		CountDownLatch start = new CountDownLatch(1);
		for (int i = 0; i < 8; i++) {
			String id = "915" + i;
			threads.add(new Thread(() -> {
				try {
					start.await();
					VectorSolutionSearch.getInstance().modifySolutionVectorUsingChunks(id, "ADD", "Restart the print spooler " + id, 1L);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}));
		}
		threads.forEach(Thread::start);
		start.countDown();
		for (Thread t : threads) {
			t.join();
		}
		Map<String, Map> chunks = (Map<String, Map>) KryoWrapper.fileToObject("target/server/ZIA/bot/solution_vectors", HashMap.class).get(1L);
		for (int i = 0; i < 8; i++) {
			assertTrue("915" + i, chunks.containsKey("915" + i + "_chunk_1"));
		}
	}

	@Test
	public void aPortalSearchesOnlyItsOwnSolutions() throws Exception {
		MDHThreadLocal.setHelpdeskId(2L);
		try {
			// Helpdesk 2 finds nothing for the same text that matches in helpdesk 1, so each
			// portal searches only its own vectors.
			assertTrue(VectorSolutionSearch.getInstance().search_chunks("the printer has a paper jam in tray 2", 0.95, 10).isEmpty());
		} finally {
			MDHThreadLocal.remove();
		}
	}

	@Test
	public void startUpSchedulesTheVectorsButNoTrainingOfTheExpiredPortal() throws Exception {
		// Start-up left exactly one row for the vector task 141.
		assertEquals("1", query("SELECT COUNT(*) FROM Task_Input WHERE TASK_ID = 141"));
		// No training task for 140 or 142 has a row older than task 141's row.
		assertEquals("0", query("SELECT COUNT(*) FROM Task_Input WHERE TASK_ID IN (140, 142) AND INSTANCE_ID < (SELECT INSTANCE_ID FROM Task_Input WHERE TASK_ID = 141)"));
	}
}
