/*
 * Mutable pair of a progress count and its maximum, both starting at zero.
 */
package com.velvalor;

public class ProgressStructure {
	public int progress; 
	public int max;
	public ProgressStructure() {
		progress = 0;
		max = 0;
	}
}
