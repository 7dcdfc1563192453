/*
 * Stores two Code objects in an in-memory H2 database, reloads them through new entity managers
 * and checks their fields, text, size and UTF-8 stream views, their ordering, and an in-place
 * update. The factory is built inside the test and closed in finally, so it is closed even when an
 * assertion fails.
 */
package org.norbenex.jpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;

public class CodeTest {

	private static Code code (final String annotation, final String mimeType, final String text, final long time) {
		final Code code = new Code();
		code.setAnnotation(annotation);
		code.setMimeType(mimeType);
		code.setCode(text.toCharArray());
		code.setModificationTime(time);
		return code;
	}

	/**
	 * Returns the numeric part of an id like "Code:3" after checking the kind prefix. Unlike the
	 * other tests, it leaves the check for a positive number to the caller.
	 */
	private static long key (final Code code) {
		final String[] parts = code.getId().split(":");
		assertEquals("Code", parts[0]);
		return Long.parseLong(parts[1]);
	}

	@Test
	public void storesLoadsAndUpdatesCode () throws Exception {
		final Map<String, String> jdbc = new HashMap<String, String>();
		jdbc.put("javax.persistence.jdbc.driver", "org.h2.Driver");
		jdbc.put("javax.persistence.jdbc.url", "jdbc:h2:mem:code;DB_CLOSE_DELAY=-1");
		jdbc.put("javax.persistence.jdbc.user", "sa");
		jdbc.put("javax.persistence.jdbc.password", "");
		final EntityManagerFactory factory = Persistence.createEntityManagerFactory("norbenex", jdbc);
		try {
			// The non-ASCII annotation and text check that characters outside ASCII survive the
			// round trip through the database.
			final Code greeting = code("Grüße", "text/plain", "Grüße, 世界", 1000L);
			final Code script = code("main", "application/javascript", "print(1);", 2000L);
			EntityManager em = factory.createEntityManager();
			em.getTransaction().begin();
			em.persist(greeting);
			em.persist(script);
			em.getTransaction().commit();
			em.close();
			assertTrue(key(greeting) > 0 && key(script) > 0);
			assertNotEquals(greeting.getId(), script.getId());

			em = factory.createEntityManager();
			final Code loaded = em.find(Code.class, key(greeting));
			assertEquals(Code.class, loaded.getClass());
			assertEquals(greeting, loaded);
			assertEquals("Grüße", loaded.getAnnotation());
			assertEquals("text/plain", loaded.getMimeType());
			assertArrayEquals("Grüße, 世界".toCharArray(), loaded.getCode());
			assertEquals(1000L, loaded.getModificationTime());
			assertEquals("Grüße, 世界", loaded.getCodeText());
			// The expected size 9 is the char count of "Grüße, 世界", not the 15-byte UTF-8 length
			// that the stream below must yield.
			assertEquals(9, loaded.getSize());
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream stream = loaded.getStream();
			for (int b; (b = stream.read()) >= 0;)
				bytes.write(b);
			assertArrayEquals("Grüße, 世界".getBytes("UTF-8"), bytes.toByteArray());
			final Code other = em.find(Code.class, key(script));
			assertEquals("main", other.getAnnotation());
			assertEquals("application/javascript", other.getMimeType());
			assertEquals("print(1);", other.getCodeText());
			assertEquals(2000L, other.getModificationTime());
			// These assertions fix the expected order: the script sorts before the greeting, and
			// an unsaved code annotated "A" with time 0 also sorts before the greeting.
			assertTrue(other.compareTo(loaded) < 0 && loaded.compareTo(other) > 0);
			assertTrue(code("A", "text/plain", "", 0L).compareTo(loaded) < 0);

			// loaded is still managed by the open entity manager, so setting its fields inside the
			// transaction is enough for commit to write them, and no merge is needed.
			em.getTransaction().begin();
			loaded.setCode("Hallo".toCharArray());
			loaded.setModificationTime(3000L);
			em.getTransaction().commit();
			em.close();

			em = factory.createEntityManager();
			final Code changed = em.find(Code.class, key(greeting));
			assertEquals("Hallo", changed.getCodeText());
			assertEquals(3000L, changed.getModificationTime());
			em.close();
		} finally {
			factory.close();
		}
	}
}
