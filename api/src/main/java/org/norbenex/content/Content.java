/*
 * A stored item with a string id that can be compared with other contents.
 */
package org.norbenex.content;

public interface Content extends Comparable<Content> {

	String getId ();
}
