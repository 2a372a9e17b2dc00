/*
 * Checks the static CosineSimilarAlgorithm calls on small comma-separated documents: each count
 * call gives its count where that count reaches the last argument and -1 where it falls short, and
 * the score call gives its two values as strings.
 */
package com.cylatra.fp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class CosineSimilarAlgorithmTest {

	@Test
	public void countsRepeatedTokens() {
		assertEquals(2, CosineSimilarAlgorithm.getSimilarity("a,b", "b,c,c", 2));
		assertEquals(-1, CosineSimilarAlgorithm.getSimilarity("a,b", "b,c,c", 3));
	}

	@Test
	public void scoresOnlyPositiveCounts() {
		assertArrayEquals(new String[] { "1", "0.5" }, CosineSimilarAlgorithm.getSimilarityScore("a,b", "b,c,d", "1,0,3"));
		// A single zero count gives "0" and "NaN", so the second value comes back as text even
		// when it is not a number.
		assertArrayEquals(new String[] { "0", "NaN" }, CosineSimilarAlgorithm.getSimilarityScore("a", "b", "0"));
	}

	@Test
	public void countsTheIntersection() {
		TreeSet<String> doc1 = new TreeSet<String>(Arrays.asList("a", "b", "c"));
		TreeSet<String> doc2 = new TreeSet<String>(Arrays.asList("b", "c", "d"));
		assertEquals(2, CosineSimilarAlgorithm.getSetSimilarity(doc1, doc2, 2));
		assertEquals(-1, CosineSimilarAlgorithm.getSetSimilarity(doc1, doc2, 3));
	}

	@Test(expected = NullPointerException.class)
	public void throwsForADocumentOfCommas() {
		CosineSimilarAlgorithm.getSimilarity(",,,", "a", 0);
	}
}
