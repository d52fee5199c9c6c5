/*
 * Holds two public, mutable values of any types with accessors; equals(Pair) compares both values,
 * treating two nulls as equal, and toString joins them with a comma.
 */
package net.ixrifen.filetask.util;

public class Pair<A,B> {
	public A first;
	public B second;
	public Pair(A first, B second) {
		this.first = first; 
		this.second = second;
	}
	public A first() {
		return first;
	}
	public B second() {
		return second;
	}
	public boolean equals(Pair<A,B> other) {
		if (other==null) { 
			return false;
		}
		if (other.first()==null || first==null) {
			if (first != other.first) {
				return false;
			}
		} else {
			if (!this.first.equals(other.first)) {
				return false;
			}
		}
		if (other.second()==null || second==null) {
			if (other.second != second) {
				return false;
			}
		} else {
			return second.equals(other.second);
		}
		return true;
	}
	
	@Override
	public String toString() {
		return first+","+second;
	}
}
