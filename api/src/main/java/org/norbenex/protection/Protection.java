/*
 * Content that can list the contents making up its protection path.
 */
package org.norbenex.protection;

import java.util.List;

import org.norbenex.content.Content;

public interface Protection extends Content {

	List<? extends Content> getProtectionPath ();
}
