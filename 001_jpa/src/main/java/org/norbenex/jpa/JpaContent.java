/*
 * Gives every persisted content object a generated numeric key and turns it into a string id of
 * the form "SimpleClassName:key", which drives equality, hashing, ordering and toString. The lower
 * half implements the DataNucleus Persistable and Detachable contracts. While a StateManager is
 * attached, state queries and field reads and writes are delegated to it. Once detached,
 * dnDetachedState holds the object id, the version and two BitSets recording which fields were
 * loaded and which were changed. Field numbering starts here at 0 for id, and subclasses offset
 * their own field numbers by the inherited count.
 */
package org.norbenex.jpa;

import java.util.BitSet;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.norbenex.content.Content;

/**
 * An abstract super class for all {@link Content}s.
 * <p/>
 * This class defines the primary key of all {@link Entity}s.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
abstract public class JpaContent implements Content, Detachable, Persistable {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private long id;

    @Override
    public String getId() {
        // The simple name is the kind prefix. When it contains '$', the superclass's simple name
        // is used instead, so such a subclass shares its parent's prefix; a class Article with id
        // 42 gives "Article:42".
        String kind = getClass().getSimpleName();
        if (kind.indexOf('$') >= 0) {
            kind = getClass().getSuperclass().getSimpleName();
        }
        // id is read straight from the field, not through dnGetid, so an object whose key was
        // never assigned yields the key 0.
        return kind + ":" + id;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hash codes, which keeps hashCode consistent with equals.
        String myId = getId();
        return myId == null ? 0 : myId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the string ids are compared, so two distinct unsaved instances of one class (both
        // "Kind:0") are equal. Objects that are not JpaContent fall back to identity.
        return obj instanceof JpaContent ? getId().equals(((Content) obj).getId()) : super.equals(obj);
    }

    @Override
    public int compareTo(Content c) {
        // The ordering is lexicographic on the string, not numeric: "Article:10" sorts before
        // "Article:9", and the class prefix is compared before the key.
        return getId().compareTo(c.getId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "/" + getId();
    }

    /**
     * Used by subclasses to expose stored Strings as char arrays. A null input gives null rather
     * than throwing.
     */
    protected char[] stringToCharArray(String data) {
        return data == null ? null : data.toCharArray();
    }

    /**
     * String.valueOf copies the array, so later edits to the caller's array don't reach the stored
     * value; null stays null.
     */
    protected String charArrayToString(char[] data) {
        return data == null ? null : String.valueOf(data);
    }
    //---------------------------------------Enhanced by DataNucleus

    protected transient StateManager dnStateManager;

    protected transient byte dnFlags;

    /**
     * Index 0 holds the object id and 1 the version. Index 2 holds a BitSet of fields loaded at
     * detach time, and 3 a BitSet of fields changed since.
     */
    protected Object[] dnDetachedState;

    private static final byte[] dnFieldFlags;

    private static final Class dnPersistableSuperclass;

    private static final Class[] dnFieldTypes;

    private static final String[] dnFieldNames;

    /**
     * The number of managed fields declared by persistable superclasses, 0 here. An absolute field
     * number is this offset plus the local index.
     */
    private static final int dnInheritedFieldCount;

    public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {
        if (fc == null) {
            throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
        }
        if (!(oid instanceof LongId)) {
            throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
        }
        // id is the only key field and has field number 0, so the LongId key is handed to the
        // consumer under that number.
        fc.storeLongField(0, ((LongId) oid).getKey());
    }

    protected void dnCopyKeyFieldsFromObjectId(Object oid) {
        if (!(oid instanceof LongId)) {
            throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
        }
        // Writes the key directly into id, bypassing dnSetid, so no state manager is told and no
        // dirty bit is set.
        this.id = ((LongId) oid).getKey();
    }

    public void dnCopyKeyFieldsToObjectId(Object oid) {
        // With single-field identity the id object is built from the key through
        // dnNewObjectIdInstance, so both overloads reject this call.
        throw new IllegalStateException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object paramObject) {
        throw new IllegalStateException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    /**
     * An attached manager is authoritative, and a detached object answers from its stored state. A
     * transient object with neither returns null.
     */
    public final Object dnGetObjectId() {
        if (dnStateManager != null) {
            return dnStateManager.getObjectId(this);
        }
        if (!dnIsDetached()) {
            return null;
        }
        return dnDetachedState[0];
    }

    public final Object dnGetVersion() {
        if (dnStateManager != null) {
            return dnStateManager.getVersion(this);
        }
        if (!dnIsDetached()) {
            return null;
        }
        return dnDetachedState[1];
    }

    protected final void dnPreSerialize() {
        if (dnStateManager != null) {
            dnStateManager.preSerialize(this);
        }
    }

    public final ExecutionContextReference dnGetExecutionContext() {
        return dnStateManager != null ? dnStateManager.getExecutionContext(this) : null;
    }

    public final Object dnGetTransactionalObjectId() {
        return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
    }

    public final boolean dnIsDeleted() {
        return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
    }

    public final boolean dnIsDirty() {
        if (dnStateManager != null) {
            return dnStateManager.isDirty(this);
        }
        if (!dnIsDetached()) {
            return false;
        }
        // length() is 0 only when no bit is set, so any changed field makes a detached object
        // dirty.
        if (((BitSet) this.dnDetachedState[3]).length() <= 0) {
            return false;
        }
        return true;
    }

    public final boolean dnIsNew() {
        return dnStateManager != null ? dnStateManager.isNew(this) : false;
    }

    public final boolean dnIsPersistent() {
        return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
    }

    public final boolean dnIsTransactional() {
        return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
    }

    public void dnMakeDirty(String fieldName) {
        try {
            if (dnStateManager != null) {
                dnStateManager.makeDirty(this, fieldName);
            }
            if (dnIsDetached() && fieldName != null) {
                String fldName = null;
                // A qualified name such as "org.norbenex.jpa.JpaContent.id" is reduced to its last
                // segment, "id", before matching.
                if (fieldName.indexOf('.') >= 0) {
                    fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
                } else {
                    fldName = fieldName;
                }
                for (int i = 0; i < dnFieldNames.length; i++) {
                    // The position in dnFieldNames plus the inherited count gives the absolute bit
                    // used in both BitSets; id maps to bit 0.
                    if (dnFieldNames[i].equals(fldName)) {
                        // Marking a field dirty is allowed only if it was loaded when detached;
                        // otherwise the checked exception escapes through sneakyThrow.
                        if (((BitSet) this.dnDetachedState[2]).get(i + dnInheritedFieldCount)) {
                            ((BitSet) this.dnDetachedState[3]).set(i + dnInheritedFieldCount);
                            return;
                        }
                        // Reached when the named field was not loaded at detach time. A name that
                        // matches no field is ignored.
                        throw new IllegalAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public Object dnNewObjectIdInstance() {
        // Builds the id from the current key; an object whose key was never assigned yields a
        // LongId for 0.
        return new LongId(this.getClass(), this.id);
    }

    public Object dnNewObjectIdInstance(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // A String key goes to LongId's String constructor. Any other key is cast to Long, so an
        // Integer fails with ClassCastException.
        if (!(key instanceof String)) {
            return new LongId(this.getClass(), (Long) key);
        }
        return new LongId(this.getClass(), (String) key);
    }

    public final void dnProvideFields(int[] indices) {
        if (indices == null) {
            throw new IllegalArgumentException("argment is null");
        }
        // Fields are provided from last index to first, while dnReplaceFields walks forward. Both
        // go through the overridable single-field methods, so subclasses handle their own numbers.
        for (int i = indices.length - 1; i >= 0; i--) {
            dnProvideField(indices[i]);
        }
    }

    public final void dnReplaceFields(int[] indices) {
        if (indices == null) {
            throw new IllegalArgumentException("argument is null");
        }
        for (int i = 0, s = indices.length; i < s; i++) {
            dnReplaceField(indices[i]);
        }
    }

    public final void dnReplaceFlags() {
        if (this.dnStateManager != null) {
            this.dnFlags = this.dnStateManager.replacingFlags(this);
        }
    }

    public final synchronized void dnReplaceStateManager(StateManager sm) {
        if (this.dnStateManager != null) {
            // An existing manager decides its own replacement. Only a first attachment goes
            // through EnhancementHelper's authorization check.
            this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
        } else {
            EnhancementHelper.checkAuthorizedStateManager(sm);

            this.dnStateManager = sm;
            this.dnFlags = 1;
        }
    }

    public final synchronized void dnReplaceDetachedState() {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        this.dnDetachedState = this.dnStateManager.replacingDetachedState(this, this.dnDetachedState);
    }

    public boolean dnIsDetached() {
        // A freshly constructed object has neither a manager nor a detached-state array, so it is
        // not detached.
        if ((dnStateManager == null) && (dnDetachedState != null)) {
            return true;
        }
        return false;
    }

    public Persistable dnNewInstance(StateManager sm) {
        throw new IllegalStateException("Cannot instantiate abstract class.");
    }

    public Persistable dnNewInstance(StateManager sm, Object obj) {
        throw new IllegalStateException("Cannot instantiate abstract class.");
    }

    public void dnReplaceField(int index) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        // Only field 0 exists at this level, so any other number reaching here throws.
        switch (index) {
            case 0:

                this.id = this.dnStateManager.replacingLongField(this, index);

                return;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    public void dnProvideField(int index) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        switch (index) {
            case 0:

                this.dnStateManager.providedLongField(this, index, this.id);

                return;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    protected final void dnCopyField(JpaContent obj, int index) {
        switch (index) {
            case 0:

                this.id = obj.id;

                return;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    public void dnCopyFields(Object obj, int[] indices) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        if (indices == null) {
            throw new IllegalStateException("fieldNumbers is null");
        }
        if (!(obj instanceof JpaContent)) {
            throw new IllegalArgumentException("object is not an object of type org.norbenex.jpa.JpaContent");
        }
        final JpaContent other = (JpaContent) obj;
        // Copying is allowed only between objects managed by the same state manager.
        if (this.dnStateManager != other.dnStateManager) {
            throw new IllegalArgumentException("state managers do not match");
        }
        for (int i = indices.length - 1; i >= 0; i--) {
            dnCopyField(other, indices[i]);
        }
    }

    private static final String[] __dnFieldNamesInit() {
        return new String[]{"id"};
    }

    private static final Class[] __dnFieldTypesInit() {
        return new Class[]{Long.TYPE};
    }

    private static final byte[] __dnFieldFlagsInit() {
        return new byte[]{24};
    }

    protected static int __dnGetInheritedFieldCount() {
        return 0;
    }

    protected static int dnGetManagedFieldCount() {
        return 1;
    }

    private static Class __dnPersistableSuperclassInit() {
        return null;
    }

    static {
        // The arrays and the inherited count must be assigned before registerClass receives them,
        // or it would be handed nulls.
        dnFieldNames = __dnFieldNamesInit();
        dnFieldTypes = __dnFieldTypesInit();
        dnFieldFlags = __dnFieldFlagsInit();
        dnInheritedFieldCount = __dnGetInheritedFieldCount();
        dnPersistableSuperclass = __dnPersistableSuperclassInit();

        EnhancementHelper.registerClass(___dn$loadClass("org.norbenex.jpa.JpaContent"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, null);
    }

    public static Class ___dn$loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes the unchecked NoClassDefFoundError, so static initializers
            // can call this without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private Object dnSuperClone() throws CloneNotSupportedException {
        // super.clone throws CloneNotSupportedException unless the runtime class implements
        // Cloneable. The copy drops flags and manager but shares dnDetachedState by reference.
        final JpaContent o = (JpaContent) super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }

    private static long dnGetid(JpaContent objPC) {
        return objPC.id;
    }

    private static void dnSetid(JpaContent objPC, long val) {
        if (objPC.dnStateManager == null) {
            objPC.id = val;
        } else {
            // An attached manager receives both the old and the new value and performs the write
            // itself.
            objPC.dnStateManager.setLongField(objPC, 0, objPC.id, val);
        }
        // A detached object records the change in bit 0 of the changed-fields BitSet, which
        // dnIsDirty then reports.
        if (objPC.dnIsDetached()) {
            ((BitSet) objPC.dnDetachedState[3]).set(0);
        }
    }

    // rethrows any throwable, including checked ones, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original Throwable propagates
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
