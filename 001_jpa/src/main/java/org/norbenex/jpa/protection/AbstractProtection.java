/*
 * Adds a description, a protection key and a list of protected contents to the JpaContent base,
 * and reports itself as the whole protection path. Each public accessor goes through a private
 * static dnGet/dnSet helper. The helper either delegates to the attached StateManager or uses the
 * plain field, and for a detached object it checks and updates the loaded and changed BitSets in
 * dnDetachedState. The three fields are numbered 0 to 2 locally and offset by the one field
 * inherited from JpaContent. This gives absolute numbers 1 for description, 2 for
 * protectedContents and 3 for protectionKey.
 */
package org.norbenex.jpa.protection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.norbenex.content.Content;
import org.norbenex.jpa.JpaContent;
import org.norbenex.protection.Protection;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
abstract public class AbstractProtection extends JpaContent implements Protection, Detachable, Persistable {

    private String description;

    private String protectionKey;

    @OneToMany
    private List<JpaContent> protectedContents;

    public char[] getDescription() {
        // A new char array is made on every call, so editing it doesn't change the stored
        // description; a null description gives null.
        return stringToCharArray(dnGetdescription(this));
    }

    public void setDescription(char[] description) {
        // The array is converted to a String before storing, so later changes to the caller's
        // array are not seen.
        dnSetdescription(this, charArrayToString(description));
    }

    public String getProtectionKey() {
        return dnGetprotectionKey(this);
    }

    public void setProtectionKey(String protectionKey) {
        dnSetprotectionKey(this, protectionKey);
    }

