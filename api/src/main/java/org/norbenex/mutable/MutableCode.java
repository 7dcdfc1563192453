/*
 * A code resource whose annotation, MIME type, character content and modification time can all be
 * changed.
 */
package org.norbenex.mutable;

import org.norbenex.content.CodeResource;

public interface MutableCode extends CodeResource {

	void setAnnotation (String annotation);

	void setMimeType (String mimeType);

	char[] getCode ();

	void setCode (char[] code);

	long getModificationTime ();

	void setModificationTime (long modificationTime);
}
