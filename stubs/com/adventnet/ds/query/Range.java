// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a page of rows; the start index
// counts from 1 (0 is read as 1).
package com.adventnet.ds.query;

public class Range {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getOffset() {
		return Math.max(startIndex - 1, 0);
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
