/*
 * Tests JPA storage of Note contents and Lock protections against an in-memory H2 database, with
 * one entity manager factory shared by all tests of the class. Objects are saved through persist,
 * which commits them in a single transaction. Each id is then read back as a "Kind:number" string,
 * and its number is passed to find as the key. Reads use entity managers opened after the save
 * rather than the one that stored the objects.
 */
package org.norbenex.jpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreTest {

    /**
     * Opened once in open and closed in close; every helper and test takes its entity managers
     * from it.
     */
    private static EntityManagerFactory factory;

    @BeforeClass
    public static void open() {
        Map<String, String> jdbc = new HashMap<String, String>();
        jdbc.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so data committed by one entity manager is still there for the next.
        jdbc.put("javax.persistence.jdbc.url", "jdbc:h2:mem:store001;DB_CLOSE_DELAY=-1");
        jdbc.put("javax.persistence.jdbc.user", "sa");
        jdbc.put("javax.persistence.jdbc.password", "");
        factory = Persistence.createEntityManagerFactory("norbenex", jdbc);
    }

    @AfterClass
    public static void close() {
        factory.close();
    }

    /**
     * Saves all given objects in one transaction. Their ids are expected to be set once the commit
     * returns, which key relies on.
     */
    private static void persist(Object... objects) {
        EntityManager em = factory.createEntityManager();
        em.getTransaction().begin();
        for (Object object : objects) {
            em.persist(object);
        }
        em.getTransaction().commit();
        em.close();
    }

    /**
     * Splits an id such as "Note:5" at the colon, checks that the kind comes before it and a
     * positive number after it, and returns 5 for use as the primary key in find.
     */
    private static long key(JpaContent content, String kind) {
        String[] parts = content.getId().split(":");
        assertEquals(kind, parts[0]);
        long key = Long.parseLong(parts[1]);
        assertTrue(key > 0);
        return key;
    }

    private static Note note(String text) {
        Note note = new Note();
        note.setText(text);
        return note;
    }

    @Test
    public void storesAndLoadsContent() {
        Note first = note("first");
        Note second = note("second");
        persist(first, second);
        assertNotEquals(key(first, "Note"), key(second, "Note"));

        EntityManager em = factory.createEntityManager();
        Note loaded = em.find(Note.class, key(first, "Note"));
        assertEquals(first, loaded);
        assertEquals(first.hashCode(), loaded.hashCode());
        assertEquals("first", loaded.getText());
        em.close();
    }

    @Test
    public void storesLoadsAndMergesProtection() {
        Note first = note("a");
        Note second = note("b");
        Lock lock = new Lock();
        lock.setDescription("locked".toCharArray());
        lock.setProtectionKey("key-1");
        lock.setProtectedContents(Arrays.<JpaContent>asList(first, second));
        persist(first, second, lock);
        long id = key(lock, "Lock");

        EntityManager em = factory.createEntityManager();
        Lock loaded = em.find(Lock.class, id);
        assertArrayEquals("locked".toCharArray(), loaded.getDescription());
        assertEquals("key-1", loaded.getProtectionKey());
        assertEquals(Arrays.asList(first, second), loaded.getProtectedContents());
        // A freshly loaded lock's protection path holds just the lock itself.
        assertEquals(Collections.singletonList(loaded), loaded.getProtectionPath());
        em.close();

        em = factory.createEntityManager();
        Lock detached = em.find(Lock.class, id);
        em.detach(detached);
        em.close();
        // Once detached, the lock is expected to report no protected contents, yet the description
        // changed below must still reach the database through merge.
        assertEquals(Collections.emptyList(), detached.getProtectedContents());

        detached.setDescription("opened".toCharArray());
        em = factory.createEntityManager();
        em.getTransaction().begin();
        em.merge(detached);
        em.getTransaction().commit();
        em.close();
        em = factory.createEntityManager();
        assertArrayEquals("opened".toCharArray(), em.find(Lock.class, id).getDescription());
        em.close();
    }
}