    public List<JpaContent> getProtectedContents() {
        try {
            // Any Exception, including the IllegalAccessException thrown when the list was not
            // detached, becomes an immutable empty list. Callers then cannot tell "not loaded"
            // from "empty" and must not add to the result.
            return dnGetprotectedContents(this);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public void setProtectedContents(List<JpaContent> protectedContents) {
        dnSetprotectedContents(this, protectedContents);
    }

    @Override
    public List<? extends Content> getProtectionPath() {
        // The path holds only this protection, in a new mutable list on each call.
        List<Content> result = new ArrayList<Content>();
        result.add(this);
        return result;
    }

    /**
     * dnFieldNames and dnInheritedFieldCount here resolve to this class's private statics, so the
     * names matched are the three local ones and the bits are offset by 1; "protectionKey" marks
     * bit 3.
     */
    @Override
    public void dnMakeDirty(String fieldName) {
        try {
            if (dnStateManager != null) {
                dnStateManager.makeDirty(this, fieldName);
            }
            if (dnIsDetached() && fieldName != null) {
                String fldName = null;
                if (fieldName.indexOf('.') >= 0) {
                    fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
                } else {
                    fldName = fieldName;
                }
                for (int i = 0; i < dnFieldNames.length; i++) {
                    if (dnFieldNames[i].equals(fldName)) {
                        if (((BitSet) this.dnDetachedState[2]).get(i + dnInheritedFieldCount)) {
                            ((BitSet) this.dnDetachedState[3]).set(i + dnInheritedFieldCount);
                            return;
                        }
                        throw new IllegalAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }
                }
            }
            // Reached only for names not declared here. The superclass then handles "id", passing
            // the name to the state manager as well.
            super.dnMakeDirty(fieldName);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

        
    /**
     * These shadow JpaContent's fields of the same names. Code in this class sees these values,
     * while code in JpaContent sees its own.
     */
    private static final byte[] dnFieldFlags;
    
    private static final Class dnPersistableSuperclass;
    
    private static final Class[] dnFieldTypes;
    
    private static final String[] dnFieldNames;
    
    private static final int dnInheritedFieldCount;

    @Override
    public boolean dnIsDetached() {
        if ((dnStateManager == null) && (dnDetachedState != null)) {
            return true;
        }
        return false;
    }

    @Override
    public Persistable dnNewInstance(StateManager sm) {
        throw new IllegalStateException("Cannot instantiate abstract class.");
    }

    @Override
    public Persistable dnNewInstance(StateManager sm, Object obj) {
        throw new IllegalStateException("Cannot instantiate abstract class.");
    }

    public void dnReplaceField(int index) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        // Subtracting the inherited count turns an absolute number into a local case. Index 3
        // selects protectionKey, while index 0 becomes -1 and is passed to JpaContent for id.
        switch (index - dnInheritedFieldCount) {
            case 0:

                this.description = this.dnStateManager.replacingStringField(this, index);

                return;
            case 1:

                // The raw cast is unchecked, so the list's element types are not verified.
                this.protectedContents = (List) this.dnStateManager.replacingObjectField(this, index);

                return;
            case 2:

                this.protectionKey = this.dnStateManager.replacingStringField(this, index);

                return;
            default:
                super.dnReplaceField(index);
                return;
        }
    }

    public void dnProvideField(int index) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        switch (index - dnInheritedFieldCount) {
            case 0:

                this.dnStateManager.providedStringField(this, index, this.description);

                return;
            case 1:

                this.dnStateManager.providedObjectField(this, index, this.protectedContents);

                return;
            case 2:

                this.dnStateManager.providedStringField(this, index, this.protectionKey);

                return;
            default:
                super.dnProvideField(index);
                return;
        }
    }

    /**
     * The list is copied by reference, so both objects share one list. The default case forwards
     * id to the JpaContent overload.
     */
    protected final void dnCopyField(AbstractProtection obj, int index) {
        switch (index - dnInheritedFieldCount) {
            case 0:

                this.description = obj.description;

                return;
            case 1:

                this.protectedContents = obj.protectedContents;

                return;
            case 2:

                this.protectionKey = obj.protectionKey;

                return;
            default:
                super.dnCopyField(obj, index);
                return;
        }
    }

    @Override
    public void dnCopyFields(Object obj, int[] indices) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        if (indices == null) {
            throw new IllegalStateException("fieldNumbers is null");
        }
        // The source must be an AbstractProtection that shares this object's state manager.
        // Indices are applied from last to first.
        if (!(obj instanceof AbstractProtection)) {
            throw new IllegalArgumentException("object is not an object of type org.norbenex.jpa.protection.AbstractProtection");
        }
        final AbstractProtection other = (AbstractProtection) obj;
        if (this.dnStateManager != other.dnStateManager) {
            throw new IllegalArgumentException("state managers do not match");
        }
        for (int i = indices.length - 1; i >= 0; i--) {
            dnCopyField(other, indices[i]);
        }
    }

    private static final String[] __dnFieldNamesInit() {
        // This order defines the local field numbers. It must match the switch cases and the types
        // in __dnFieldTypesInit.
        return new String[]{"description", "protectedContents", "protectionKey"};
    }

    private static final Class[] __dnFieldTypesInit() {
        return new Class[]{___dn$loadClass("java.lang.String"), ___dn$loadClass("java.util.List"), ___dn$loadClass("java.lang.String")};
    }

    private static final byte[] __dnFieldFlagsInit() {
        return new byte[]{21, 10, 21};
    }

    protected static int __dnGetInheritedFieldCount() {
        // Reads JpaContent's managed-field count, 1, which becomes this class's offset.
        return JpaContent.dnGetManagedFieldCount();
    }

    protected static int dnGetManagedFieldCount() {
        // Three local fields plus JpaContent's one give 4 managed fields in total.
        return 3 + JpaContent.dnGetManagedFieldCount();
    }

    private static Class __dnPersistableSuperclassInit() {
        return ___dn$loadClass("org.norbenex.jpa.JpaContent");
    }

    static {
        // Field arrays and the inherited count must be set before registerClass receives them.
        dnFieldNames = __dnFieldNamesInit();
        dnFieldTypes = __dnFieldTypesInit();
        dnFieldFlags = __dnFieldFlagsInit();
        dnInheritedFieldCount = __dnGetInheritedFieldCount();
        dnPersistableSuperclass = __dnPersistableSuperclassInit();

        EnhancementHelper.registerClass(___dn$loadClass("org.norbenex.jpa.protection.AbstractProtection"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, null);
    }

    public static Class ___dn$loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private Object dnSuperClone() throws CloneNotSupportedException {
        final AbstractProtection o = (AbstractProtection) super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }

    private static String dnGetdescription(AbstractProtection objPC) {
        try {
            // The manager is asked only when flags are non-zero, a manager is attached and the
            // field is not yet loaded; otherwise the plain field is read.
            if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 0 + dnInheritedFieldCount))) {
                return objPC.dnStateManager.getStringField(objPC, 0 + dnInheritedFieldCount, objPC.description);
            }
            // For a detached object, reading a field that was not loaded at detach time throws
            // IllegalAccessException. For description this checks bit 1, and the changed bit is
            // not consulted.
            if (objPC.dnIsDetached() && !((BitSet) objPC.dnDetachedState[2]).get(0 + dnInheritedFieldCount)) {
                throw new IllegalAccessException("You have just attempted to access field \"description\" yet this field was not detached when you detached the object. Either dont access this field, or detach it when detaching the object.");
            }
            return objPC.description;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static void dnSetdescription(AbstractProtection objPC, String val) {
        // With flags 0 or no manager the value is written directly, and a detached object gets bit
        // 1 set in its changed-fields BitSet. Otherwise the manager receives the old and new
        // values.
        if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
            objPC.description = val;
            if (objPC.dnIsDetached()) {
                ((BitSet) objPC.dnDetachedState[3]).set(0 + dnInheritedFieldCount);
            }
        } else {
            objPC.dnStateManager.setStringField(objPC, 0 + dnInheritedFieldCount, objPC.description, val);
        }
    }

