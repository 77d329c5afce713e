package com.melvodor.nakamap.sdk;

/**
 * A pair of values, as lists and replies hand them around.
 */
public class ContactItem<A, B> {
	/**
	 * CommunityListAdapter keeps a kind here; ContactListAdapter keeps the contact here and its
	 * key in second.
	 */
	public final A first;
	public final B second;

	public ContactItem(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
