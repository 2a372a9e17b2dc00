/*
 * Counts how many comma-separated tokens of a second document already appear in a first. Each
 * method loads the first document into a set, then adds the second's tokens one by one, and treats
 * an unchanged set size as a match. Two methods compare the count against a limit, and one also
 * returns a ratio weighted by a parallel list of counts.
 */
package com.cylatra.fp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

public class CosineSimilarAlgorithm {
	
	/**
	 * A token repeated in doc2 counts again after its first add, because the set already holds it.
	 * The method returns -1 when the count is below limit.
	 */
	protected static int getSimilarity(String doc1, String doc2,int limit) {

		String[] doc1Split = doc1.split(",");
		String[] doc2Split = doc2.split(",");

		// split drops trailing empty strings, so an input made only of commas gives an empty array
		// and takes the exception branch.
		if (doc1Split != null && doc1Split.length>0 && doc2Split!= null && doc2Split.length>0) {
			HashSet<String> algorithmSet = new HashSet<String>();
			int size = 0;

			for(String s: doc1Split) 
				algorithmSet.add(s);
			
			size = algorithmSet.size();
			
			int count = 0;
			for(String s: doc2Split) 
			{
				algorithmSet.add(s);
				
				if(algorithmSet.size() == size)
					count++;
				else 
					size = algorithmSet.size();

			}
			if(count>=limit)
				return count;
				
			else
				return -1;
		} else

			throw new NullPointerException(" the Document is null or have not cahrs!!");

	}
	
	
	protected static String[] getSimilarityScore(String doc1, String doc2, String doc2Count) {

		String[] doc1sp = doc1.split(",");
		String[] doc2sp = doc2.split(",");
		String[] doc2_countsp = doc2Count.split(",");

		if (doc1sp != null && doc1sp.length>0 && doc2sp!= null && doc2sp.length>0) {
			HashSet<String> algorithmSet = new HashSet<String>();
			int size = 0;
			
			for(String s: doc1sp) 
				algorithmSet.add(s);
			
			size = algorithmSet.size();
			
			int count = 0;
			double score = 0;
			int scoreCount=0;
			// scoreCount counts every matched token plus each new token whose entry at the same
			// index of doc2Count is above zero, so doc2Count needs an entry at each new token's
			// index.
			for(int i=0;i<doc2sp.length; i++)
			{
				algorithmSet.add(doc2sp[i]);
				
				if(algorithmSet.size() == size)
				{
					count++;
					scoreCount++;
				}
				else 
				{
					size = algorithmSet.size();
					if(Integer.parseInt(doc2_countsp[i]) >0)
						{
							scoreCount++;
						}
					
				}
			}
			// In main, opm and htc match while the two new tokens have counts 1 and 2, so the
			// result is 2/4 = 0.5. With no matches and all new counts zero, this is 0/0, which
			// gives NaN.
			score = (double) count/scoreCount;
			return new String[]{String.valueOf(count), String.valueOf(score)};
			
		} else

			throw new NullPointerException(" the Document is null or have not cahrs!!");

	}
	
	/**
	 * TreeSet elements are distinct, so count is simply the number of doc2 elements also present
	 * in doc1.
	 */
	protected static int getSetSimilarity(TreeSet<String> doc1,TreeSet<String> doc2, int limit) {

		if (doc1 != null && doc1.size() > 0 && doc2 != null && doc2.size()>0) {
			TreeSet<String> algorithmSet = new TreeSet<String>();
			int size = 0;
			algorithmSet.addAll(doc1);
			size = algorithmSet.size();
			
			int count = 0;
			for (String s : doc2) 
			{
				algorithmSet.add(s);
				
				if(algorithmSet.size() == size)
				{
					count++;
				}
				else 
					size = algorithmSet.size();
			}

			
			if(count>=limit)
				return count;
				
			else
				return -1;
		} else

			throw new NullPointerException(" the Document is null or have not cahrs!!");

	}
	
	public static void main(String[] args)
	{
		
		String s1 = "opm,宏達電下半年,butterfly,htc";
		String s2 = "butterfl,宏達電下年,opm,htc";
		String s1_count = "2,1,2,5";
		System.out.println(Arrays.toString(getSimilarityScore(s2,s1,s1_count )));
		
	}
}
