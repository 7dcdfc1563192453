package org.norbenex.jpa;

import javax.persistence.Entity;

import org.norbenex.jpa.protection.AbstractProtection;

/**
 * A caller's protection, enhanced by the DataNucleus enhancer at build time.
 */
@Entity
public class Lock extends AbstractProtection {
}
