package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.UserContactValue;

import java.util.Comparator;

/**
 * The orders that a list of contacts is kept in.
 */
public final class ContactSorting {

	public static final class Sort {

		/** A field of the contacts, its column and its order ("ASC": A to Z, whatever the case). */
		public enum SortField {
			NAME("name", "ASC", new Comparator<UserContactValue>() {
				@Override
				public int compare(UserContactValue a, UserContactValue b) {
					// Case is ignored, so "amy" sorts before "Bob"; this agrees with the "ASC"
					// that getOrder gives.
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});

			/**
			 * Package-private: only classes of this package sort with it.
			 */
			final Comparator<UserContactValue> comparator;
			private final String column;
			private final String order;

			SortField(String column, String order, Comparator<UserContactValue> comparator) {
				this.column = column;
				this.order = order;
				this.comparator = comparator;
			}

			public String getColumn() {
				return column;
			}

			public String getOrder() {
				return order;
			}
		}
	}
}
