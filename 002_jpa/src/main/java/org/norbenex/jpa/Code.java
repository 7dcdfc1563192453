/*
 * Holds a piece of code text with its annotation, MIME type and modification time as a JPA entity
 * stored in its own table, alongside the inherited id. The public accessors never touch the fields
 * directly: each goes through a static pc helper that reports the read, or hands the write, to an
 * attached OpenJPA StateManager, and otherwise uses the field itself. The text is kept as a String
 * and converted to and from char[] at the MutableCode methods. The static block fills the field
 * metadata and registers the class with PCRegistry when the class is loaded.
 */
package org.norbenex.jpa;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.norbenex.content.CodeResource;
import org.norbenex.content.Content;
import org.norbenex.mutable.MutableCode;

@Entity
@Inheritance (strategy=InheritanceType.TABLE_PER_CLASS)
public class Code extends JpaContent implements MutableCode, PersistenceCapable {

	private String annotation;
	private String mimeType;
	// The text is persisted as a String column sized for up to 32000 characters.
	@Column (length=32000)
	private String code;
	private long modificationTime;
	
	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#getAnnotation()
	 */
	public String getAnnotation () {
		return pcGetannotation(this);
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#setAnnotation(java.lang.String)
	 */
	public void setAnnotation (final String annotation) {
		pcSetannotation(this, annotation);
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#getMimeType()
	 */
	public String getMimeType () {
		return pcGetmimeType(this);
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#setMimeType(java.lang.String)
	 */
	public void setMimeType (final String mimeType) {
		pcSetmimeType(this, mimeType);
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#getCode()
	 */
	public char[] getCode () {
		// A new array is built from the stored String on each call, so changes to the returned
		// array do not reach the entity; a null text gives null.
		return stringToCharArray(pcGetcode(this));
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#setCode(char[])
	 */
	public void setCode (final char[] code) {
		// The array's contents are copied into a String, so later changes to the caller's array
		// are not seen; null is stored as null.
		pcSetcode(this, charArrayToString(code));
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#getModificationTime()
	 */
	public long getModificationTime () {
		return pcGetmodificationTime(this);
	}

	/* (non-Javadoc)
	 * @see org.norbenex.mutable.MutableCode#setModificationTime(long)
	 */
	public void setModificationTime (final long modificationTime) {
		pcSetmodificationTime(this, modificationTime);
	}

	public String getCodeText () {
		return pcGetcode(this);
	}
	
	public long getSize () {
		// Counts UTF-16 chars of the stored text, not encoded bytes: for the text "é" this returns
		// 1, while getStream yields 2 bytes.
		return pcGetcode(this).length();
	}

	public InputStream getStream () throws Exception {
		// Each call encodes the whole text to UTF-8 and returns a fresh in-memory stream over
		// those bytes.
		return new ByteArrayInputStream(getCodeText().getBytes("UTF-8"));
	}

	@Override
	public int compareTo (final Content obj) {
		// Two Code objects are ordered by MIME type followed by annotation, joined without a
		// separator: MIME "text/x" with annotation "A" gives the key "text/xA", and a null part
		// adds the text "null". Any other Content falls back to the id ordering of JpaContent.
		if (obj instanceof Code) {
			final String sortKey = getMimeType() + getAnnotation();
			final String otherSortKey = ((CodeResource)obj).getMimeType() + ((CodeResource)obj).getAnnotation();
			return sortKey.compareTo(otherSortKey);
		}
		return super.compareTo(obj);
	}
	
	public int pcGetEnhancementContractVersion() { return 1674154; }
		private static int pcInheritedFieldCount;
		private static String[] pcFieldNames;
		private static Class[] pcFieldTypes;
		private static byte[] pcFieldFlags;
		private static Class pcPCSuperclass;
		// Must run before registration in the static block. The four names are in alphabetical
		// order, and that order, offset by the fields JpaContent manages, is the local index each
		// switch below uses.
		private static void pcInit() {
			// JpaContent manages one field (id), so this is 1 and the absolute indexes are
			// annotation 1, code 2, mimeType 3 and modificationTime 4.
			pcInheritedFieldCount = JpaContent.pcGetManagedFieldCount();
			pcFieldNames = new String[]{"annotation", "code", "mimeType", "modificationTime"};
			pcFieldTypes = new Class[]{String.class, String.class, String.class, Long.TYPE};
			pcFieldFlags = new byte[]{26, 26, 26, 26};
		}
		// Wraps Class.forName so a missing class surfaces as NoClassDefFoundError rather than a
		// checked exception.
		static Class loadClass(String className) {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	protected void pcClearFields() {
		super.pcClearFields();
		annotation = null;
		code = null;
		mimeType = null;
		modificationTime = 0L;
	}
	// Builds a fresh instance bound to the given state manager and fills its id from the object
	// id, which pcCopyKeyFieldsFromObjectId casts to LongId.
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
		org.norbenex.jpa.Code result = new org.norbenex.jpa.Code();
		if (clear) result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
		org.norbenex.jpa.Code result = new org.norbenex.jpa.Code();
		if (clear) result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}
	// Adds this class's four fields to the single field JpaContent reports, giving 5.
	protected static int pcGetManagedFieldCount() {
		return 4 + JpaContent.pcGetManagedFieldCount();
	}
	// Absolute indexes below the inherited count belong to JpaContent and are passed up; the rest
	// are shifted to a local index. For example, index 3 minus 1 gives 2, which is mimeType. The
	// new value is taken from the state manager.
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
			case 0: annotation = pcStateManager.replaceStringField(this, index); return;
			case 1: code = pcStateManager.replaceStringField(this, index); return;
			case 2: mimeType = pcStateManager.replaceStringField(this, index); return;
			case 3: modificationTime = pcStateManager.replaceLongField(this, index); return;
		}
		throw new IllegalArgumentException();
	}
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}
	// Uses the same index split as pcReplaceField but pushes the current value to the state
	// manager instead of taking one from it.
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
			case 0: pcStateManager.providedStringField(this, index, annotation); return;
			case 1: pcStateManager.providedStringField(this, index, code); return;
			case 2: pcStateManager.providedStringField(this, index, mimeType); return;
			case 3: pcStateManager.providedLongField(this, index, modificationTime); return;
		}
		throw new IllegalArgumentException();
	}
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}
	protected void pcCopyField(org.norbenex.jpa.Code obj, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(obj, index);
			return;
		}
		switch (i) {
			case 0: annotation = obj.annotation; return;
			case 1: code = obj.code; return;
			case 2: mimeType = obj.mimeType; return;
			case 3: modificationTime = obj.modificationTime; return;
		}
		throw new IllegalArgumentException();
	}
	public void pcCopyFields(Object obj, int[] fields) {
		org.norbenex.jpa.Code objTemp = (org.norbenex.jpa.Code)obj;
		// Both instances must share the same state manager, and it must be non-null, before any
		// field is copied.
		if (objTemp.pcStateManager != pcStateManager) throw new IllegalArgumentException();
		if (pcStateManager == null) throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(objTemp, fields[i]);
	}
		// With no state manager the field is read plainly; otherwise the manager is told which
		// absolute index is being accessed before the value is returned.
		private static final String pcGetannotation (final org.norbenex.jpa.Code instance) {
			if (instance.pcStateManager == null) return instance.annotation;
			instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
			return instance.annotation;
		}
		// With a state manager attached the field is not assigned here; the manager receives the
		// absolute index with the old and new values.
		private static final void pcSetannotation (final org.norbenex.jpa.Code instance, final java.lang.String val) {
			if (instance.pcStateManager == null) instance.annotation = val;
			else instance.pcStateManager.settingStringField(instance, 0 + pcInheritedFieldCount, instance.annotation, val, 0);
		}
		private static final String pcGetcode (final org.norbenex.jpa.Code instance) {
			if (instance.pcStateManager == null) return instance.code;
			instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
			return instance.code;
		}
		private static final void pcSetcode (final org.norbenex.jpa.Code instance, final java.lang.String val) {
			if (instance.pcStateManager == null) instance.code = val;
			else instance.pcStateManager.settingStringField(instance, 1 + pcInheritedFieldCount, instance.code, val, 0);
		}
		private static final String pcGetmimeType (final org.norbenex.jpa.Code instance) {
			if (instance.pcStateManager == null) return instance.mimeType;
			instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
			return instance.mimeType;
		}
		private static final void pcSetmimeType (final org.norbenex.jpa.Code instance, final java.lang.String val) {
			if (instance.pcStateManager == null) instance.mimeType = val;
			else instance.pcStateManager.settingStringField(instance, 2 + pcInheritedFieldCount, instance.mimeType, val, 0);
		}
		private static final long pcGetmodificationTime (final org.norbenex.jpa.Code instance) {
			if (instance.pcStateManager == null) return instance.modificationTime;
			instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
			return instance.modificationTime;
		}
		private static final void pcSetmodificationTime (final org.norbenex.jpa.Code instance, final long val) {
			if (instance.pcStateManager == null) instance.modificationTime = val;
			else instance.pcStateManager.settingLongField(instance, 3 + pcInheritedFieldCount, instance.modificationTime, val, 0);
		}
	static {
		// pcInit must fill the metadata arrays before they are passed to PCRegistry; the prototype
		// instance handed over is created during this class's initialisation.
		pcInit();
		pcPCSuperclass = JpaContent.class;
		PCRegistry.register(loadClass("org.norbenex.jpa.Code"), 
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags, pcPCSuperclass, "Code", new org.norbenex.jpa.Code());
	}
}
