/*
 * Base JPA entity for content objects, using table-per-class inheritance and a table-generated
 * numeric key. Its public identity is the string built by getId, which equals, hashCode, compareTo
 * and toString all use. The remaining dn members let a DataNucleus StateManager read, write and
 * copy the single managed field through field number 0. When no manager is attached, they fall
 * back to the dnDetachedState array. In that array, slot 0 holds the object id, slot 1 the
 * version, slot 2 the fields that were loaded and slot 3 the fields changed since detaching.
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

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class JpaContent implements Content, Detachable, Persistable {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private long id;

    @Override
    public String getId() {
        // The key is qualified by the simple class name, so a subclass named Foo with id 5 gives
        // "Foo:5". A '$' in the name means a runtime subclass, so the superclass name is used to
        // keep the key stable.
        String kind = getClass().getSimpleName();
        if (kind.indexOf('$') >= 0) { // generated subclass: use the entity class name
            kind = getClass().getSuperclass().getSimpleName();
        }
        return kind + ':' + id;
    }

    @Override
    public int hashCode() {
        String myId = getId();
        return myId == null ? 0 : myId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The id string carries the class name, so two different subclasses with the same numeric
        // id are not equal.
        return obj instanceof JpaContent ? getId().equals(((Content)obj).getId()) : super.equals(obj);
    }

    @Override
    public int compareTo(Content c) {
        // The comparison is on strings, not numbers, so "Foo:10" sorts before "Foo:9".
        return getId().compareTo(c.getId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '/' + getId();
    }

    protected char[] stringToCharArray(String data) {
        return data == null ? null : data.toCharArray();
    }

    protected String charArrayToString(char[] data) {
        return data == null ? null : String.valueOf(data);
    }

    /**
     * The flags for each managed field
     */
    private static final byte dnFieldFlags[] = __dnFieldFlagsInit();

    /**
     * The name of the fields for the class.
     */
    private static final String dnFieldNames[] = __dnFieldNamesInit();

    /**
     * The type of each field of the class.
     */
    private static final Class dnFieldTypes[] = __dnFieldTypesInit();

    /**
     * The declared field count of the direct superclass.
     */
    private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

    /**
     * The Persistable superclass for the class.
     */
    private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

    /**
     * Hands the LongId key to the consumer as field 0, which is the only key field this class has.
     */
    public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        if (fc == null) {
            throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
        }
        if (!(oid instanceof LongId)) {
            throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
        }

        fc.storeLongField(0, ((LongId)oid).getKey());
    }

    protected void dnCopyKeyFieldsFromObjectId(Object oid) {
        if (!(oid instanceof LongId)) {
            throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
        }
        this.id = ((LongId)oid).getKey();
    }

    public void dnCopyKeyFieldsToObjectId(Object oid) {
        throw new IllegalStateException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        throw new IllegalStateException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    /**
     * Attached instances ask their manager. A detached instance answers from slot 0 of its
     * detached state. A transient instance with neither answers null.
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

    /**
     * Follows the same lookup order as dnGetObjectId, but reads the version from detached slot 1.
     */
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

    /**
     * The StateManager attached to this instance.
     */
    protected transient StateManager dnStateManager;
    /**
     * The field flags retrieved from StateManager.
     */
    protected transient byte dnFlags;
    /**
     * The detached state of this instance.
     */
    protected Object dnDetachedState[];

    public final ExecutionContextReference dnGetExecutionContext() {

        return dnStateManager != null ? dnStateManager.getExecutionContext(this) : null;
    }

    public final StateManager dnGetStateManager() {

        return dnStateManager;
    }

    public final Object dnGetTransactionalObjectId() {
        return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
    }

    public final boolean dnIsDeleted() {
        return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
    }

    /**
     * A detached instance counts as dirty when any bit is set in its slot 3 BitSet. length() is 0
     * only when no bit is set.
     */
    public final boolean dnIsDirty() {
        if (dnStateManager != null) {
            return dnStateManager.isDirty(this);
        }
        if (!dnIsDetached()) {
            return false;
        }

        if (((BitSet)dnDetachedState[3]).length() <= 0) {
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

    /**
     * The manager is told first. The detached-state bookkeeping below runs only when no manager is
     * attached and detached state exists.
     */
    public void dnMakeDirty(String fieldName) {
        if (dnStateManager != null) {
            dnStateManager.makeDirty(this, fieldName);
        }
        if (!dnIsDetached()) {
            return;
        }
        if (fieldName == null) {
            return;
        }
        String fldName = null;
        // A qualified name such as "a.b.Foo.id" is cut after the last dot to "id" before it is
        // matched against dnFieldNames.
        if (fieldName.indexOf('.') >= 0) {
            fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
        } else {
            fldName = fieldName;
        }
        for (int i = 0; i < dnFieldNames.length; i++) {
            if (dnFieldNames[i].equals(fldName)) {

                BitSet accessedFields = (BitSet)dnDetachedState[2];
                // The bit index adds the inherited field count, which is 0 here, so "id" maps to
                // bit 0. Changing a field that was not loaded before detaching is refused.
                if (!accessedFields.get(i + dnInheritedFieldCount)) {
                    // the field was not detached with this instance
                    throw sneakyThrow(new IllegalAccessException("You have just attempted to access a field/property that hasn't"
                            + " been detached. Please detach it first before performing this operation"));
                }

                BitSet maskedFields = (BitSet)dnDetachedState[3];
                maskedFields.set(i + dnInheritedFieldCount);

                return;
            }
        }
    }

    public Object dnNewObjectIdInstance() {
        return new LongId(getClass(), id);
    }

    /**
     * Any non-String key is cast to Long, so other key types fail with ClassCastException.
     */
    public Object dnNewObjectIdInstance(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!(key instanceof String)) {
            return new LongId(getClass(), (Long)key);
        }
        return new LongId(getClass(), (String)key);
    }

    public final void dnProvideFields(int[] argFieldNumbers) {
        if (argFieldNumbers == null) {
            throw new IllegalArgumentException("argment is null");
        }

        // Walks the field numbers from last to first. Each number must be 0, or dnProvideField
        // throws.
        for (int i = argFieldNumbers.length - 1; i >= 0; --i) {
            dnProvideField(argFieldNumbers[i]);
        }
    }

    public final void dnReplaceFields(int argFieldNumbers[]) {
        if (argFieldNumbers == null) {
            throw new IllegalArgumentException("argument is null");
        }

        int i = 0;
        for (int c = argFieldNumbers.length; i < c; i++) {
            dnReplaceField(argFieldNumbers[i]);
        }
    }

    public final void dnReplaceFlags() {
        if (dnStateManager != null) {
            dnFlags = dnStateManager.replacingFlags(this);
        }
    }

    /**
     * An existing manager decides who replaces it. The first manager must pass the helper's
     * authorization check before it is stored.
     */
    public final synchronized void dnReplaceStateManager(StateManager sm) {
        if (dnStateManager != null) {
            dnStateManager = dnStateManager.replacingStateManager(this, sm);
        } else {
            EnhancementHelper.checkAuthorizedStateManager(sm);
            dnStateManager = sm;
            dnFlags = 1;
        }
    }

    /**
     * Only an attached manager may replace the detached state. It receives the current array and
     * returns the new one.
     */
    public final synchronized void dnReplaceDetachedState() {
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        dnDetachedState = dnStateManager.replacingDetachedState(this, dnDetachedState);
    }

    /**
     * Detached means no manager and a non-null detached state. An attached instance is therefore
     * never detached, even if stale state remains.
     */
    public boolean dnIsDetached() {
        if (dnStateManager == null && dnDetachedState != null) {
            return true;
        }
        return false;
    }

    public Persistable dnNewInstance(StateManager sm) {
        throw new IllegalStateException("Cannot instantiate abstract class.");
    }

    public Persistable dnNewInstance(StateManager sm, Object oid) {
        throw new IllegalStateException("Cannot instantiate abstract class.");
    }

    /**
     * Field number 0 is id. The manager supplies the new long value, and any other number is out
     * of range.
     */
    public void dnReplaceField(int fieldNumber) {
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        switch (fieldNumber) {
        case 0:
            this.id = this.dnStateManager.replacingLongField(this, fieldNumber);
            break;
        default:
            throw new IllegalArgumentException("out of field index :" + fieldNumber);
        }
    }

    /**
     * Pushes the current id to the manager as field 0. Any other number is out of range.
     */
    public void dnProvideField(int fieldNumber) {
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        switch (fieldNumber) {
        case 0:
            dnStateManager.providedLongField(this, fieldNumber, this.id);
            break;
        default:
            throw new IllegalArgumentException("out of field index :" + fieldNumber);
        }
    }

    /**
     * Copies id directly from the other instance with no manager call. Callers check that both
     * instances share a manager.
     */
    protected final void dnCopyField(JpaContent obj, int index) {
        switch (index) {
        case 0:
            this.id = obj.id;
            break;
        default:
            throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    /**
     * Both instances must be JpaContent under the same manager before fields are copied from last
     * to first.
     */
    public void dnCopyFields(Object obj, int[] argFieldNumbers) {
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        if (argFieldNumbers == null) {
            throw new IllegalStateException("fieldNumbers is null");
        }
        if (!(obj instanceof JpaContent)) {
            throw new IllegalArgumentException("object is not an object of type org.norbenex.jpa.JpaContent");
        }
        JpaContent other = (JpaContent)obj;
        if (dnStateManager != other.dnStateManager) {
            throw new IllegalArgumentException("state managers do not match");
        }

        for (int i = argFieldNumbers.length - 1; i >= 0; --i) {
            dnCopyField(other, argFieldNumbers[i]);
        }
    }

    private static final String[] __dnFieldNamesInit() {
        return new String[] { "id" };
    }

    private static final Class[] __dnFieldTypesInit() {
        return new Class[] { Long.TYPE };
    }

    /**
     * Per-field flags are listed in the same order as dnFieldNames and dnFieldTypes, one entry
     * each.
     */
    private static final byte[] __dnFieldFlagsInit() {
        return new byte[] { 24 };
    }

    /**
     * No persistable superclass exists, so managed field numbering starts at 0.
     */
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
        // Registration needs the static arrays above. They are declared earlier in the class text,
        // so they are already filled when this runs.
        EnhancementHelper.registerClass(___dn$loadClass("org.norbenex.jpa.JpaContent"), dnFieldNames, dnFieldTypes, dnFieldFlags,
                dnPersistableSuperclass, null);
    }

    /**
     * A missing class becomes an error rather than a checked exception, so static initialization
     * needs no try block.
     */
    public static Class ___dn$loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The copy gets no manager and zero flags, so it does not act through the original's manager.
     */
    private Object dnSuperClone() throws CloneNotSupportedException {
        JpaContent o = (JpaContent)super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }

    private static long dnGetid(JpaContent objPC) {
        return objPC.id;
    }

    /**
     * Without a manager the field is written directly. With one, the manager receives both old and
     * new values and performs the write.
     */
    private static void dnSetid(JpaContent objPC, long val) {
        if (objPC.dnStateManager == null) {
            objPC.id = val;
        } else {
            objPC.dnStateManager.setLongField(objPC, 0, objPC.id, val);
        }
        // A detached instance records the change in its slot 3 bits, so dnIsDirty then reports
        // true.
        if (objPC.dnIsDetached()) {
            BitSet maskedFields = (BitSet)objPC.dnDetachedState[3];
            maskedFields.set(0);
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception escapes undeclared. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T)thrown;
    }

}
