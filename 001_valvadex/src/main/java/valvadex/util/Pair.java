/*
 * Immutable two-value tuple with null-aware equals and hashCode, ordered by left then right.
 */
package valvadex.util;

/**
 * Two values, ordered by left then right.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>> {
	private final A left;
	private final B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public A getLeft() {
		return left;
	}

	public B getRight() {
		return right;
	}

	public int compareTo(Pair<A, B> o) {
		// Both parts must be Comparable to the other pair's parts, otherwise a ClassCastException
		// is thrown; a null left part throws NullPointerException.
		int c = ((Comparable) left).compareTo(o.left);
		return c != 0 ? c : ((Comparable) right).compareTo(o.right);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair p = (Pair) o;
		return (left == null ? p.left == null : left.equals(p.left)) && (right == null ? p.right == null : right.equals(p.right));
	}

	public int hashCode() {
		return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
	}

	public String toString() {
		return "(" + left + "," + right + ")";
	}
}