    private static List dnGetprotectedContents(AbstractProtection objPC) {
        try {
            // Unlike the String getters, this one ignores dnFlags, so any attached manager is
            // asked for an unloaded list.
            if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 1 + dnInheritedFieldCount))) {
                return (List) objPC.dnStateManager.getObjectField(objPC, 1 + dnInheritedFieldCount, objPC.protectedContents);
            }
            // A detached object may read the list if it was loaded at detach time or set since
            // then, because dnSetprotectedContents marks bit 2 as changed.
            if (objPC.dnIsDetached() && (!((BitSet) objPC.dnDetachedState[2]).get(1 + dnInheritedFieldCount)) && (!((BitSet) objPC.dnDetachedState[3]).get(1 + dnInheritedFieldCount))) {
                throw new IllegalAccessException("You have just attempted to access field \"protectedContents\" yet this field was not detached when you detached the object. Either dont access this field, or detach it when detaching the object.");
            }
            return objPC.protectedContents;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static void dnSetprotectedContents(AbstractProtection objPC, List val) {
        if (objPC.dnStateManager == null) {
            objPC.protectedContents = val;
        } else {
            objPC.dnStateManager.setObjectField(objPC, 1 + dnInheritedFieldCount, objPC.protectedContents, val);
        }
        // An attached manager means the object is not detached, so only a direct write gets its
        // changed bit set.
        if (objPC.dnIsDetached()) {
            ((BitSet) objPC.dnDetachedState[3]).set(1 + dnInheritedFieldCount);
        }
    }

    /**
     * Same rules as dnGetdescription, for absolute field number 3.
     */
    private static String dnGetprotectionKey(AbstractProtection objPC) {
        try {
            if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 2 + dnInheritedFieldCount))) {
                return objPC.dnStateManager.getStringField(objPC, 2 + dnInheritedFieldCount, objPC.protectionKey);
            }
            if (objPC.dnIsDetached() && !((BitSet) objPC.dnDetachedState[2]).get(2 + dnInheritedFieldCount)) {
                throw new IllegalAccessException("You have just attempted to access field \"protectionKey\" yet this field was not detached when you detached the object. Either dont access this field, or detach it when detaching the object.");
            }
            return objPC.protectionKey;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Same as dnSetdescription, for absolute field number 3.
     */
    private static void dnSetprotectionKey(AbstractProtection objPC, String val) {
        if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
            objPC.protectionKey = val;
            if (objPC.dnIsDetached()) {
                ((BitSet) objPC.dnDetachedState[3]).set(2 + dnInheritedFieldCount);
            }
        } else {
            objPC.dnStateManager.setStringField(objPC, 2 + dnInheritedFieldCount, objPC.protectionKey, val);
        }
    }

    // rethrows any throwable, including checked ones, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // JpaContent's sneakyThrow is private and not visible here, so this class needs its own
        // copy.
        throw (T) thrown;
    }
}
