/*
 * Saves two notes to an in-memory H2 database and reloads them to compare equality, hash codes and
 * ordering. It then changes a detached copy and merges it back. Each phase uses its own entity
 * manager, and the factory is closed in finally.
 */
package org.norbenex.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;

public class StoreTest {

    /**
     * Returns the number after "Note:" in the id, failing unless the prefix matches and the number
     * is positive.
     */
    private static long key(Note note) {
        String[] parts = note.getId().split(":");
        assertEquals("Note", parts[0]);
        long key = Long.parseLong(parts[1]);
        assertTrue(key > 0);
        return key;
    }

    @Test
    public void storesLoadsAndMergesContent() {
        Map<String, String> jdbc = new HashMap<String, String>();
        jdbc.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        jdbc.put("javax.persistence.jdbc.url", "jdbc:h2:mem:store003;DB_CLOSE_DELAY=-1");
        jdbc.put("javax.persistence.jdbc.user", "sa");
        jdbc.put("javax.persistence.jdbc.password", "");
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("norbenex", jdbc);
        try {
            Note first = new Note();
            first.setText("first");
            Note second = new Note();
            second.setText("second");
            EntityManager em = factory.createEntityManager();
            em.getTransaction().begin();
            em.persist(first);
            em.persist(second);
            em.getTransaction().commit();
            em.close();
            assertNotEquals(key(first), key(second));

            em = factory.createEntityManager();
            Note loaded = em.find(Note.class, key(first));
            Note other = em.find(Note.class, key(second));
            assertEquals(first, loaded);
            assertEquals(first.hashCode(), loaded.hashCode());
            // The ordering of loaded notes must match String order of their ids, so "Note:10"
            // sorts before "Note:2" because characters are compared, not numbers.
            assertEquals(first.getId().compareTo(second.getId()), loaded.compareTo(other));
            // Detaching before close leaves loaded as a plain object, and its later change reaches
            // the database only through merge.
            em.detach(loaded);
            em.close();

            loaded.setText("changed");
            em = factory.createEntityManager();
            em.getTransaction().begin();
            em.merge(loaded);
            em.getTransaction().commit();
            em.close();
            em = factory.createEntityManager();
            assertEquals("changed", em.find(Note.class, key(first)).getText());
            em.close();
        } finally {
            factory.close();
        }
    }
}
