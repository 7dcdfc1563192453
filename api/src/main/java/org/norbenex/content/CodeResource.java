/*
 * Content that also carries an annotation and a MIME type.
 */
package org.norbenex.content;

public interface CodeResource extends Content {

	String getAnnotation ();

	String getMimeType ();
}
