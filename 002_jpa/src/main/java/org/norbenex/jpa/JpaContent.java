/*
 * Serves as the abstract JPA base for content entities. It owns the generated long id and derives
 * identity, equality, ordering and text form from an id string such as "Code:42". It also carries
 * the OpenJPA PersistenceCapable state that subclasses share: the transient state manager and
 * detached-state fields, the index bookkeeping for id, object-id conversion through LongId, and
 * state queries that fall back to defaults when no manager is attached. Subclasses such as Code
 * number their own fields after index 0, which is id, and pass lower indexes up to these methods.
 */
package org.norbenex.jpa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.norbenex.content.Content;

@Entity
@Inheritance (strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class JpaContent implements Content, PersistenceCapable {

	// Allocated through a table-based generator; it holds 0 until assigned.
	@Id @GeneratedValue (strategy=GenerationType.TABLE)
	private long id;
	
	// For a Code with id 42 this yields "Code:42". A class whose simple name contains '$' reports
	// its superclass's name instead, so both give the same string.
	public String getId () {
		String classname = getClass().getSimpleName();
		if (classname.indexOf ('$') >= 0) {	// for names containing '$' take the superclass name
			classname = getClass().getSuperclass().getSimpleName();
		}
		return classname + ":" + pcGetid(this);
	}

	@Override
	public int hashCode () {
		final String s = getId();
		return s == null ? 0 : s.hashCode();
	}
	
	@Override
	public boolean equals (final Object obj) {
		// Equality rests only on the id string, so two instances of one class with the same id are
		// equal, including two whose id is still 0; this agrees with hashCode.
		if (obj instanceof JpaContent) {
			return getId().equals(((Content)obj).getId());
		}
		return super.equals(obj);
	}

	@Override
	public int compareTo (final Content obj) {
		// Ordering is lexical on the id string, so "Code:10" sorts before "Code:9".
		return getId().compareTo(obj.getId());
	}

	@Override
	public String toString () {
		// The id already begins with the class name, so a Code with id 42 prints "Code/Code:42".
		return getClass().getSimpleName() + "/" + getId();
	}

	protected char[] stringToCharArray (final String value) {
		return value == null ? null : value.toCharArray();
	}
	
	protected String charArrayToString (final char[] value) {
		return value == null ? null : String.valueOf(value);
	}
	
	public int pcGetEnhancementContractVersion() { return 1674154; }
		private static int pcInheritedFieldCount;
		private static String[] pcFieldNames;
		private static Class[] pcFieldTypes;
		private static byte[] pcFieldFlags;
		private static Class pcPCSuperclass;
		// pcInheritedFieldCount is never assigned and stays 0, so id sits at absolute index 0.
		private static void pcInit() {
			pcFieldNames = new String[]{"id"};
			pcFieldTypes = new Class[]{Long.TYPE};
			pcFieldFlags = new byte[]{26};
		}
		static Class loadClass(String className) {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		// Null whenever the entity is not managed; most pc methods below check it before
		// delegating.
		protected transient org.apache.openjpa.enhance.StateManager pcStateManager;
		private transient Object pcDetachedState;
	protected void pcClearFields() {
		id = 0L;
	}
	// The abstract base cannot be instantiated, so both factory methods throw; Code overrides
	// them.
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
		throw new org.apache.openjpa.util.UserException();
	}
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
		throw new org.apache.openjpa.util.UserException();
	}
	protected static int pcGetManagedFieldCount() {
		return 1;
	}
	// Only index 0 (id) is accepted; any other index ends in IllegalArgumentException.
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
			case 0: id = pcStateManager.replaceLongField(this, index); return;
			default: throw new IllegalArgumentException();
		}
	}
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
			case 0: pcStateManager.providedLongField(this, index, id); return;
			default: throw new IllegalArgumentException();
		}
	}
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}
	protected void pcCopyField(org.norbenex.jpa.JpaContent obj, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
			case 0: id = obj.id; return;
			default: throw new IllegalArgumentException();
		}
	}
	public void pcCopyFields(Object obj, int[] fields) {
		org.norbenex.jpa.JpaContent objTemp = (org.norbenex.jpa.JpaContent)obj;
		if (objTemp.pcStateManager != pcStateManager) throw new IllegalArgumentException();
		if (pcStateManager == null) throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(objTemp, fields[i]);
	}
	public Object pcGetGenericContext() {
		return pcStateManager == null ? null : pcStateManager.getGenericContext();
	}
	public Object pcFetchObjectId() {
		return pcStateManager == null ? null : pcStateManager.fetchObjectId();
	}
	public boolean pcIsDeleted() {
		return pcStateManager == null ? false : pcStateManager.isDeleted();
	}
	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		// A dirty check runs against the state manager before it is asked whether the entity is
		// dirty.
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}
	public boolean pcIsNew() {
		return pcStateManager == null ? false : pcStateManager.isNew();
	}
	public boolean pcIsPersistent() {
		return pcStateManager == null ? false : pcStateManager.isPersistent();
	}
	public boolean pcIsTransactional() {
		return pcStateManager == null ? false : pcStateManager.isTransactional();
	}
	public boolean pcSerializing() {
		return pcStateManager == null ? false : pcStateManager.serializing();
	}
	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}
	public org.apache.openjpa.enhance.StateManager pcGetStateManager() {
		return pcStateManager;
	}
	public Object pcGetVersion() {
		return pcStateManager == null ? null : pcStateManager.getVersion();
	}
	public void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager newSM) throws java.lang.SecurityException {
		// An existing manager produces the replacement and its result becomes current; with none,
		// the new manager is stored directly.
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(newSM);
		else
			pcStateManager = newSM;
	}
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {throw new org.apache.openjpa.util.InternalException();}
	public void pcCopyKeyFieldsToObjectId(Object oid) {throw new org.apache.openjpa.util.InternalException();}
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		fc.storeLongField(0 + pcInheritedFieldCount, ((org.apache.openjpa.util.LongId)oid).getId());
	}
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		// The object id must be a LongId; its value is written straight into id without notifying
		// the state manager.
		id = ((org.apache.openjpa.util.LongId)oid).getId();
	}
	public Object pcNewObjectIdInstance(Object oid) {
		// Builds a LongId for this base class from the id given as a String.
		return new org.apache.openjpa.util.LongId(loadClass("org.norbenex.jpa.JpaContent"), (String)oid);
	}
	public Object pcNewObjectIdInstance() {
		return new org.apache.openjpa.util.LongId(loadClass("org.norbenex.jpa.JpaContent"), id);
	}
		private static final long pcGetid (final org.norbenex.jpa.JpaContent instance) {
			if (instance.pcStateManager == null) return instance.id;
			instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
			return instance.id;
		}
		private static final void pcSetid (final org.norbenex.jpa.JpaContent instance, final long val) {
			if (instance.pcStateManager == null) instance.id = val;
			else instance.pcStateManager.settingLongField(instance, 0 + pcInheritedFieldCount, instance.id, val, 0);
		}
	public Boolean pcIsDetached() {
		// Checks in order: the state manager's own answer, then a stored detached state other than
		// DESERIALIZED, then a non-zero id. Because pcisDetachedStateDefinitive returns false, an
		// instance failing all three, such as a new one with id 0, yields null rather than FALSE.
		if (pcStateManager != null)
			return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		if (pcGetDetachedState() != null && pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		if (this.id != 0L)
			return Boolean.TRUE;
		if (!pcisDetachedStateDefinitive())
			return null;
		return Boolean.FALSE;
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}
	public Object pcGetDetachedState() {
		return pcDetachedState;
	}
	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}
	static {
		pcInit();
		// Registered with no persistent superclass and no prototype instance, since the class is
		// abstract.
		pcPCSuperclass = null;
		PCRegistry.register(loadClass("org.norbenex.jpa.JpaContent"), 
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags, pcPCSuperclass, "JpaContent", null);
	}
}
